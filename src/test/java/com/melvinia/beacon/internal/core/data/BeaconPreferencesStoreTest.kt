/*
 * Writes through one BeaconPreferencesStore and reads through another on the same application
 * context, showing that values outlive the store instance. The second test checks which values
 * reset clears and which it keeps: the beacon id stays; the customer, the push state and the
 * install id change.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconMessaging
import com.melvinia.beacon.internal.core.model.Labels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconPreferencesStoreTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storedConfigIsReadBackByTheNextStore() {
        // Secure auth and chat enabled, so getAuthType and isChatOpen have something other than a
        // default to report.
        val config = BeaconConfig(
            id = "beacon-1",
            companyName = "Cytera",
            docsEnabled = true,
            messaging = BeaconMessaging(
                authType = BeaconAuthType.secure,
                chatEnabled = true,
                contactForm = BeaconContactForm(showName = true, showSubject = false, allowAttachments = true, customFieldsEnabled = true)
            ),
            labels = Labels(searchLabel = "Ask us")
        )
        BeaconPreferencesStore(context).setConfig(config)

        // A new store on the same context has to find what the first one wrote.
        val store = BeaconPreferencesStore(context)
        assertEquals(config, store.getConfig())
        assertEquals(BeaconAuthType.secure, store.getAuthType())
        assertTrue(store.isChatOpen)
    }

    @Test
    fun resetForgetsTheCustomerButKeepsTheBeacon() {
        val store = BeaconPreferencesStore(context)
        store.setBeaconId("beacon-1")
        store.identify("ann@example.com", "Ann")
        store.setPushToken("token-1")
        store.setPushRegistered(true)
        // Read before reset, so the id after reset can be compared with it.
        val installId = store.getInstallId()

        store.reset()

        assertEquals("beacon-1", store.getBeaconId())
        assertEquals("", store.getEmail())
        // With the email cleared, the store treats the user as a visitor again.
        assertTrue(store.isVisitor())
        assertFalse(store.isPushRegistered())
        // reset gives a new install id rather than keeping the old one.
        assertNotEquals(installId, store.getInstallId())
    }
}
