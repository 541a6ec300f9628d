/*
 * Hosts the Flutter UI and links it to the two native camera activities. Dart calls
 * "startSelfieCam" or "startNidCam" on the camera channel, and each opens its camera activity with
 * request code 101. The call is answered at once with null. When a camera activity later finishes
 * with RESULT_OK, onActivityResult sends its photo path and image type back to Dart as a JSON
 * string through "onPhotoTaken" on the same channel.
 */
package net.lorvorix.image_collection;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler {

    private MethodChannel channel;

    /**
     * Builds the JSON that "onPhotoTaken" carries from the result Intent's "photo_path" and
     * "image_type" extras. Under org.json, putting a null value removes the key, so an extra that
     * was never set is left out of the JSON.
     */
    private String photoResultJson(Intent intent){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("photo_path",intent.getStringExtra("photo_path"));
            jsonObject.put("image_type",intent.getStringExtra("image_type"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The channel is kept in a field so that onActivityResult can call into Dart on the same
        // channel that received the request.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "net.lorvorix.image_collection/camera");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        if (call.method.equals("startSelfieCam")){
            Intent intent = new Intent(this, SelfieCameraActivity.class);
            try {
                // The arguments must be a JSON object string. If a key is missing, the
                // JSONException is only printed, the extras already set stay on the Intent, and
                // the camera still opens.
                JSONObject jsonObject = new JSONObject(call.arguments.toString());
                intent.putExtra("image_type",jsonObject.getString("image_type"));
                intent.putExtra("name",jsonObject.getString("name"));
                intent.putExtra("nid",jsonObject.getString("nid"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            startActivityForResult(intent,101);
            // Success is reported before any photo exists; the photo itself reaches Dart later
            // through onPhotoTaken.
            result.success(null);

        } else if (call.method.equals("startNidCam")){

            Intent intent = new Intent(this, NidCameraActivity.class);
            // Here the arguments are taken as the image type itself, not as JSON.
            intent.putExtra("image_type",call.arguments.toString());
            startActivityForResult(intent,101);
            result.success(null);


        } else {
            result.notImplemented();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both cameras use request code 101, so both report results the same way. A cancelled
        // camera returns RESULT_CANCELED, and Dart is then not called.
        if (requestCode==101 && resultCode==RESULT_OK){

            channel.invokeMethod("onPhotoTaken",photoResultJson(data));

        }
    }
}
