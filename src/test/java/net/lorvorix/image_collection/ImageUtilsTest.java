/*
 * Tests ImageUtils.decodeScaledBitmap on JPEGs written for each case. One test checks that output
 * sizes fit inside the target, keep their proportions and are never enlarged. The other checks
 * EXIF rotation and front-lens mirroring by where the red half ends up.
 */
package net.lorvorix.image_collection;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import androidx.camera.core.CameraSelector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private static final int BACK = CameraSelector.LENS_FACING_BACK;

    /** A JPEG whose left half is red and right half blue, with an EXIF orientation unless null. */
    private static String jpeg(int width, int height, String orientation) throws Exception {
        // Red on the left and blue on the right, so one pixel shows whether the image was turned
        // or flipped.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
            }
        }
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "jpg", file);
        // Writes the EXIF orientation tag: 6 is a quarter turn clockwise, 8 a quarter turn
        // anticlockwise and 3 a half turn.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file.getPath();
    }

    private static List<Integer> size(Bitmap bitmap) {
        return Arrays.asList(bitmap.getWidth(), bitmap.getHeight());
    }

    private static boolean red(Bitmap bitmap, int x, int y) {
        // True where red outweighs blue, that is, the original left half.
        return Color.red(bitmap.getPixel(x, y)) > Color.blue(bitmap.getPixel(x, y));
    }

    @Test
    public void fitsInsideTheTargetKeepingProportionsWithoutUpscaling() throws Exception {
        // Sampled by 2 to 2000x1500 first: sampled any further, it would stay under the target.
        assertEquals(Arrays.asList(1080, 810), size(ImageUtils.decodeScaledBitmap(jpeg(4000, 3000, null), 1080, 1080, BACK)));
        // 1500x2000 into 1080x1080 takes min(0.72, 0.54) = 0.54, giving 810x1080.
        assertEquals(Arrays.asList(810, 1080), size(ImageUtils.decodeScaledBitmap(jpeg(1500, 2000, null), 1080, 1080, BACK)));
        // min(1200/2000, 800/1300) = 0.6, so 2000x1300 becomes 1200x780.
        assertEquals(Arrays.asList(1200, 780), size(ImageUtils.decodeScaledBitmap(jpeg(2000, 1300, null), 1200, 800, BACK)));
        // Already inside the target, so 500x400 stays as it is.
        assertEquals(Arrays.asList(500, 400), size(ImageUtils.decodeScaledBitmap(jpeg(500, 400, null), 1200, 800, BACK)));
    }

    @Test
    public void rotatesByExifThenMirrorsForTheFrontLens() throws Exception {
        // A clockwise quarter turn swaps 400x200 to 200x400 and brings the red left half to the
        // top.
        Bitmap quarterTurn = ImageUtils.decodeScaledBitmap(jpeg(400, 200, "6"), 1080, 1080, BACK);
        assertEquals(Arrays.asList(200, 400), size(quarterTurn));
        assertEquals(true, red(quarterTurn, 100, 20));

        // The anticlockwise turn puts red at the bottom, so the top is blue.
        Bitmap quarterBack = ImageUtils.decodeScaledBitmap(jpeg(400, 200, "8"), 1080, 1080, BACK);
        assertEquals(false, red(quarterBack, 100, 20));

        // A half turn swaps the halves, so the left side is blue.
        Bitmap halfTurn = ImageUtils.decodeScaledBitmap(jpeg(400, 200, "3"), 1080, 1080, BACK);
        assertEquals(false, red(halfTurn, 20, 100));

        // The front lens flips the image sideways, keeps its size and puts blue on the left.
        Bitmap mirrored = ImageUtils.decodeScaledBitmap(jpeg(400, 200, null), 1080, 1080, CameraSelector.LENS_FACING_FRONT);
        assertEquals(Arrays.asList(400, 200), size(mirrored));
        assertEquals(false, red(mirrored, 20, 100));
    }
}
