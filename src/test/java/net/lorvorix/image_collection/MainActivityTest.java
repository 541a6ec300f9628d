/*
 * Checks how MainActivity turns camera channel calls into extras on the screens it starts, and
 * that its engine also answers on the device info channel. Selfie JSON must fill its extras in
 * order and stop at the first missing key, and a text that is not JSON gives no extras at all.
 */
package net.lorvorix.image_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startConfiguresTheEngine() {
        AppHost host = new AppHost();
        host.call(AppHost.CAMERA, "startNidCam", "nid_front");
        // The bare argument becomes the image_type extra.
        assertEquals("nid_front", host.runStartedScreen(NidCameraActivity.class).getIntent().getStringExtra("image_type"));
        assertNotNull(((Map<?, ?>) host.call(AppHost.DEVICE_INFO, "getAndroidDeviceInfo", null)).get("model"));
    }

    @Test
    public void selfieJsonSetsTheExtrasBeforeAMissingKey() {
        AppHost host = new AppHost();
        // With nid missing, image_type and name are still set.
        host.call(AppHost.CAMERA, "startSelfieCam", "{\"image_type\":\"selfie\",\"name\":\"Ann\"}");
        SelfieCameraActivity screen = host.runStartedScreen(SelfieCameraActivity.class);
        assertEquals("selfie", screen.getIntent().getStringExtra("image_type"));
        assertEquals("Ann", screen.getIntent().getStringExtra("name"));
        assertFalse(screen.getIntent().hasExtra("nid"));

        // With name missing, nid is left out as well, even though the JSON holds it.
        host.call(AppHost.CAMERA, "startSelfieCam", "{\"image_type\":\"selfie\",\"nid\":\"1234\"}");
        Intent intent = host.runStartedScreen(SelfieCameraActivity.class).getIntent();
        assertEquals("selfie", intent.getStringExtra("image_type"));
        assertFalse(intent.hasExtra("name") || intent.hasExtra("nid"));

        host.call(AppHost.CAMERA, "startSelfieCam", "not json");
        // Text that is not JSON gives an intent with no extras.
        assertNull(host.runStartedScreen(SelfieCameraActivity.class).getIntent().getExtras());
    }
}
