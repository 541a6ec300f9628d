/*
 * Static helpers for the capture flow, with no state kept between calls. decodeScaledBitmap turns
 * a saved JPEG into a bitmap that fits a target box: it decodes at a power-of-two sample size,
 * scales to the aspect-preserving size from computeTargetSize, applies the EXIF rotation and
 * mirrors front-camera shots. createOutputFile picks a timestamped .jpg path in the app's files
 * directory that no existing file uses. deleteFile removes a file on a short-lived background
 * thread.
 */
package net.lorvorix.image_collection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.CameraSelector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUtils {

    /**
     * Reads the bounds filled in by a bounds-only decode, and doubles the factor while both halved
     * sides divided by it still meet the request. For example, 4000x3000 with a 1080x1080 request
     * gives halves 2000x1500; at factor 1 both are at least 1080, so it becomes 2; then 1500/2 =
     * 750 is under 1080, so it stops at 2 and the decode is about 2000x1500. An image already
     * within the request keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Deletes on a fresh single-thread executor and returns at once, so the file may still exist
     * when the call returns. Shutdown lets the queued task run and then ends the thread. A missing
     * path does nothing, and the result of delete is ignored.
     */
    public static void deleteFile(String filepath) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            File file = new File(filepath);
            if (file.exists()) {
                file.delete();
            }
        });
        executor.shutdown();
    }

    private static Bitmap mirrorBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Scaling x by -1 flips the image horizontally, and createBitmap places the flipped
            // result back at the origin. A null input is logged and gives null.
            matrix.preScale(-1.0f, 1.0f);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Log.d("ww.d.com", "Failed to create bitmap");
        return null;
    }

    /**
     * Only the three plain rotations change the matrix. Every other value, including normal,
     * flipped, undefined or the -123 from readExifOrientation, leaves the identity matrix.
     * ROTATE_270 is expressed as -90, which is the same turn.
     */
    private static Matrix getRotationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
        }
        return matrix;
    }

    /**
     * Returns the EXIF orientation tag, ORIENTATION_UNDEFINED when the tag is absent, or -123 when
     * the file cannot be read; getRotationMatrix treats -123 as no rotation.
     */
    private static int readExifOrientation(String absolutePath) {
        int orientation = -123;
        try {
            ExifInterface exifInterface = new ExifInterface(absolutePath);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static File createOutputFile(Activity activity) {

        // Names have one-second resolution; a name already taken (such as the full-size capture's,
        // when its resized copy is saved in the same second) gets a numbered suffix.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Only the first, primary external media directory is considered, and that entry may be
        // null when the storage is unavailable, which the check below covers.
        File[] mediaDirs = activity.getExternalMediaDirs();
        File mediaDir = mediaDirs[0];

        File newDirectory;

        // The media subdirectory is created, but the file is always placed in the app's files directory.
        if (mediaDir != null && mediaDir.exists()) {
            newDirectory = new File(mediaDir, activity.getResources().getString(R.string.app_name));
            newDirectory.mkdir();

            if (newDirectory.exists()) {
                return unusedFile(activity.getFilesDir(), simpleDateFormat.format(new Date()));
            }
        }

        return unusedFile(activity.getFilesDir(), simpleDateFormat.format(new Date()));
    }

    /**
     * Tries name.jpg, then name_1.jpg, name_2.jpg and so on, returning the first path that does
     * not exist. For example, if name.jpg and name_1.jpg exist, name_2.jpg is returned.
     */
    private static File unusedFile(File directory, String name) {
        File file = new File(directory, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, name + "_" + i + ".jpg");
        }
        return file;
    }

    /**
     * The orientation is read from the file up front, because BitmapFactory decodes the stored
     * pixels without applying EXIF rotation. Scaling runs before rotation, so dstWidth and
     * dstHeight bound the unrotated pixels; with a square target such as 1080x1080 this makes no
     * difference. The result is null when decoding runs out of memory.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int dstWidth, int dstHeight, int lensFacing) {
        int orientation = readExifOrientation(filePath);
        Matrix rotationMatrix = getRotationMatrix(orientation);
        Bitmap decodedBitmap, outputBitmap;

        try {
            decodedBitmap = decodeSampledBitmap(filePath, dstWidth, dstHeight);

            Size inputSize = new Size(decodedBitmap.getWidth(), decodedBitmap.getHeight());
            Size targetSize = new Size(dstWidth, dstHeight);
            Size newSize = computeTargetSize(inputSize, targetSize);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, newSize.getWidth(), newSize.getHeight(), true);
            // Each intermediate bitmap is recycled as soon as the next one exists, which keeps
            // peak memory to two bitmaps. Where nothing changes, Android hands back the same
            // bitmap, which is then kept.
            if (scaledBitmap != decodedBitmap) decodedBitmap.recycle();

            // Applies the EXIF rotation to the scaled pixels. For example, a 1080x810 bitmap with
            // ROTATE_90 comes out 810x1080.
            outputBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), rotationMatrix, true);
            if (outputBitmap != scaledBitmap) scaledBitmap.recycle();

            // Front camera pictures are mirrored
            if (lensFacing != CameraSelector.LENS_FACING_FRONT) {
                return outputBitmap;
            } else {
                // The mirror matrix is never the identity, so createBitmap returns a new bitmap
                // and the unmirrored one can be recycled.
                Bitmap mirroredBitmap = mirrorBitmap(outputBitmap);
                outputBitmap.recycle();
                return mirroredBitmap;
            }

        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Fits the source inside the target while keeping its aspect ratio, by clamping the longer
     * side first. For example, 2000x1500 into 1080x1080 gives 1080x810. A source that already fits
     * within the target is returned as is, never upscaled.
     */
    private static Size computeTargetSize(Size source, Size target) {
        if (source.getWidth() <= 0 || source.getHeight() <= 0 || target.getWidth() <= 0 || target.getHeight() <= 0) {
            throw new IllegalArgumentException("Image size cannot be negative or zero");
        }

        // A square source is accepted only with a square target. The activity passes 1080x1080, so
        // a square capture passes this check.
        if (source.getWidth() == source.getHeight() && target.getWidth() != target.getHeight()) {
            throw new IllegalArgumentException("Square image cannot be resized into a rectangular image");
        }

        // 46340 is roughly the square root of Integer.MAX_VALUE
        if ((source.getWidth() > 46340 && source.getHeight() > 46340) || (target.getWidth() > 46340 && target.getHeight() > 46340)) {
            throw new IllegalArgumentException("Image size exceeds maximum size");
        }

        // Landscape: the width is clamped first, and the height only when the width already fits.
        // Integer division truncates; for example, 3000x2000 into 1080x1080 gives 1080*2000/3000 =
        // 720, so 1080x720.
        if (source.getWidth() > source.getHeight()) {
            if (source.getWidth() > target.getWidth()) {
                int targetHeight = target.getWidth() * source.getHeight() / source.getWidth();
                return new Size(target.getWidth(), targetHeight);
            } else if (source.getHeight() > target.getHeight()) {
                int targetWidth = target.getHeight() * source.getWidth() / source.getHeight();
                return new Size(targetWidth, target.getHeight());
            }
        } else if (source.getWidth() < source.getHeight()) {
            if (source.getHeight() > target.getHeight()) {
                int targetWidth = target.getHeight() * source.getWidth() / source.getHeight();
                return new Size(targetWidth, target.getHeight());
            } else if (source.getWidth() > target.getWidth()) {
                int targetHeight = target.getWidth() * source.getHeight() / source.getWidth();
                return new Size(target.getWidth(), targetHeight);
            }
        }

        // Reached by any source that fits the target, or by a square source larger than the
        // target. After the square check above, that target is square too, so returning it keeps
        // the aspect ratio.
        if (source.getWidth() <= target.getWidth() && source.getHeight() <= target.getHeight()) {
            return source;
        } else {
            return target;
        }
    }

    /**
     * Decodes twice. The first pass only fills outWidth and outHeight for calculateInSampleSize;
     * the second decodes the pixels at that subsampling.
     */
    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // While this flag stays true, decodeFile returns no bitmap, so it must be cleared before
        // the real decode.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }
}
