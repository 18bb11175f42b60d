package com.melvinia.beacon.internal.ui.common

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.Labels
import java.lang.reflect.Proxy
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeaconStringsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A datastore holding just the config; the strings and colours read nothing else. */
    private fun storeWith(config: BeaconConfig) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BeaconDatastore::class.java)) { _, _, _ -> config }
            as BeaconDatastore

    @Test
    fun `a config label wins over the coded text, which stays when there is none`() {
        val strings = BeaconStrings(context, storeWith(BeaconConfig(id = "beacon-1", labels = Labels(searchLabel = "Find"))))

        assertEquals("Find", strings.searchHint())
        assertEquals("Get in touch", strings.getInTouchLabel())
    }

    @Test
    fun `a timeout is told apart from other network failures`() {
        val strings = BeaconStrings(context, storeWith(BeaconConfig(id = "")))

        assertEquals("The request timed out. Please try again.", strings.getErrorMessage(SocketTimeoutException()))
        assertEquals("Please check your internet connection and try again.", strings.getErrorMessage(java.io.IOException()))
    }

    @Test
    fun `the status bar darkens the config colour and text on a light colour is dark`() {
        val dark = DefaultBeaconColours(context, storeWith(BeaconConfig(id = "b", display = Display(color = "#3366CC", showPoweredBy = false))))
        assertEquals(0xFF1548AE.toInt(), dark.minProgress)
        assertEquals(0xFFFFFFFF.toInt(), dark.maxProgress)

        val light = DefaultBeaconColours(context, storeWith(BeaconConfig(id = "b", display = Display(color = "#FFEEAA", showPoweredBy = false))))
        assertEquals(0xFF1F2D3D.toInt(), light.maxProgress)
    }
}
