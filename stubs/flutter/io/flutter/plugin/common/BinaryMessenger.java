// Stand-in for Flutter's messenger: method channels register their handlers under their names, and
// send plays the Dart side by delivering a call to the handler of a channel. No codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers the call to the handler registered for the channel; false when there is none. */
    boolean send(String channel, MethodCall call, MethodChannel.Result result);
}
