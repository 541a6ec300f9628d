// Stand-in for the camera device: a Robolectric shadow of CameraX's ImageCapture.takePicture that
// writes a real JPEG of what the lens sees to the requested file and reports it through the
// executor. The lens sees the JPEG named by the camera.image system property, else a plain picture
// in the bound viewport's proportions: its left half navy, its right half orange.
package camerastub;

import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageCapture.class)
public class ShadowImageCapture {

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                               ImageCapture.OnImageSavedCallback callback) {
        File file = options.getFile();
        try {
            String seen = System.getProperty("camera.image");
            if (seen != null) {
                Files.copy(Paths.get(seen), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!ImageIO.write(plainPicture(), "jpg", file)) {
                throw new IOException("no JPEG writer");
            }
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
    }

    private static BufferedImage plainPicture() {
        int width = 2000;
        int height = Math.round(width / ShadowProcessCameraProvider.getAspectRatio().floatValue());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1A237E));
        g.fillRect(0, 0, width / 2, height);
        g.setColor(new Color(0xFF9800));
        g.fillRect(width / 2, 0, width - width / 2, height);
        g.dispose();
        return image;
    }
}
