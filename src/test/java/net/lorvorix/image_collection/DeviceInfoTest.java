/*
 * Checks the device_info channel as MainActivity's engine serves it. One test sets ANDROID_ID and
 * adds one system feature on Robolectric's application before the call, then compares fields of
 * the answered map with Build. The other checks that an unknown method, and any call made after
 * MainActivity is destroyed, come back notImplemented.
 */
package net.lorvorix.image_collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void dartGetsTheDeviceInfo() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the call, since the handler reads settings and features on each call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        FeatureInfo camera = new FeatureInfo();
        camera.name = "android.hardware.camera.front";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(camera);

        Map<?, ?> info = (Map<?, ?>) new AppHost().call(AppHost.DEVICE_INFO, "getAndroidDeviceInfo", null);
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(Build.FINGERPRINT, info.get("fingerprint"));
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), info.get("supportedAbis"));
        assertEquals(Build.VERSION.SDK_INT, ((Map<?, ?>) info.get("version")).get("sdkInt"));
        // Robolectric's Build values match none of the emulator checks.
        assertEquals(true, info.get("isPhysicalDevice"));
        assertEquals("a1b2c3", info.get("androidId"));
        // The list holds only the feature added above.
        assertEquals(Arrays.asList("android.hardware.camera.front"), info.get("systemFeatures"));
    }

    @Test
    public void otherMethodsAndADetachedEngineAreNotImplemented() {
        AppHost host = new AppHost();
        assertEquals("notImplemented", host.call(AppHost.DEVICE_INFO, "getIosDeviceInfo", null));

        // Once MainActivity is destroyed, even the known method is answered notImplemented.
        host.main.destroy();
        assertEquals("notImplemented", host.call(AppHost.DEVICE_INFO, "getAndroidDeviceInfo", null));
    }
}
