/*
 * Runs the Android host as a test and replays a scripted list of channel calls against it,
 * printing what each call produces. Each call is parsed and sent through the engine's dart
 * executor. Afterwards the Facebook app-event log and the started-activity queue are drained, so
 * the next call's output starts clean.
 */
package com.cytera.android

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app (README): MainActivity under Robolectric as the Android host, then sends the calls
 * of -Dcalls as the Dart side would ("channel method [arg | key=value,...]", separated by ";"),
 * printing each answer, each logged analytics event and each started activity.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // With debug mode and APP_EVENTS on, the SDK logs each event it creates, which lets the
        // events be printed below.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // The provider is set up before the activity, as the OS would do.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.cytera.android.FacebookInitProvider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.javaClass.name}; analytics started: ${FacebookSdk.isFullyInitialized()}")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // For example, -Dcalls="system_setting gotoSetting wifi; facebook/event start_trial
        // price=9.99,currencyCode=EUR" gives two calls; empty pieces, such as those after a
        // trailing ";", are dropped.
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Padding with two empty strings lets a call with only a channel and a method still
            // destructure, for example "system_setting openAll" gives text "". Limit 3 keeps any
            // spaces inside the argument.
            val (channel, method, text) = (call.split(" ", limit = 3) + listOf("", "")).take(3)
            // "price=9.99,currencyCode=EUR" becomes a map with keys price and currencyCode. A pair
            // with no "=" maps to itself, so "a=1,b" gives b to b, and text with no "=" at all
            // goes as one string.
            val arguments: Any? = when {
                text.isEmpty() -> null
                "=" in text -> text.split(",").associate { it.substringBefore("=") to it.substringAfter("=") }
                else -> text
            }
            println("> $call")
            val reply = object : MethodChannel.Result {
                override fun success(result: Any?) = println("  answer: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("  error: $errorCode $errorMessage")
                override fun notImplemented() = println("  not implemented")
            }
            // A handler that throws is printed, and the remaining calls still run.
            try {
                activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), reply)
            } catch (e: RuntimeException) {
                println("  threw $e")
            }
            ShadowLog.getLogsForTag("FacebookSDK.AppEvents").filter { it.msg.contains("Created app event") }
                .forEach { println("  logged ${it.msg.substringAfter("Created app event ")}") }
            // Clearing the log stops this call's events from being printed again after later
            // calls.
            ShadowLog.clear()
            // Prints every activity this call started; generateSequence stops at the first null.
            generateSequence { application.nextStartedActivity }.forEach { println("  started $it") }
        }
    }
}
