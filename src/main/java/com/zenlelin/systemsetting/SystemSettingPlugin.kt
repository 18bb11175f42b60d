/*
 * Exposes a Flutter method channel named "system_setting" that reports the Android version and
 * opens system settings screens. registerWith creates the channel and installs the plugin as its
 * handler. onMethodCall dispatches by method name, and openSettings maps a settings name to an
 * intent action, handing notification settings to a version-dependent intent. Each screen is
 * started from the registrar's context, and success goes back to Dart after startActivity returns.
 */
package com.zenlelin.systemsetting

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class SystemSettingPlugin(private val registrar: PluginRegistry.Registrar) :
    MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "gotoSetting" -> {
                // The argument must be a plain string such as "wifi"; any other type makes the
                // cast throw.
                openSettings(call.arguments as String, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun openSettings(name: String, result: Result) {
        // Unknown names, an empty string included, fall back to the general settings screen.
        val actionName = when (name) {
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            "notification" -> {
                openNotificationSettings(result);
                // Returns early because the helper starts its own activity and already answers
                // result.
                return
            }
            else -> Settings.ACTION_SETTINGS
        }

        val intent = Intent(actionName)
        // FLAG_ACTIVITY_NEW_TASK is needed because the registrar's context may not be an Activity,
        // and starting an activity from a non-activity context without it throws.
        registrar.context().startActivity(intent.addFlags(FLAG_ACTIVITY_NEW_TASK))
        result.success(null);
    }

    private fun openNotificationSettings(result: Result) {
        // ACTION_APP_NOTIFICATION_SETTINGS exists from API 26 (O); older devices open the app
        // details page, addressed by a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Open notification settings for Android 8.0 and above
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, registrar.context().packageName)
        } else {
            // Fallback to app settings for older versions
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + registrar.context().packageName))
        }

        registrar.context().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        result.success(null)
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "system_setting")
            channel.setMethodCallHandler(SystemSettingPlugin(registrar))
        }
    }
}
