// Stand-in for Flutter's BinaryMessenger: the link between channels and the Dart side. Nothing is
// encoded; handlers and calls are held and passed as objects, keyed by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    // Sets (or, with null, clears) the handler for method calls that the Dart side sends on channel.
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    // Sets (or, with null, clears) the handler for the Dart side's listen and cancel on channel.
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    // Sends a method call from the platform to the Dart side.
    void send(String channel, MethodCall call);
}
