// Stand-in for Flutter's BinaryMessenger: messages are method calls, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call on the channel, as the Dart side sends it; the handler answers on reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
