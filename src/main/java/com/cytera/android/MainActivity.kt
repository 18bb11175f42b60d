/*
 * Bridges a Flutter method channel named "facebook/event" to the Facebook App Events logger.
 * configureFlutterEngine registers plugins, initializes the SDK, activates app event logging and
 * passes every channel call to logFacebookEvent. That method picks an event from the call's method
 * name, logs it and answers Dart with success, or with notImplemented for unknown names.
 */
package com.cytera.android

import android.os.Bundle

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {

    fun logFacebookEvent(result: MethodChannel.Result, call : MethodCall) {
        // Arguments are read before the method name is checked, so every call, even
        // add_payment_info or an unknown name, must carry a map with string price, currencyCode
        // and orderID; a price of "9.99" becomes 9.99.
        val arguments = call.arguments as Map<String, Any>
        val price = (arguments["price"] as String).toDouble()
        val currency = arguments["currencyCode"] as String
        val orderId = arguments["orderID"] as String

        val params = Bundle()
        if (call.method == "start_trial") {
            params.putString("fb_order_id", orderId)
            params.putString("fb_currency", currency)
            println(params)
            AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()).logEvent("StartTrial", price, params)
        } else if (call.method == "subscribe") {
            params.putString("fb_order_id", orderId)
            params.putString("fb_currency", currency);
            println(params)
            AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()).logEvent("Subscribe", price, params)
        } else if (call.method == "add_payment_info") {
            params.putInt("fb_success", 1)
            println(params)
            // Payment info is logged without a value sum, so price, currency and order id are not
            // sent here.
            AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()).logEvent("fb_mobile_add_payment_info", params);
        } else {
            result.notImplemented()
            return
        }
        result.success(null)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // SDK setup finishes before the channel handler is installed, so no event can be logged
        // earlier.
        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(application);
        val channel =  MethodChannel(flutterEngine.dartExecutor, "facebook/event")
        channel.setMethodCallHandler {
            call, result ->
            logFacebookEvent(result, call);
        }
    }
}
