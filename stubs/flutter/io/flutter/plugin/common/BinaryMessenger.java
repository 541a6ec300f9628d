// Stand-in for the Flutter engine's messenger: one side of a channel hub, carrying method calls as
// they are (no codec).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
