/*
 * Checks BeaconStrings and DefaultBeaconColours against a datastore proxy that answers every call
 * with a given config. Labels from the config take precedence over resource texts, and a Resources
 * subclass overrides one string to show which texts share it. The last tests cover error texts for
 * network failures and the colours derived from the config colour.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.ContextWrapper
import android.content.res.Resources
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.ui.R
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

        // The config's searchLabel is used over the resource text.
        assertEquals("Find", strings.searchHint())
        // No label is set for this one, so the coded resource text is used.
        assertEquals("Get in touch", strings.getInTouchLabel())
    }

    @Test
    fun `the chat sublabel and the search-empty text keep their own words when the nothing-found text is set`() {
        // Only the nothing-found string is changed; each other id falls through to the real
        // resources.
        val res = object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
            override fun getString(id: Int) = if (id == R.string.hs_beacon_nothing_found) "Nothing here" else super.getString(id)
        }
        val app = object : ContextWrapper(context) { override fun getResources() = res }
        val strings = BeaconStrings(app, storeWith(BeaconConfig(id = "beacon-1")))

        assertEquals("Nothing here", strings.nothingFoundMessage)
        // The two texts below keep their own resource strings even though nothing-found has
        // changed.
        assertEquals("We’ll be with you soon", strings.chatHeadingSublabel)
        assertEquals("We couldn't find any articles that match your search.", strings.searchEmptyMessage)
    }

    @Test
    fun `a timeout is told apart from other network failures`() {
        val strings = BeaconStrings(context, storeWith(BeaconConfig(id = "")))

        // A SocketTimeoutException gets its own text; any other IOException gets the connection
        // text.
        assertEquals("The request timed out. Please try again.", strings.getErrorMessage(SocketTimeoutException()))
        assertEquals("Please check your internet connection and try again.", strings.getErrorMessage(java.io.IOException()))
    }

    @Test
    fun `the status bar darkens the config colour and text on a light colour is dark`() {
        // A darker config colour; the values below are the expected derived status bar and text
        // colours.
        val dark = DefaultBeaconColours(context, storeWith(BeaconConfig(id = "b", display = Display(color = "#3366CC", showPoweredBy = false))))
        assertEquals(0xFF1548AE.toInt(), dark.minProgress)
        assertEquals(0xFFFFFFFF.toInt(), dark.maxProgress)

        // For this light colour, text must be the dark colour rather than white.
        val light = DefaultBeaconColours(context, storeWith(BeaconConfig(id = "b", display = Display(color = "#FFEEAA", showPoweredBy = false))))
        assertEquals(0xFF1F2D3D.toInt(), light.maxProgress)
    }
}
