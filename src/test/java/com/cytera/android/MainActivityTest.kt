/*
 * Drives MainActivity's Flutter method channels from the Android side the way Dart would, and
 * checks the results. Each call goes through the engine's dart executor with a Reply that records
 * the outcome. The assertions then read that Reply, the Facebook SDK's app-event log captured by
 * ShadowLog, or the intents started on the Robolectric application.
 */
package com.cytera.android

import android.content.Intent
import android.provider.Settings
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * JUnit makes a new instance for each test, so the provider and the activity are set up again for
 * every test.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** What the Dart side gets back from a call. */
    private class Reply : MethodChannel.Result {
        /**
         * Starts as "no answer", so a handler that never replies can be told apart from one that
         * answers null.
         */
        var answer: Any? = "no answer"
        override fun success(result: Any?) { answer = result }
        /**
         * An error is reduced to "error <code>" so that an assertion compares a single string.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
        override fun notImplemented() { answer = "not implemented" }
    }

    // The OS starts the manifest's providers before the first activity; Robolectric leaves that to us.
    private val activity = Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.cytera.android.FacebookInitProvider")
        .let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * The assertions read answer as soon as this returns, so they expect the handler to have
     * replied by then.
     */
    private fun send(channel: String, method: String, arguments: Any?): Reply =
        Reply().also { activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), it) }

    /**
     * Takes the oldest intent started through the application since the last call. Because the
     * return type is non-null, a missing intent fails at this point.
     */
    private fun nextSettingsAction(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun startRegistersThePluginsAndStartsTheAnalytics() {
        assertTrue(FacebookSdk.isFullyInitialized())
        assertEquals("Android 15", send("system_setting", "getPlatformVersion", null).answer)
        // openAll has no handler, so the call answers notImplemented instead of throwing.
        assertEquals("not implemented", send("system_setting", "openAll", null).answer)
    }

    @Test
    fun facebookEventsAreLoggedWithTheirValues() {
        // Debug mode together with the APP_EVENTS behavior makes the SDK log every event it
        // creates, and the test reads those lines back from ShadowLog.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // The same arguments go to all three calls; the assertions show price becoming
        // _valueToSum, orderID becoming fb_order_id and currencyCode becoming fb_currency.
        val purchase = mapOf("price" to "9.99", "currencyCode" to "EUR", "orderID" to "order-7")
        send("facebook/event", "start_trial", purchase)
        send("facebook/event", "subscribe", purchase)
        send("facebook/event", "add_payment_info", purchase)
        val events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }
            .filter { it.contains("Created app event") }
        assertEquals(3, events.size)
        // start_trial and subscribe are logged as StartTrial and Subscribe, in that order, and
        // each carries all the purchase fields.
        for ((index, name) in listOf("StartTrial", "Subscribe").withIndex()) {
            val event = events[index]
            assertTrue(event, event.contains("\"_eventName\":\"$name\"") && event.contains("\"_valueToSum\":9.99") &&
                event.contains("\"fb_order_id\":\"order-7\"") && event.contains("\"fb_currency\":\"EUR\""))
        }
        // add_payment_info becomes the standard payment-info event with fb_success "1"; its
        // purchase fields are not checked.
        assertTrue(events[2], events[2].contains("\"_eventName\":\"fb_mobile_add_payment_info\"") &&
            events[2].contains("\"fb_success\":\"1\""))
    }

    /**
     * The price is parsed as a number, so "free" throws, and the exception propagates out of send.
     */
    @Test(expected = NumberFormatException::class)
    fun aPriceThatIsNotANumberThrows() {
        send("facebook/event", "start_trial", mapOf("price" to "free", "currencyCode" to "EUR", "orderID" to "o"))
    }

    @Test
    fun gotoSettingOpensTheNamedScreen() {
        // On success gotoSetting answers null.
        assertEquals(null, send("system_setting", "gotoSetting", "wifi").answer)
        val wifi = nextSettingsAction()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.action)
        assertTrue(wifi.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // "display" opens the general settings screen rather than a screen of its own.
        send("system_setting", "gotoSetting", "display")
        assertEquals(Settings.ACTION_SETTINGS, nextSettingsAction().action)
        send("system_setting", "gotoSetting", "notification")
        val notification = nextSettingsAction()
        // "notification" opens this app's notification settings, with the package named in
        // EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notification.action)
        assertEquals("com.cytera.android", notification.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
