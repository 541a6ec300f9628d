/*
 * Registers a Flutter plugin that, while attached to an engine, answers calls on the
 * "plugins.flutter.io/device_info" channel with a DeviceInfoHandler; onAttachedToEngine creates
 * the channel and onDetachedFromEngine detaches it.
 */
package io.flutter.plugins.deviceinfo;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class DeviceInfoPlugin implements FlutterPlugin {

    MethodChannel channel;

    private void setupChannel(BinaryMessenger messenger, Context context) {
        channel = new MethodChannel(messenger, "plugins.flutter.io/device_info");
        // The handler is given the application context's content resolver and package manager,
        // which it uses to answer the calls.
        DeviceInfoHandler handler = new DeviceInfoHandler(context.getContentResolver(),context.getPackageManager());
        channel.setMethodCallHandler(handler);
    }

    private void teardownChannel() {
        // Removing the handler first stops calls from reaching it after detachment, and dropping
        // the channel lets the next attachment create a new one.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        setupChannel(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        teardownChannel();
    }
}
