package net.lorvorix.image_collection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import camerastub.ShadowProcessCameraProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the host around MainActivity under Robolectric: the Dart side, which sends channel calls
 * and hears what comes back, and Android, which runs each screen that MainActivity starts and
 * hands its result back. Used by the start example and the tests.
 */
class AppHost {

    static final String CAMERA = "net.lorvorix.image_collection/camera";
    static final String DEVICE_INFO = "plugins.flutter.io/device_info";

    final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /** The calls that the Dart side received on the camera channel, as "method arguments". */
    final List<String> received = new ArrayList<>();
    private final BinaryMessenger dart = main.get().getFlutterEngine().getDartExecutor().getDartMessenger();
    private ShadowActivity.IntentForResult started;

    AppHost() {
        // A new phone: shared storage, where ImageUtils looks for the app's media folder, and a
        // camera with nothing bound (the stand-in's state is static, and Robolectric does not reset it).
        ShadowEnvironment.addExternalDir("external");
        ShadowProcessCameraProvider.reset();
        new MethodChannel(dart, CAMERA).setMethodCallHandler((call, result) -> received.add(call.method + " " + call.arguments));
    }

    /** Sends a call as the Dart side; returns the answer, "notImplemented", "error CODE" or null when none came. */
    Object call(String channel, String method, Object arguments) {
        Object[] answer = new Object[1];
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /** The next screen that MainActivity started, for result 101, run from its intent up to resumed. */
    <T extends Activity> T runStartedScreen(Class<T> type) {
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        if (started == null || started.requestCode != 101 || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("MainActivity did not start " + type.getSimpleName() + " for result 101");
        }
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return screen;
    }

    /** Hands the finished screen's result back to MainActivity, as Android does. */
    void returnResult(Activity screen) {
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Taps Capture, then Save, on a screen, and hands its result back; returns what the Dart side received last. */
    String captureAndSave(Activity screen, int captureButton) {
        screen.findViewById(captureButton).performClick();
        idle();
        screen.findViewById(captureButton).performClick();
        returnResult(screen);
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Waits (at most 5 s) until ImageUtils' background deletes have run: their pool threads then end. */
    static void awaitDeletes() throws InterruptedException {
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("pool-") && t.getState() == Thread.State.RUNNABLE); i++) {
            Thread.sleep(50);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
