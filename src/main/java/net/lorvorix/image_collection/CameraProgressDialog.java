/*
 * Wraps an AlertDialog built from the camera_progress_alert layout that shows a single message.
 * The dialog is created once in the constructor, so showProgress and dismissProgress act on that
 * same instance.
 */
package net.lorvorix.image_collection;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class CameraProgressDialog {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public CameraProgressDialog(Activity activity, String message) {

        builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.camera_progress_alert, null);

        TextView progressTextView = view.findViewById(R.id.tv_progress_msg);
        progressTextView.setText(message);

        builder.setView(view);

        dialog = builder.create();

    }

    public void dismissProgress() {
        dialog.dismiss();
    }

    public void showProgress() {
        dialog.show();
        // Clears the default dialog background behind the inflated layout, once the dialog has
        // been shown.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
