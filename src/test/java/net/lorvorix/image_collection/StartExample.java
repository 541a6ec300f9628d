package net.lorvorix.image_collection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches MainActivity under Robolectric and plays its host (AppHost). As
 * the Dart side it asks for the device info, sends startSelfieCam with -Dselfie.json and startNidCam
 * with -Dnid.type, and prints what comes back; as Android it runs each screen that MainActivity
 * starts, taps Capture and Save as a user would, and hands the result back. The camera stand-in
 * sees the JPEG named by -Dcamera.image, else a plain picture.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // The user allows the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost host = new AppHost();
        System.out.println("Dart asked getAndroidDeviceInfo: " + host.call(AppHost.DEVICE_INFO, "getAndroidDeviceInfo", null));

        host.call(AppHost.CAMERA, "startSelfieCam", System.getProperty("selfie.json", "{\"image_type\":\"selfie\",\"name\":\"Jane Doe\",\"nid\":\"1990123456\"}"));
        report(host.captureAndSave(host.runStartedScreen(SelfieCameraActivity.class), R.id.btn_selfie_capture));

        host.call(AppHost.CAMERA, "startNidCam", System.getProperty("nid.type", "nid_front"));
        report(host.captureAndSave(host.runStartedScreen(NidCameraActivity.class), R.id.btn_nid_capture));
    }

    private static void report(String received) throws Exception {
        System.out.println("Dart received: " + received);
        if (received != null && received.startsWith("onPhotoTaken ")) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new JSONObject(received.substring(13)).getString("photo_path"), size);
            System.out.println("Kept photo: " + size.outWidth + "x" + size.outHeight);
        }
    }
}
