// Stand-in for Flutter's PluginRegistry: the v1 Registrar a plugin registers through.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
