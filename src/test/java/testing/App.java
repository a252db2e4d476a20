package testing;

import android.content.Intent;
import android.os.Looper;

import com.ixsania.pelsator.MainActivity;

import host.EglConstants;
import host.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the host stand-ins, a launched app, and the Dart side's end of its channels. */
public final class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Registers what Robolectric lacks: EGL14's constants and the media store provider. */
    public static void installHost() {
        EglConstants.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public static App launch(Intent intent) {
        installHost();
        return new App(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    public static App launch() {
        return launch(new Intent());
    }

    /** The app's registered plugin of that class. */
    public <T> T plugin(Class<T> type) {
        return type.cast(((Map<?, ?>) field(activity.getFlutterEngine().getPlugins(), "plugins")).get(type));
    }

    /** A field's value, private ones included. */
    public static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the camera device's thread (frames, captures) until the latch is counted down. */
    public static CountDownLatch holdCameraDevice() throws Exception {
        Field f = androidx.camera.core.Camera.class.getDeclaredField("SCHEDULER");
        f.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) f.get(null)).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Sends a method call from the Dart side and runs the main looper until it is answered. */
    public Reply call(String channel, String method, Object arguments) {
        return call(dart, channel, method, arguments);
    }

    public static Reply call(DartExecutor dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.invokeFromDart(channel, method, arguments, reply);
        idleUntil(() -> reply.kind != null, 20_000);
        if (reply.kind == null) {
            throw new AssertionError(channel + " " + method + " was not answered");
        }
        return reply;
    }

    /** Runs the main looper until the condition holds or the time is up; answers the condition. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A method call's reply: kind is "success", "error" or "notImplemented". */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return "success".equals(kind) ? "success " + value : "error".equals(kind) ? "error " + code + " " + message : String.valueOf(kind);
        }
    }
}
