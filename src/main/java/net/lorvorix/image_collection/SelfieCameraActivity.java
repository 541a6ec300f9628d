/*
 * Screen that takes one photo, starting with the front camera, and hands its path back to the
 * caller. On each resume with camera permission it binds a preview and an ImageCapture use case
 * sharing a 1:1 viewport; without permission it requests it with code 10. The first capture press
 * writes a full-size file, decodes it to at most 1080x1080, saves that as a new JPEG whose path
 * goes into photoPath, and deletes the full-size file. A second press returns photoPath as the
 * result. Whether photoPath is empty decides what capture and retake do, and cancel deletes any
 * saved photo before finishing.
 */
package net.lorvorix.image_collection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

public class SelfieCameraActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * hasCameraPermission checks only the first entry of this array.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Rebuilt on every bindUseCases call, for the lens selected at that time.
     */
    private ImageCapture imageCapture;

    private View retakeButton;
    private View cancelButton;
    private View captureButton;
    private View cameraSwitchButton;

    /**
     * Path of the resized JPEG once it is saved, empty otherwise. captureOrConfirm, onRetake and
     * discardAndFinish branch on whether it is empty.
     */
    private String photoPath = "";
    private TextView nameText;
    private TextView nidText;

    private TextView captureLabel;
    private ImageView captureIcon;
    private ImageView retakeIcon;

    private TextView retakeLabel;
    private TextView cameraSwitchLabel;
    private PreviewView viewFinder;
    private ImageView previewImage;
    /**
     * A new dialog is created for each capture, and both capture callbacks dismiss that one.
     */
    private CameraProgressDialog progressDialog;
    /**
     * Lens used on the next bind, and also passed to decodeScaledBitmap, which mirrors
     * front-camera pictures.
     */
    private int cameraLensFacing = CameraSelector.LENS_FACING_FRONT;
    private ImageView cameraSwitchIcon;
    /**
     * Played after a capture is written to file, and released in onDestroy.
     */
    private final MediaActionSound shutterSound = new MediaActionSound();

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a fresh preview and capture use case for cameraLensFacing and binds them as one
     * group, so both share the square viewport crop. unbindAll first drops whatever an earlier
     * call bound, which lets onResume and switchCamera call this repeatedly. The switch listener
     * is attached only after a bind succeeds, re-enabling the button that switchCamera disabled; a
     * failed bind is only printed and leaves the listener off.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindUseCases(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

        CameraSelector.Builder cameraSelectorBuilder = new CameraSelector.Builder();
        cameraSelectorBuilder.requireLensFacing(cameraLensFacing);

        CameraSelector cameraSelector = cameraSelectorBuilder.build();

        ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();
        imageCaptureBuilder.setTargetRotation(getDisplay().getRotation());
        imageCapture = imageCaptureBuilder.build();

        // A 1:1 viewport crops preview and capture to the same square region, matching the square
        // target used when decoding.
        ViewPort.Builder viewPortBuilder = new ViewPort.Builder(new Rational(1, 1), Surface.ROTATION_0);

        UseCaseGroup.Builder useCaseGroupBuilder = new UseCaseGroup.Builder();
        useCaseGroupBuilder.addUseCase(preview);
        useCaseGroupBuilder.addUseCase(imageCapture);
        useCaseGroupBuilder.setViewPort(viewPortBuilder.build());
        UseCaseGroup useCaseGroup = useCaseGroupBuilder.build();

        try {
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);
            cameraSwitchButton.setOnClickListener(this);
            showUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the saved resized photo, if any, and reports RESULT_CANCELED.
     */
    private void discardAndFinish() {
        if (!photoPath.isEmpty()) ImageUtils.deleteFile(photoPath);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Icons and labels are looked up inside their button views, so each button layout must contain
     * those ids. The camera switch button gets no listener here; bindUseCases attaches it once a
     * camera is bound.
     */
    private void bindViews() {
        captureButton = findViewById(R.id.btn_selfie_capture);
        cancelButton = findViewById(R.id.btn_selfie_cancel);
        retakeButton = findViewById(R.id.btn_selfie_retake);
        cameraSwitchButton = findViewById(R.id.btn_camera_switch);

        captureIcon = captureButton.findViewById(R.id.iv_capture);
        retakeIcon = retakeButton.findViewById(R.id.iv_retake);

        captureLabel = captureButton.findViewById(R.id.tv_capture);
        retakeLabel = retakeButton.findViewById(R.id.tv_retake);

        cameraSwitchIcon = cameraSwitchButton.findViewById(R.id.iv_camera_switch);
        cameraSwitchLabel = cameraSwitchButton.findViewById(R.id.tv_camera_switch);

        nameText = findViewById(R.id.tv_name);
        nidText = findViewById(R.id.tv_nid);

        captureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);

        viewFinder = findViewById(R.id.viewFinder);
        previewImage = findViewById(R.id.img_view);
    }

    /**
     * Runs on the main executor after the provider future completes, so get() returns without
     * waiting. Failures are only printed and leave the camera unbound.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> listenableFuture) {
        try {
            ProcessCameraProvider cameraProvider = listenableFuture.get();
            bindUseCases(cameraProvider);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is removed first so that repeated taps cannot start overlapping rebinds;
     * bindUseCases restores it. The icon and label show the lens a further tap would switch to, so
     * after moving to the back lens they show the front camera.
     */
    private void switchCamera() {
        cameraSwitchButton.setOnClickListener(null);
        if (cameraLensFacing == CameraSelector.LENS_FACING_FRONT) {
            cameraLensFacing = CameraSelector.LENS_FACING_BACK;
            cameraSwitchIcon.setImageResource(R.drawable.ic_camera_front);
            cameraSwitchLabel.setText(getString(R.string.label_camera_front));
        } else if (cameraLensFacing == CameraSelector.LENS_FACING_BACK) {
            cameraLensFacing = CameraSelector.LENS_FACING_FRONT;
            cameraSwitchIcon.setImageResource(R.drawable.ic_camera_back);
            cameraSwitchLabel.setText(getString(R.string.label_camera_back));
        }
        startCamera();
    }

    /**
     * The retake button doubles as a focus indicator. It acts only while its label matches the
     * retake string, which showRetakeState sets after a saved capture, so taps in the focus state
     * are ignored. It deletes the saved file and returns the screen to live preview.
     */
    private void onRetake() {
        if (!retakeLabel.getText().toString().equalsIgnoreCase(getString(R.string.retake)))
            return;
        ImageUtils.deleteFile(photoPath);
        photoPath = "";
        previewImage.setVisibility(View.GONE);
        resetCaptureButtons();
        showFocusState();
    }

    /**
     * Writes a JPEG at quality 85 to a new path from createOutputFile. photoPath is set only after
     * the stream closes without an exception, so a failed write leaves it empty.
     */
    private void saveBitmap(Bitmap bitmap) {
        File resizedImageFile;
        try {
            resizedImageFile = ImageUtils.createOutputFile(this);
            Log.d("www.d.com", "Resized Image file: " + resizedImageFile.getAbsolutePath());
            try (OutputStream os = new FileOutputStream(resizedImageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
                os.flush();
            }
            photoPath = resizedImageFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the capture button to its initial look, undoing showSaveState.
     */
    private void resetCaptureButtons() {
        captureButton.setBackgroundColor(Color.TRANSPARENT);
        captureLabel.setText(getResources().getString(R.string.capture));
        captureLabel.setTextColor(getResources().getColor(R.color.square_button_color));
        captureIcon.setImageResource(R.drawable.ic_camera_alt);
    }

    private void showFocusState() {
        retakeLabel.setText(getResources().getString(R.string.focus));
        retakeIcon.setImageResource(R.drawable.ic_center_focus_weak);
    }

    private void showRetakeState() {
        retakeLabel.setText(getResources().getString(R.string.retake));
        retakeIcon.setImageResource(R.drawable.ic_refresh);
    }

    private void showSaveState() {
        captureButton.setBackgroundColor(getResources().getColor(R.color.square_button_color));
        captureLabel.setText(getResources().getString(R.string.save));
        captureLabel.setTextColor(getResources().getColor(R.color.white));
        captureIcon.setImageResource(R.drawable.ic_done);
    }

    /**
     * Fills the name and nid labels from the launching intent's extras. With no extras the labels
     * keep their layout text; a missing key gives null, which shows as empty text.
     */
    private void showUserInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String name = bundle.getString("name");
        String nid = bundle.getString("nid");

        nameText.setText(name);
        nidText.setText(nid);
    }

    /**
     * Gets the process-wide camera provider asynchronously and binds on the main thread when it is
     * ready.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    /**
     * With no saved photo this captures. Otherwise the button is in its save state, and this
     * returns photoPath, plus the caller's non-empty image_type extra, as RESULT_OK.
     */
    private void captureOrConfirm() {
        if (photoPath.isEmpty()) {
            progressDialog = new CameraProgressDialog(this, "Taking Photo. Please wait...");
            progressDialog.showProgress();
            // The full-size capture goes to its own file, which both callbacks delete; only the
            // resized copy is kept.
            final File photoFile = ImageUtils.createOutputFile(this);
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
            imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);

                    // Both sides are at most 1080. cameraLensFacing is read when the callback
                    // runs, to decide on mirroring.
                    Bitmap bitmap = ImageUtils.decodeScaledBitmap(photoFile.getAbsolutePath(), 1080, 1080, cameraLensFacing);
                    previewImage.setImageBitmap(bitmap);
                    previewImage.setVisibility(View.VISIBLE);
                    saveBitmap(bitmap);

                    progressDialog.dismissProgress();

                    // The buttons move to the save and retake states only if saveBitmap set
                    // photoPath; otherwise the next press captures again.
                    if (!photoPath.isEmpty()) {
                        showSaveState();
                        showRetakeState();
                    }
                    // The full-size file is removed only after the resized copy has been written.
                    ImageUtils.deleteFile(photoFile.getAbsolutePath());
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    Log.d("www.d.com", exception.toString());
                    progressDialog.dismissProgress();
                    ImageUtils.deleteFile(photoFile.getAbsolutePath());
                    Toast.makeText(SelfieCameraActivity.this, "Failed to take photo. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Bundle bundle = getIntent().getExtras();
            Intent data = new Intent();
            data.putExtra("photo_path", photoPath);
            if (bundle != null) {
                String imageType = bundle.getString("image_type");
                if (imageType != null && !imageType.isEmpty())
                    data.putExtra("image_type", imageType);
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Dispatches clicks from the four buttons this activity listens to; any other view is ignored.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_selfie_capture:
                captureOrConfirm();
                break;
            case R.id.btn_selfie_cancel:
                discardAndFinish();
                break;
            case R.id.btn_selfie_retake:
                onRetake();
                break;
            case R.id.btn_camera_switch:
                switchCamera();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must provide an action bar, since getSupportActionBar() is dereferenced
        // directly.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_selfie_camera);
        // The camera is not started here; onResume does that once permission is known.
        bindViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code onResume uses. Permission is checked again instead of reading
        // grantResults, and a denial finishes the activity.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                startCamera();
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the camera is rebound after returning to the screen;
        // bindUseCases unbinds first.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 10);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the shutter sound's resources before the activity is destroyed.
        shutterSound.release();
        super.onDestroy();
    }
}
