// Stand-in for Flutter's BinaryMessenger. No Dart runs here: messages are passed as objects, and a runner
// or a test plays Dart's part through DartExecutor's invokeMethod and listen.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
