/*
 * Runs a back-camera capture screen whose photo is downscaled, saved as a JPEG and returned to the
 * caller by path. onResume starts the camera: the provider future completes on the main thread and
 * bindCamera attaches the preview and capture use cases. The shared photoPath drives the flow.
 * While it is empty, the capture button takes a photo; once a resized copy is saved, the same
 * button returns that path with RESULT_OK. The retake button clears the saved photo, and cancel
 * deletes it before finishing. Button labels and icons switch between capture, save, focus and
 * retake states to match.
 */
package net.lorvorix.image_collection;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class NidCameraActivity extends AppCompatActivity implements View.OnClickListener {

    private PreviewView viewFinder;
    private View captureButton, cancelButton, retakeButton;
    private ImageView captureIcon, retakeIcon, photoView;
    private TextView captureLabel, retakeLabel;

    private ImageCapture imageCapture;
    private CameraProgressDialog progressDialog;
    /**
     * Empty means no resized photo is saved. Once a photo is saved, this holds its absolute path,
     * and takePhoto, retakePhoto and cancelAndFinish branch on whether it is empty.
     */
    private String photoPath = "";
    /**
     * The lens the camera selector requires, also passed to decodeScaledBitmap, which mirrors only
     * front-lens photos.
     */
    private int cameraLensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Released in onDestroy.
     */
    private final MediaActionSound shutterSound = new MediaActionSound();

    @SuppressLint("UnsafeOptInUsageError")
    private void bindCamera(@NonNull ProcessCameraProvider cameraProvider){

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

        CameraSelector.Builder cameraSelectorBuilder = new CameraSelector.Builder();
        cameraSelectorBuilder.requireLensFacing(cameraLensFacing);
        CameraSelector cameraSelector = cameraSelectorBuilder.build();

        ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();
        // Sets the capture's rotation from the display at bind time, so the saved image is
        // oriented to match the screen.
        imageCaptureBuilder.setTargetRotation(getDisplay().getRotation());
        imageCapture= imageCaptureBuilder.build();

        ViewPort.Builder viewPortBuilder = new ViewPort.Builder(new Rational(100,65), Surface.ROTATION_0);

        UseCaseGroup.Builder useCaseBuilder = new UseCaseGroup.Builder();
        useCaseBuilder.addUseCase(preview);
        useCaseBuilder.addUseCase(imageCapture);
        useCaseBuilder.setViewPort(viewPortBuilder.build());
        UseCaseGroup useCases = useCaseBuilder.build();

        try {
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this,cameraSelector,useCases);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes the saved copy so that a cancelled session leaves no file behind. RESULT_CANCELED
     * makes MainActivity skip the Dart callback.
     */
    private void cancelAndFinish(){

        if (!photoPath.isEmpty()){
            ImageUtils.deleteFile(photoPath);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Icons and labels are looked up inside their own button views. All three buttons send clicks
     * to onClick.
     */
    private void bindViews() {
        captureButton = findViewById(R.id.btn_nid_capture);
        cancelButton = findViewById(R.id.btn_nid_cancel);
        retakeButton = findViewById(R.id.btn_nid_retake);

        captureIcon = captureButton.findViewById(R.id.iv_capture);
        retakeIcon = retakeButton.findViewById(R.id.iv_retake);

        captureLabel = captureButton.findViewById(R.id.tv_capture);
        retakeLabel = retakeButton.findViewById(R.id.tv_retake);

        viewFinder = findViewById(R.id.view_finder_nid);
        photoView = findViewById(R.id.img_view_nid);

        captureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
    }

    /**
     * Called by the future's listener only after the future has completed, so get returns at once
     * without blocking the main thread.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future){
        try {
            ProcessCameraProvider cameraProvider = future.get();
            bindCamera(cameraProvider);

        } catch (ExecutionException e) {
            e.printStackTrace();

        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    private void retakePhoto(){

        String currentState = retakeLabel.getText().toString();

        // the retake button only acts once a photo has been taken
        if (currentState.equalsIgnoreCase(getString(R.string.retake))) {

            // Clearing photoPath returns the capture button to capture mode for the next click.
            ImageUtils.deleteFile(photoPath);
            photoPath = "";
            photoView.setVisibility(View.GONE);
            resetCaptureButton();
            showFocusState();

        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 into a new output file. The try-with-resources
     * block closes the stream. photoPath is set only after the write succeeds, so an I/O failure
     * leaves it empty and the screen stays in capture mode.
     */
    private void savePhoto(Bitmap bitmap){

        try {
            File resizedPhotoFile = ImageUtils.createOutputFile(this);
            Log.d("www.d.com","Resized Image file: "+resizedPhotoFile.getAbsolutePath());
            try (FileOutputStream fileOutputStream = new FileOutputStream(resizedPhotoFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG,85,fileOutputStream);
                fileOutputStream.flush();
            }
            photoPath = resizedPhotoFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes showSaveState, giving the capture button back its transparent background, Capture
     * label and camera icon.
     */
    private void resetCaptureButton(){
        captureButton.setBackgroundColor(Color.TRANSPARENT);
        captureLabel.setText(getResources().getString(R.string.capture));
        captureLabel.setTextColor(getResources().getColor(R.color.square_button_color));
        captureIcon.setImageResource(R.drawable.ic_camera_alt);
    }

    private void showFocusState(){
        retakeLabel.setText(getResources().getString(R.string.focus));
        retakeIcon.setImageResource(R.drawable.ic_center_focus_weak);
    }

    private void showRetakeState(){
        retakeLabel.setText(getResources().getString(R.string.retake));
        retakeIcon.setImageResource(R.drawable.ic_refresh);
    }

    /**
     * Marks the capture button as Save; the next click goes to the branch that returns the photo.
     */
    private void showSaveState(){
        captureButton.setBackgroundColor(getResources().getColor(R.color.square_button_color));
        captureLabel.setText(getResources().getString(R.string.save));
        captureLabel.setTextColor(getResources().getColor(R.color.white));
        captureIcon.setImageResource(R.drawable.ic_done);
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor because binding uses this activity as the
        // lifecycle owner and touches the preview view.
        cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    private void takePhoto() {

        // without a saved photo the button captures, otherwise it returns the saved photo
        if (photoPath.isEmpty()) {
            // The dialog is dismissed in both callbacks, whether the capture succeeds or fails.
            progressDialog = new CameraProgressDialog(this, "Taking Photo. Please wait...");
            progressDialog.showProgress();

            // The full-size capture goes to its own file, which is deleted after the resized copy
            // is made, or on error.
            File photoFile = ImageUtils.createOutputFile(this);
            ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();


            // The callbacks run on the main executor, so they can update views directly.
            imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                    // The captured file is decoded with the lens facing and the limits 1200 and
                    // 800. The resulting bitmap is both shown and saved.
                    Bitmap photoBitmap = ImageUtils.decodeScaledBitmap(photoFile.getAbsolutePath(),1200,800, cameraLensFacing);
                    photoView.setImageBitmap(photoBitmap);
                    photoView.setVisibility(View.VISIBLE);
                    savePhoto(photoBitmap);

                    progressDialog.dismissProgress();

                    // The capture button now reads Save and the retake label reads Retake, which
                    // enables retakePhoto; if the copy was not saved, they stay as they were.
                    if (!photoPath.isEmpty()) {
                        showSaveState();
                        showRetakeState();
                    }

                    // the full-size capture is replaced by the resized copy
                    ImageUtils.deleteFile(photoFile.getAbsolutePath());

                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {

                    Log.d("www.d.com", exception.toString());
                    progressDialog.dismissProgress();
                    ImageUtils.deleteFile(photoFile.getAbsolutePath());
                    Toast.makeText(NidCameraActivity.this, "Failed to take photo. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            // The image type the caller sent in is passed back with the photo only when it is
            // present and not empty. The extra keys match the ones MainActivity's photoResultJson
            // reads.
            Bundle bundle = getIntent().getExtras();

            Intent photoResult = new Intent();
            photoResult.putExtra("photo_path",photoPath);
            if (bundle!=null){
                String imageType = bundle.getString("image_type");
                if (imageType!=null && !imageType.isEmpty()){
                    photoResult.putExtra("image_type",imageType);
                }
            }

            setResult(RESULT_OK,photoResult);
            finish();

        }

    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one action; clicks from any other view are ignored.
        switch (view.getId()){

            case R.id.btn_nid_capture:
                takePhoto();
                break;

            case R.id.btn_nid_cancel:
                cancelAndFinish();
                break;

            case R.id.btn_nid_retake:
                retakePhoto();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden so that the camera layout fills the screen.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_nid_camera);
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started on every resume, not in onCreate, so it is rebound after the
        // activity returns to the foreground.
        startCamera();
    }

    @Override
    protected void onDestroy() {
        // Frees the shutter sound's resources before the activity is destroyed.
        shutterSound.release();
        super.onDestroy();
    }
}
