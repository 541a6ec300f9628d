/*
 * Answers the getAndroidDeviceInfo channel call with one map of Build fields, a nested "version"
 * map, an emulator guess, the Android ID and the names of the system features; any other method
 * name is answered notImplemented. The resolver and package manager come in through the
 * constructor and are queried afresh on every call, so settings or features changed between calls
 * show up in the next answer. The private helpers only read static Build fields or the package
 * manager and keep no state.
 */
package io.flutter.plugins.deviceinfo;

import android.content.ContentResolver;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers getAndroidDeviceInfo with the device's build facts, its Android ID and its system
 * features; any other method is not implemented.
 */
class DeviceInfoHandler implements MethodChannel.MethodCallHandler {

    /**
     * Used only to read Settings.Secure.ANDROID_ID, once per call.
     */
    private final ContentResolver contentResolver;
    /**
     * Queried for the system features on each call, not once at construction.
     */
    private final PackageManager packageManager;

    DeviceInfoHandler(ContentResolver contentResolver, PackageManager packageManager) {
        this.contentResolver = contentResolver;
        this.packageManager = packageManager;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The name is checked before anything is read, so an unknown method costs nothing and the
        // result is answered exactly once, by notImplemented.
        if (!call.method.equals("getAndroidDeviceInfo")) {
            result.notImplemented();
            return;
        }
        Map<String, Object> build = new HashMap<>();
        build.put("board", Build.BOARD);
        build.put("bootloader", Build.BOOTLOADER);
        build.put("brand", Build.BRAND);
        build.put("device", Build.DEVICE);
        build.put("display", Build.DISPLAY);
        build.put("fingerprint", Build.FINGERPRINT);
        build.put("hardware", Build.HARDWARE);
        build.put("host", Build.HOST);
        build.put("id", Build.ID);
        build.put("manufacturer", Build.MANUFACTURER);
        build.put("model", Build.MODEL);
        build.put("product", Build.PRODUCT);
        build.put("tags", Build.TAGS);
        build.put("type", Build.TYPE);
        // Build gives String arrays; these go out as Lists, and DeviceInfoTest compares
        // supportedAbis with Arrays.asList of the same array.
        build.put("supported32BitAbis", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
        build.put("supported64BitAbis", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
        build.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
        // A device that matches none of the emulator checks counts as physical.
        build.put("isPhysicalDevice", !isEmulator());
        // Settings.Secure.getString gives null when the key is not set, so androidId can be null.
        build.put("androidId", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
        build.put("systemFeatures", systemFeatures());

        // Version facts sit in their own map under "version", not among the build fields.
        Map<String, Object> version = new HashMap<>();
        version.put("baseOS", Build.VERSION.BASE_OS);
        version.put("codename", Build.VERSION.CODENAME);
        version.put("incremental", Build.VERSION.INCREMENTAL);
        version.put("previewSdkInt", Build.VERSION.PREVIEW_SDK_INT);
        version.put("release", Build.VERSION.RELEASE);
        version.put("sdkInt", Build.VERSION.SDK_INT);
        version.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        build.put("version", version);

        result.success(build);
    }

    /** The emulator's builds name its virtual hardware (goldfish, ranchu) or a generic or SDK product. */
    private static boolean isEmulator() {
        // Hardware must match exactly, fingerprint only at its start, product anywhere. For
        // example, a product of "sdk_gphone64" contains "sdk", so it counts as an emulator.
        return Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk");
    }

    /**
     * The names of the available system features (the package manager gives null when there are
     * none); the entry that gives only an OpenGL ES version has no name.
     */
    private List<String> systemFeatures() {
        List<String> names = new ArrayList<>();
        FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
        // A null array becomes an empty one, so a device with no features gives an empty list
        // instead of an exception.
        for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
            // Only named entries are added, so the list never holds null.
            if (feature.name != null) {
                names.add(feature.name);
            }
        }
        return names;
    }
}
