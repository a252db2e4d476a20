/*
 * Robolectric tests for the camera plugin, reached over its method channel, and for its
 * CameraManager, driven through the testing App helper that launches the app, makes calls and
 * idles the looper. The first test points the camera.scene property at a generated picture. It
 * then walks capabilities, initialize, the detection stream, takePicture, detectImage, stop and
 * dispose, checking sizes and landmarks. Others check error codes for bad calls and a lost
 * lifecycle, and that replaced or early-disposed initializes release their texture or fail. They
 * also check that a photo in flight is finished before the camera is released.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;

import androidx.exifinterface.media.ExifInterface;

import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraOhosPluginTest {
    private static final String METHOD = "pelsator_camera_ohos/method";

    @After
    public void clearScene() {
        // System properties outlive a single test, so the scene is cleared after each one.
        System.clearProperty("camera.scene");
    }

    /** A 300x200 white picture with a dark square in its middle, as PNG or as JPEG turned by EXIF 6. */
    private static File scene(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint dark = new Paint();
        dark.setColor(Color.DKGRAY);
        // The 60x60 square spans 120..180 by 70..130, so its centre (150, 100) is the picture's
        // centre.
        new Canvas(picture).drawRect(120, 70, 180, 130, dark);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 applies to JPEG; PNG ignores it.
            picture.compress(format, 95, out);
        }
        return file;
    }

    @Test
    public void walksTheCameraCallsThroughTheApp() throws Exception {
        // Set before launch, ahead of any camera start.
        System.setProperty("camera.scene", scene("scene.png", Bitmap.CompressFormat.PNG).getPath());
        App app = App.launch();
        assertEquals(Map.of("supportsImageDetection", true, "supportsRealtimeDetection", true,
                "supportsTakePicture", true), app.call(METHOD, "getCapabilities", null).value);

        List<Object> events = new CopyOnWriteArrayList<>();
        // Events are collected on a copy-on-write list because sink callbacks may come from
        // another thread while the test thread reads the list.
        app.dart.listenFromDart("pelsator_camera_ohos/detection_stream", null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
                // An error adds its code, which also ends the wait below but then fails the cast
                // to a map.
                events.add(code);
            }

            public void endOfStream() {
            }
        });
        // The back lens at 640x480, whose sensor is turned by 90 degrees: a portrait preview.
        Map<?, ?> info = (Map<?, ?>) app.call(METHOD, "initialize", Map.of("direction", 1, "resolution", 0)).value;
        // textureId comes back as a Long, the preview sizes as Integers.
        assertTrue(info.get("textureId") instanceof Long);
        assertEquals(480, info.get("previewWidth"));
        assertEquals(640, info.get("previewHeight"));

        // Waits up to 10 s, with the looper running, for the first detection event.
        assertTrue(App.idleUntil(() -> !events.isEmpty(), 10_000));
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals(1, event.get("faceCount"));
        // The event's image has the preview's portrait size, 480x640.
        assertEquals(480, event.get("imageWidth"));
        assertEquals(640, event.get("imageHeight"));
        for (String angle : List.of("yaw", "pitch", "roll")) {
            // The face is seen straight on, so yaw, pitch and roll must be zero within 1e-6.
            assertEquals(angle, 0, (Double) event.get(angle), 1e-6);
        }
        List<?> faces = (List<?>) event.get("landmarks");
        assertEquals(1, faces.size());
        List<?> points = (List<?>) faces.get(0);
        assertEquals(5, points.size());
        for (Object point : points) {
            double x = (Double) ((Map<?, ?>) point).get("x");
            double y = (Double) ((Map<?, ?>) point).get("y");
            // Landmark coordinates are fractions of the image, between 0 and 1 inclusive.
            assertTrue(point.toString(), x >= 0 && x <= 1 && y >= 0 && y <= 1);
        }
        // The square sits in the middle of the scene, so the face's centre is the preview's.
        assertEquals(0.5, (Double) ((Map<?, ?>) points.get(0)).get("x"), 0.05);
        assertEquals(0.5, (Double) ((Map<?, ?>) points.get(0)).get("y"), 0.05);

        String path = (String) app.call(METHOD, "takePicture", null).value;
        // The photo goes into the app's cache directory.
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), new File(path).getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is decoded, enough for type and size.
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // Upright: the sensor's 640x480 frame turned by its EXIF orientation.
        assertEquals(480, bounds.outWidth);
        assertEquals(640, bounds.outHeight);

        // A 300x200 JPEG whose EXIF turns it by 90 degrees: detected upright, 200x300.
        File turned = scene("turned.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // Orientation 6 is EXIF's rotate-90 value, so the 300x200 picture counts as 200x300 once
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Map<?, ?> detected = (Map<?, ?>) app.call(METHOD, "detectImage", Map.of("path", turned.getPath())).value;
        assertEquals(1, detected.get("faceCount"));
        assertEquals(200, detected.get("imageWidth"));
        assertEquals(300, detected.get("imageHeight"));

        // Stopping unbinds the camera; dispose then drops the manager.
        assertEquals("success", app.call(METHOD, "stopDetectionStream", null).kind);
        App.Reply unbound = app.call(METHOD, "takePicture", null);
        assertEquals("CAPTURE_FAILED", unbound.code);
        assertEquals("Not bound to a valid Camera", unbound.message);
        assertEquals("success", app.call(METHOD, "dispose", null).kind);
        App.Reply disposed = app.call(METHOD, "takePicture", null);
        assertEquals("CAPTURE_FAILED", disposed.code);
        assertEquals("Camera manager is null", disposed.message);
    }

    @Test
    public void repliesErrorsForBadCalls() {
        App app = App.launch();
        // A missing path gives INVALID_ARGUMENT, a path to no file gives LOAD_FAILED, and an
        // unknown method gives notImplemented.
        assertEquals("INVALID_ARGUMENT", app.call(METHOD, "detectImage", Map.of()).code);
        assertEquals("LOAD_FAILED", app.call(METHOD, "detectImage", Map.of("path", "/no/such.png")).code);
        assertEquals("notImplemented", app.call(METHOD, "zoom", null).kind);
        // Between a detach and the next attach there is no activity to give the camera a lifecycle.
        app.activity.getFlutterEngine().getPlugins().detachFromActivity();
        assertEquals("NO_LIFECYCLE", app.call(METHOD, "initialize", Map.of()).code);
    }

    @Test
    public void secondInitializeAndEarlyDisposeReleaseTheCamera() throws Exception {
        App app = App.launch();
        CameraOhosPlugin plugin = app.plugin(CameraOhosPlugin.class);
        // Replaced before its camera was bound: the first initialize fails and its texture is released.
        App.Reply first = new App.Reply();
        // Sent without waiting, so the second initialize below arrives before the first has bound
        // a camera.
        app.dart.invokeFromDart(METHOD, "initialize", Map.of("resolution", 0), first);
        // The entry created by the first initialize, read before the second replaces it.
        TextureRegistry.SurfaceTextureEntry firstEntry = plugin.textureEntry;
        Map<?, ?> second = (Map<?, ?>) app.call(METHOD, "initialize", Map.of("resolution", 0)).value;
        assertEquals("CAMERA_BIND_FAILED", first.code);
        assertNotEquals(firstEntry.id(), second.get("textureId"));
        // The replaced entry's released field must be true.
        assertEquals(true, App.field(firstEntry, "released"));
        // Disposed before its camera was bound: the initialize fails instead of binding a released camera.
        App.Reply third = new App.Reply();
        app.dart.invokeFromDart(METHOD, "initialize", Map.of("resolution", 0), third);
        assertEquals("success", app.call(METHOD, "dispose", null).kind);
        // Dispose answers first; the pending initialize then fails rather than binding.
        assertTrue(App.idleUntil(() -> third.kind != null, 5000));
        assertEquals("CAMERA_BIND_FAILED", third.code);
        // Disposed while a photo is taken: the photo is finished and answered.
        assertEquals("success", app.call(METHOD, "initialize", Map.of("resolution", 0)).kind);
        // The capture stays pending until the latch is counted down, so the dispose below lands
        // while the photo is in flight.
        CountDownLatch device = App.holdCameraDevice();
        App.Reply photo = new App.Reply();
        app.dart.invokeFromDart(METHOD, "takePicture", null, photo);
        assertEquals("success", app.call(METHOD, "dispose", null).kind);
        device.countDown();
        assertTrue(App.idleUntil(() -> photo.kind != null, 5000));
        assertEquals(photo.toString(), "success", photo.kind);
    }

    private static void start(CameraManager manager, List<Object> seen) {
        // Back lens at resolution level 0 on a throwaway SurfaceTexture; results, the ready signal
        // and error messages all land in seen in arrival order.
        manager.start(1, 0, new SurfaceTexture(0), "face_landmarker.task", result -> {
            seen.add(result);
            return Unit.INSTANCE;
        }, (width, height) -> {
            seen.add("ready");
            return Unit.INSTANCE;
        }, message -> {
            seen.add("error " + message);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void managerStartsAgainStopsAfterTheCaptureAndReportsBindFailure() throws Exception {
        App app = App.launch();
        // The activity serves as both context and lifecycle owner.
        CameraManager manager = new CameraManager(app.activity, app.activity);
        List<Object> seen = new CopyOnWriteArrayList<>();
        start(manager, seen);
        assertTrue(App.idleUntil(() -> seen.contains("ready"), 5000));
        manager.release();
        // release shuts the manager's executor down; after it terminates, start on the same
        // manager must work again and deliver a detection map.
        assertTrue(((ExecutorService) App.field(manager, "executor")).awaitTermination(5, TimeUnit.SECONDS));
        List<Object> again = new CopyOnWriteArrayList<>();
        start(manager, again);
        assertTrue(App.idleUntil(() -> again.stream().anyMatch(e -> e instanceof Map), 10_000));

        // Stopped while a photo is taken: the photo is finished, then the camera released.
        CountDownLatch device = App.holdCameraDevice();
        List<String> photo = new CopyOnWriteArrayList<>();
        manager.takePicture(path -> {
            photo.add(path);
            return Unit.INSTANCE;
        }, message -> {
            photo.add("error " + message);
            return Unit.INSTANCE;
        });
        // Stopping with a capture pending is deferred: the photo still arrives as a .jpg path, and
        // only then does the camera field become null.
        manager.stopOrDefer();
        device.countDown();
        assertTrue(App.idleUntil(() -> !photo.isEmpty(), 5000));
        assertTrue(photo.get(0), photo.get(0).endsWith(".jpg"));
        assertTrue(App.idleUntil(() -> App.field(manager, "camera") == null, 5000));

        // A destroyed activity's lifecycle cannot take the camera: the caller is told.
        app.controller.pause().stop().destroy();
        List<Object> failed = new CopyOnWriteArrayList<>();
        start(new CameraManager(app.activity, app.activity), failed);
        assertTrue(App.idleUntil(() -> !failed.isEmpty(), 5000));
        assertEquals(List.of("error Trying to create use case mediator with destroyed lifecycle."), failed);
    }
}
