/*
 * Runs SelfieCameraActivity and NidCameraActivity the way MainActivity starts them, through
 * AppHost. Each test sends a start call on the camera channel, runs the screen that was started,
 * clicks its buttons and checks labels, visibility, dialogs, toasts, the files left in the
 * screen's files directory, the lens bound in ShadowProcessCameraProvider and the photo that
 * reaches the Dart side. Camera permission is granted before every test, and
 * cameraPermissionIsAskedFor revokes it itself.
 */
package net.lorvorix.image_collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;

import camerastub.ShadowProcessCameraProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screens through MainActivity. The camera stand-in sees navy on the left, orange on the right. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreensTest {

    /**
     * A new host per test, so received starts empty and no camera is bound.
     */
    private AppHost host;

    @Before
    public void setUp() {
        // Granted before the screens start, so they bind the camera on creation without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = new AppHost();
    }

    private SelfieCameraActivity selfie() {
        // The selfie call takes a JSON string; its name and nid show up on the screen as labels.
        host.call(AppHost.CAMERA, "startSelfieCam", "{\"image_type\":\"selfie\",\"name\":\"Ann\",\"nid\":\"1234\"}");
        return host.runStartedScreen(SelfieCameraActivity.class);
    }

    private NidCameraActivity nid() {
        // The NID call takes the bare image type, not JSON.
        host.call(AppHost.CAMERA, "startNidCam", "nid_front");
        return host.runStartedScreen(NidCameraActivity.class);
    }

    /**
     * The labels come back in the order of the ids; an id that is not a TextView fails the cast.
     */
    private static List<String> texts(Activity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static int iconColour(Activity screen, int id) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
        // Takes the centre pixel of the icon and masks off alpha, so a plain RGB value such as
        // 0x6A1B9A can be compared with it.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) & 0xFFFFFF;
    }

    /** The photo that the Dart side last received with onPhotoTaken, checking its image type. */
    private Bitmap sentPhoto(String imageType) throws Exception {
        // Takes the last call the Dart side received, which must exist; its text after
        // "onPhotoTaken " is JSON holding image_type and photo_path.
        String last = host.received.get(host.received.size() - 1);
        assertTrue(last.startsWith("onPhotoTaken "));
        JSONObject sent = new JSONObject(last.substring("onPhotoTaken ".length()));
        assertEquals(imageType, sent.getString("image_type"));
        return BitmapFactory.decodeFile(sent.getString("photo_path"));
    }

    private static boolean orangeOnTheLeft(Bitmap photo) {
        // The plain picture is navy (more blue) on its left and orange (more red) on its right, so
        // red over blue at x = 5 means the picture was flipped.
        int pixel = photo.getPixel(5, photo.getHeight() / 2);
        return Color.red(pixel) > Color.blue(pixel);
    }

    @Test
    public void screensOpenInTheirStartState() {
        SelfieCameraActivity selfie = selfie();
        assertFalse(selfie.getSupportActionBar().isShowing());
        assertEquals(Arrays.asList("Capture", "Focus", "Back"), texts(selfie, R.id.tv_capture, R.id.tv_retake, R.id.tv_camera_switch));
        assertEquals(View.GONE, selfie.findViewById(R.id.img_view).getVisibility());

        NidCameraActivity nid = nid();
        assertFalse(nid.getSupportActionBar().isShowing());
        assertEquals(Arrays.asList("Capture", "Focus"), texts(nid, R.id.tv_capture, R.id.tv_retake));
        assertEquals(View.GONE, nid.findViewById(R.id.img_view_nid).getVisibility());

        // No idle() follows the click, so the progress dialog is seen while the capture is still
        // pending.
        nid.findViewById(R.id.btn_nid_capture).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Taking Photo. Please wait...", ((TextView) progress.findViewById(R.id.tv_progress_msg)).getText().toString());
    }

    @Test
    public void selfieIsTakenMirroredSavedAndSentToDart() throws Exception {
        SelfieCameraActivity screen = selfie();
        assertEquals(Arrays.asList("Ann", "1234"), texts(screen, R.id.tv_name, R.id.tv_nid));
        // The selfie screen binds the front lens as soon as it opens.
        assertEquals((Integer) CameraSelector.LENS_FACING_FRONT, ShadowProcessCameraProvider.getLensFacing());

        screen.findViewById(R.id.btn_selfie_capture).performClick();
        // Idling the main looper delivers the capture callback, which closes the dialog and
        // switches the labels to Save and Retake.
        AppHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Save", "Retake"), texts(screen, R.id.tv_capture, R.id.tv_retake));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_view).getVisibility());
        // Waits for the background deletes first, so the count shows only the one kept photo.
        AppHost.awaitDeletes();
        assertEquals(1, screen.getFilesDir().list().length);

        // The same button now reads Save, so this second click sends the photo.
        screen.findViewById(R.id.btn_selfie_capture).performClick();
        host.returnResult(screen);
        Bitmap photo = sentPhoto("selfie");
        // The kept selfie is square, 1080 by 1080.
        assertEquals(Arrays.asList(1080, 1080), Arrays.asList(photo.getWidth(), photo.getHeight()));
        // Front-lens photos come out mirrored, so the orange half is now on the left.
        assertTrue(orangeOnTheLeft(photo));
    }

    @Test
    public void switchingLensRebindsAndNamesTheOtherLens() throws Exception {
        SelfieCameraActivity screen = selfie();
        // One switch binds the back lens; the label then names the lens a tap would go back to,
        // and the icon changes colour with it.
        screen.findViewById(R.id.btn_camera_switch).performClick();
        AppHost.idle();
        assertEquals((Integer) CameraSelector.LENS_FACING_BACK, ShadowProcessCameraProvider.getLensFacing());
        assertEquals(Arrays.asList("Front"), texts(screen, R.id.tv_camera_switch));
        assertEquals(0x6A1B9A, iconColour(screen, R.id.iv_camera_switch));

        screen.findViewById(R.id.btn_camera_switch).performClick();
        AppHost.idle();
        assertEquals((Integer) CameraSelector.LENS_FACING_FRONT, ShadowProcessCameraProvider.getLensFacing());
        assertEquals(Arrays.asList("Back"), texts(screen, R.id.tv_camera_switch));
        assertEquals(0x00838F, iconColour(screen, R.id.iv_camera_switch));

        // A third switch leaves the back lens bound, so the saved photo keeps orange on the right.
        screen.findViewById(R.id.btn_camera_switch).performClick();
        AppHost.idle();
        host.captureAndSave(screen, R.id.btn_selfie_capture);
        assertFalse(orangeOnTheLeft(sentPhoto("selfie")));
    }

    /**
     * The first Retake tap comes while no photo is kept, and the start labels must stay. After a
     * capture, Retake must delete the kept file and hide the preview.
     */
    private static void retake(Activity screen, int capture, int retake, int photoView) throws InterruptedException {
        screen.findViewById(retake).performClick();
        assertEquals(Arrays.asList("Capture", "Focus"), texts(screen, R.id.tv_capture, R.id.tv_retake));

        screen.findViewById(capture).performClick();
        AppHost.idle();
        screen.findViewById(retake).performClick();
        AppHost.awaitDeletes();
        assertEquals(0, screen.getFilesDir().list().length);
        assertEquals(Arrays.asList("Capture", "Focus"), texts(screen, R.id.tv_capture, R.id.tv_retake));
        assertEquals(View.GONE, screen.findViewById(photoView).getVisibility());
    }

    @Test
    public void retakeActsOnlyOnAKeptPhoto() throws Exception {
        retake(selfie(), R.id.btn_selfie_capture, R.id.btn_selfie_retake, R.id.img_view);
        retake(nid(), R.id.btn_nid_capture, R.id.btn_nid_retake, R.id.img_view_nid);
    }

    /**
     * Cancel after a capture must finish the screen with RESULT_CANCELED and still delete the kept
     * file once the result is handed back.
     */
    private void cancel(Activity screen, int capture, int cancel) throws InterruptedException {
        screen.findViewById(capture).performClick();
        AppHost.idle();
        screen.findViewById(cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        host.returnResult(screen);
        AppHost.awaitDeletes();
        assertEquals(0, screen.getFilesDir().list().length);
    }

    @Test
    public void cancelDeletesTheKeptPhotoAndSendsNothing() throws Exception {
        cancel(selfie(), R.id.btn_selfie_capture, R.id.btn_selfie_cancel);
        cancel(nid(), R.id.btn_nid_capture, R.id.btn_nid_cancel);
        // Neither cancel may send onPhotoTaken or any other call to the Dart side.
        assertTrue(host.received.isEmpty());
    }

    /**
     * A failed capture must close the progress dialog, show the toast and leave the start labels.
     */
    private static void failedCapture(Activity screen, int capture) {
        screen.findViewById(capture).performClick();
        AppHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Failed to take photo. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Capture", "Focus"), texts(screen, R.id.tv_capture, R.id.tv_retake));
    }

    @Test
    public void aFailedCaptureClosesTheProgressAndSaysSo() {
        // The camera cannot deliver: the stand-in's picture is missing.
        System.setProperty("camera.image", "/no/such/photo.jpg");
        // The property is JVM-wide and makes the capture copy a file that does not exist; finally
        // clears it so later tests get the plain picture again.
        try {
            failedCapture(selfie(), R.id.btn_selfie_capture);
            failedCapture(nid(), R.id.btn_nid_capture);
        } finally {
            System.clearProperty("camera.image");
        }
    }

    @Test
    public void cameraPermissionIsAskedFor() {
        // Denied before the screen starts, so the screen must request it, with request code 10.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SelfieCameraActivity refused = selfie();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // While the request is open, nothing may be bound.
        assertNull(ShadowProcessCameraProvider.getLensFacing());
        // Calling onRequestPermissionsResult directly plays the user's answer; a denial shows the
        // toast and finishes the screen.
        refused.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        SelfieCameraActivity granted = selfie();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted answer must bind the front lens once the main looper has run.
        granted.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertEquals((Integer) CameraSelector.LENS_FACING_FRONT, ShadowProcessCameraProvider.getLensFacing());
    }

    @Test
    public void nidPhotoIsFittedSavedAndSentToDart() throws Exception {
        NidCameraActivity screen = nid();
        // The NID screen binds the back lens.
        assertEquals((Integer) CameraSelector.LENS_FACING_BACK, ShadowProcessCameraProvider.getLensFacing());
        host.captureAndSave(screen, R.id.btn_nid_capture);
        Bitmap photo = sentPhoto("nid_front");
        // This is the size ImageUtilsTest gets from 2000x1300 into 1200x800: min(1200/2000,
        // 800/1300) = 0.6, so 2000x1300 becomes 1200x780.
        assertEquals(Arrays.asList(1200, 780), Arrays.asList(photo.getWidth(), photo.getHeight()));
        // Back-lens photos are not mirrored.
        assertFalse(orangeOnTheLeft(photo));
    }
}
