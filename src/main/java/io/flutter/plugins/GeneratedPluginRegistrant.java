/*
 * Registers the app's one plugin on a Flutter engine through a shim registry built for that
 * engine.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Generated file. Registers the app's plugins on the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // The shim adapts the embedding engine to the older registrar API that this plugin's
        // registerWith takes.
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        com.zenlelin.systemsetting.SystemSettingPlugin.registerWith(shimPluginRegistry.registrarFor("com.zenlelin.systemsetting.SystemSettingPlugin"));
    }
}
