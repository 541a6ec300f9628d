// Stand-in for the Flutter engine's Dart executor: an in-process hub between the platform side and
// the Dart side. A call sent on a channel name reaches the handler that the other side set for that
// name, with the sender's Result; with no handler there, the Result hears notImplemented. No codec.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {

    private final Side platform = new Side();
    private final Side dart = new Side();

    /** The platform side's messenger, used by the app and its plugins. */
    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** The Dart side's messenger, for whoever plays the Dart side (the start example, tests). */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private class Side implements BinaryMessenger {

        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler = (this == platform ? dart : platform).handlers.get(channel);
            if (handler != null) {
                handler.onMethodCall(call, reply);
            } else if (reply != null) {
                reply.notImplemented();
            }
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
