// Stand-in for the camera device (there is none on these machines): a Robolectric shadow of CameraX's
// ProcessCameraProvider that hands out a provider at once and accepts every bind, keeping the lens
// facing and the viewport of what is bound.
package camerastub;

import android.content.Context;
import android.util.Rational;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {

    private static Integer lensFacing;
    private static Rational aspectRatio;

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl())));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        lensFacing = selector.getLensFacing();
        aspectRatio = group.getViewPort().getAspectRatio();
        return null;
    }

    @Implementation
    protected void unbindAll() {
        reset();
    }

    /** The lens facing of the camera now bound, or null when none is. */
    public static Integer getLensFacing() {
        return lensFacing;
    }

    /** The bound viewport's aspect ratio (both screens bind one). */
    static Rational getAspectRatio() {
        return aspectRatio;
    }

    public static void reset() {
        lensFacing = null;
        aspectRatio = null;
    }
}
