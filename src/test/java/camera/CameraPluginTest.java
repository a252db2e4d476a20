/*
 * Drives the camera plugin inside a launched test app through its method channel and detection
 * event channel, as the Dart side would. It checks replies, stream events, written photos and what
 * dispose releases. A scene is set by writing a picture and putting its path in the camera.scene
 * property before initialize. Replies and frames arrive later, so results are polled with
 * App.idleUntil. tearDown clears the property and destroys the activity, so each test has to
 * launch first.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.SurfaceRequest;
import androidx.exifinterface.media.ExifInterface;

import app.camera.FaceLandmarkerHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    static final String CH = "pelsator_camera/method";
    static final String STREAM = "pelsator_camera/detection_stream";
    /**
     * Set by launch and used by tearDown to destroy the activity.
     */
    App app;

    @After
    public void tearDown() {
        System.clearProperty("camera.scene");
        app.controller.pause().stop().destroy();
    }

    /** The Dart side's end of the detection stream: the events it got. */
    static final class Sink implements EventChannel.EventSink {
        /**
         * Copy-on-write, so tests can iterate and poll the list while events are still being
         * added.
         */
        final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public void success(Object event) {
            events.add((Map<String, Object>) event);
        }

        public void error(String code, String message, Object details) {
            // Any error sent down the stream fails the test with its code.
            fail(code);
        }

        public void endOfStream() {
        }
    }

    /** A white picture with a black box, written as PNG, or as JPEG with an EXIF orientation. */
    static String picture(File dir, int w, int h, Rect box, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        new Canvas(b).drawRect(box, new Paint());
        // Orientation 0 writes a PNG; any other value writes a JPEG at quality 100 and then sets
        // the EXIF orientation tag on the file.
        File f = File.createTempFile("pic", orientation == 0 ? ".png" : ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(orientation == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
            exif.saveAttributes();
        }
        return f.getPath();
    }

    CameraPlugin launch() throws Exception {
        app = App.launch();
        return app.plugin(CameraPlugin.class);
    }

    Map<?, ?> ok(String method, Object args) {
        App.Reply reply = app.call(CH, method, args);
        // The whole reply is shown when the kind is not success.
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void getCapabilities() throws Exception {
        launch();
        assertEquals(Map.of("supportsImageDetection", true, "supportsRealtimeDetection", true, "supportsTakePicture", true),
                ok("getCapabilities", null));
    }

    @Test
    public void initializeAnswersTextureAndPreviewInfo() throws Exception {
        launch();
        // Sorted by key, so the text comparison does not depend on map order. The 1280x720 buffer
        // turned by 90 degrees gives the 720x1280 portrait preview, with the crop covering the
        // whole buffer.
        assertEquals("{cropBottom=720, cropLeft=0, cropRight=1280, cropTop=0, previewHeight=1280, previewWidth=720, "
                + "rotationDegrees=90, sensorRotationDegrees=90, surfaceHeight=720, surfaceWidth=1280, "
                + "targetRotation=0, textureId=0}", new TreeMap<>(ok("initialize", Map.of("direction", 1))).toString());
    }

    @Test
    public void transformedTextureFeedsTheRenderer() throws Exception {
        CameraPlugin plugin = launch();
        // With the transformed texture, the preview's surface request gets the renderer's input
        // surface, and the renderer learns the 1280x720 size once frames arrive.
        assertEquals(720, ok("initialize", Map.of("direction", 1, "useTransformedTexture", true)).get("previewWidth"));
        PreviewTextureRenderer renderer = (PreviewTextureRenderer) App.field(plugin.cameraManager, "previewRenderer");
        SurfaceRequest request = (SurfaceRequest) App.field(App.field(plugin.cameraManager, "preview"), "request");
        assertNotNull(renderer.getInputSurface());
        assertSame(renderer.getInputSurface(), App.field(request, "surface"));
        assertTrue(App.idleUntil(() -> renderer.inputWidth == 1280 && renderer.inputHeight == 720, 5000));
    }

    @Test
    public void detectionStreamStartsAndStops() throws Exception {
        launch();
        // In the 90x160 scene the box spans x 30..60 and y 65..95, centred at (45, 80), the middle
        // of the picture, so the first landmark is expected near (0.5, 0.5).
        System.setProperty("camera.scene", picture(app.activity.getCacheDir(), 90, 160, new Rect(30, 65, 60, 95), 0));
        ok("initialize", Map.of("direction", 1));
        Sink sink = new Sink();
        app.dart.listenFromDart(STREAM, null, sink);
        assertTrue(App.idleUntil(() -> !sink.events.isEmpty(), 10_000));
        Map<String, Object> event = sink.events.get(0);
        assertEquals(1, event.get("faceCount"));
        assertTrue(event.get("timestampMs") instanceof Long);
        assertEquals(720, event.get("imageWidth"));
        assertEquals(1280, event.get("imageHeight"));
        List<?> landmarks = (List<?>) event.get("landmarks");
        assertEquals(5, landmarks.size());
        // Each landmark's coordinates are normalised to 0..1.
        for (Object point : landmarks) {
            for (Object v : ((Map<?, ?>) point).values()) {
                assertTrue(point.toString(), (Double) v >= 0 && (Double) v <= 1);
            }
        }
        assertEquals(0.5, (Double) ((Map<?, ?>) landmarks.get(0)).get("x"), 0.02);
        assertEquals(0.5, (Double) ((Map<?, ?>) landmarks.get(0)).get("y"), 0.02);
        for (String angle : List.of("yaw", "pitch", "roll")) {
            assertEquals(0, (Double) event.get(angle), 1e-9);
        }

        // After stop no more events come, startDetectionStream resumes them, and a cancel from
        // Dart stops them as well.
        app.call(CH, "stopDetectionStream", null);
        assertQuiet(sink);
        int count = sink.events.size();
        app.call(CH, "startDetectionStream", null);
        assertTrue(App.idleUntil(() -> sink.events.size() > count, 10_000));
        app.dart.cancelFromDart(STREAM, null);
        assertQuiet(sink);
    }

    /** After a settling time in which a frame under way may still arrive, no event comes. */
    static void assertQuiet(Sink sink) {
        // A condition that never holds makes idleUntil run for its whole timeout: 400 ms for a
        // frame still in flight, then 500 ms in which the count must not change.
        App.idleUntil(() -> false, 400);
        int count = sink.events.size();
        App.idleUntil(() -> false, 500);
        assertEquals(count, sink.events.size());
    }

    @Test
    public void takePictureWritesUprightMirroredJpeg() throws Exception {
        launch();
        System.setProperty("camera.scene", picture(app.activity.getCacheDir(), 90, 160, new Rect(10, 65, 40, 95), 0));
        ok("initialize", Map.of("direction", 0));
        App.Reply reply = app.call(CH, "takePicture", null);
        assertEquals(reply.toString(), "success", reply.kind);
        String path = (String) reply.value;
        // The photo goes to the app's cache directory as a .jpg file.
        assertTrue(path, path.startsWith(app.activity.getCacheDir().getPath()) && path.endsWith(".jpg"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(new Size(720, 1280), new Size(photo.getWidth(), photo.getHeight()));
        // The box lay left of centre in the scene; the front lens's picture shows it on the right.
        assertTrue(Color.red(photo.getPixel(200, 640)) > 200);
        assertTrue(Color.red(photo.getPixel(520, 640)) < 50);
    }

    @Test
    public void detectImageTurnsByExif() throws Exception {
        launch();
        // EXIF orientation 6 means a 90 degree clockwise turn, so the 160x90 file is read as
        // 90x160.
        String path = picture(app.activity.getCacheDir(), 160, 90, new Rect(16, 24, 48, 56), 6);
        Map<?, ?> result = ok("detectImage", Map.of("path", path));
        assertEquals(90, result.get("imageWidth"));
        assertEquals(160, result.get("imageHeight"));
        assertEquals(1, result.get("faceCount"));
        List<?> face = (List<?>) ((List<?>) result.get("landmarks")).get(0);
        assertEquals(5, face.size());
        // Turned clockwise, the box spans x 34..66 of 90 and y 16..48 of 160.
        assertEquals(50 / 90f, (Float) ((Map<?, ?>) face.get(0)).get("x"), 0.01);
        assertEquals(0.2f, (Float) ((Map<?, ?>) face.get(0)).get("y"), 0.01);
        assertEquals(0.0, result.get("yaw"));
    }

    @Test
    public void rotationAndViewport() throws Exception {
        launch();
        ok("initialize", Map.of("direction", 1));
        shadowOf(app.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The reply follows the display's rotation 90 (targetRotation 1, previewWidth 1280,
        // rotationDegrees 0), not the rotation argument of 0.
        Map<?, ?> info = ok("updateTargetRotation", Map.of("rotation", 0));
        assertEquals(List.of(0L, 1280, 720, 0, 1), List.of(info.get("textureId"), info.get("previewWidth"),
                info.get("previewHeight"), info.get("rotationDegrees"), info.get("targetRotation")));
        assertEquals(1, app.call(CH, "getDisplayRotation", null).value);
        assertEquals("success", app.call(CH, "setPreviewViewport", Map.of("width", 720, "height", 720)).kind);
    }

    @Test
    public void disposeRepliesAfterReleasing() throws Exception {
        CameraPlugin plugin = launch();
        ok("initialize", Map.of("direction", 1));
        TextureRegistry.SurfaceTextureEntry entry = plugin.textureEntry;
        CameraManager manager = plugin.cameraManager;
        Object preview = App.field(manager, "preview");
        // dispose answers success with null only after releasing. The references kept beforehand
        // show the texture released, the preview's request cleared and the landmarker dropped.
        assertNull(ok("dispose", null));
        assertNull(plugin.cameraManager);
        assertNull(plugin.textureEntry);
        assertEquals(true, App.field(entry, "released"));
        assertNull(App.field(preview, "request"));
        assertNull(App.field(manager, "faceLandmarker"));
    }

    @Test
    public void previewViewBindsAndShutsDown() throws Exception {
        launch();
        PlatformViewRegistry views = app.activity.getFlutterEngine().getPlatformViewRegistry();
        CameraPreviewView view = (CameraPreviewView) views.createView(app.activity, "pelsator_camera/preview_view", 1, Map.of("direction", 1));
        assertTrue(App.idleUntil(() -> view.controller.preview != null, 5000));
        Object preview = view.controller.preview;
        assertTrue(App.idleUntil(() -> App.field(preview, "request") != null, 5000));
        SurfaceRequest request = (SurfaceRequest) App.field(preview, "request");
        // The back lens's preview request asks for the 1280x720 buffer size.
        assertEquals(new Size(1280, 720), request.getResolution());
        assertNotNull(App.field(request, "surface"));
        // Back lens: the sensor turns 0 degrees at display rotation 90.
        assertEquals(0, request.getCamera().getCameraInfo().getSensorRotationDegrees(Surface.ROTATION_90));
        // Disposing the view unbinds its preview, which clears the request.
        views.disposeView(1);
        assertNull(App.field(preview, "request"));
    }

    @Test
    public void errorReplies() throws Exception {
        launch();
        // Before any initialize, takePicture and updateTargetRotation fail, each with its own
        // code.
        assertEquals("CAPTURE_FAILED", app.call(CH, "takePicture", null).code);
        assertEquals("NO_TEXTURE", app.call(CH, "updateTargetRotation", Map.of("rotation", 0)).code);
        // A missing path is an argument error, an unreadable file is a load error, and an unknown
        // method is not implemented.
        assertEquals("INVALID_ARGUMENT", app.call(CH, "detectImage", Map.of()).code);
        assertEquals("LOAD_FAILED", app.call(CH, "detectImage", Map.of("path", "/nonexistent.jpg")).code);
        assertEquals("notImplemented", app.call(CH, "zoom", null).kind);
        App.Reply pending = new App.Reply();
        // initialize is sent without waiting; while it is pending, updateTargetRotation fails with
        // NO_PREVIEW_INFO rather than NO_TEXTURE.
        app.dart.invokeFromDart(CH, "initialize", Map.of("direction", 1), pending);
        assertEquals("NO_PREVIEW_INFO", app.call(CH, "updateTargetRotation", Map.of("rotation", 0)).code);
        // The pending initialize must still get a reply.
        assertTrue(App.idleUntil(() -> pending.kind != null, 5000));

        FlutterEngine engine = new FlutterEngine(app.activity);
        engine.getPlugins().add(new CameraPlugin());
        // This engine has no activity attached, and initialize answers NO_LIFECYCLE.
        assertEquals("NO_LIFECYCLE", App.call(engine.getDartExecutor(), CH, "initialize", Map.of()).code);
    }

    @Test
    public void disposeReportsFirstErrorAndStillClosesAll() throws Exception {
        launch();
        // A second plugin is attached by hand, with a texture registry whose entry has id 7 and
        // throws on release, to see dispose carry on past that error.
        CameraPlugin plugin = new CameraPlugin();
        DartExecutor dart = new DartExecutor();
        TextureRegistry textures = () -> new TextureRegistry.SurfaceTextureEntry() {
            final SurfaceTexture texture = new SurfaceTexture(0);

            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            public long id() {
                return 7;
            }

            public void release() {
                throw new IllegalStateException("texture");
            }
        };
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app.activity.getApplicationContext(), dart,
                textures, new PlatformViewRegistry(), null));
        plugin.onAttachedToActivity(() -> app.activity);
        assertEquals("success", App.call(dart, CH, "initialize", Map.of("direction", 1)).kind);
        String path = picture(app.activity.getCacheDir(), 40, 40, new Rect(10, 10, 20, 20), 0);
        assertEquals("success", App.call(dart, CH, "detectImage", Map.of("path", path)).kind);
        // detectImage has created the still-image detector; it is kept to check afterwards that
        // its landmarker is cleared.
        FaceLandmarkerHelper detector = plugin.faceDetector;

        App.Reply reply = App.call(dart, CH, "dispose", null);
        // The texture's error is reported, yet the manager, the detector and its image landmarker
        // are all cleared.
        assertEquals("CAMERA_DISPOSE_FAILED texture", reply.code + " " + reply.message);
        assertNull(plugin.cameraManager);
        assertNull(plugin.faceDetector);
        assertNull(detector.imageLandmarker);

        // A camera release error comes before the texture's.
        plugin.textureEntry = textures.createSurfaceTexture();
        reply = new App.Reply();
        // finishDispose is called directly with a camera error and a texture that also throws; the
        // reply carries the camera's message.
        CameraPlugin.finishDispose(plugin, null, new IllegalStateException("camera"), plugin.textureEntry, reply);
        assertEquals("camera", reply.message);
    }

    @Test
    public void disposeDuringCaptureWaitsForThePhoto() throws Exception {
        launch();
        ok("initialize", Map.of("direction", 1));
        // holdCameraDevice blocks the camera device until the latch is counted down, so dispose is
        // sent while the photo is still under way; both then succeed, the photo included.
        CountDownLatch device = App.holdCameraDevice();
        App.Reply photo = new App.Reply();
        app.dart.invokeFromDart(CH, "takePicture", null, photo);
        App.Reply disposed = new App.Reply();
        app.dart.invokeFromDart(CH, "dispose", null, disposed);
        device.countDown();
        assertTrue(App.idleUntil(() -> photo.kind != null && disposed.kind != null, 10_000));
        assertEquals(photo.toString(), "success", photo.kind);
        assertEquals("success", disposed.kind);
    }

    @Test
    public void secondInitializeReleasesTheFirstCamera() throws Exception {
        CameraPlugin plugin = launch();
        // Replaced before its camera was bound: the first initialize fails and its texture is released.
        App.Reply first = new App.Reply();
        // Not awaited: the second initialize arrives before the first has bound a camera.
        app.dart.invokeFromDart(CH, "initialize", Map.of("direction", 1), first);
        TextureRegistry.SurfaceTextureEntry firstEntry = plugin.textureEntry;
        Map<?, ?> second = ok("initialize", Map.of("direction", 1));
        assertEquals("CAMERA_BIND_FAILED", first.code);
        assertNotEquals(firstEntry.id(), second.get("textureId"));
        // The first texture is released later, so this polls for its released flag.
        assertTrue(App.idleUntil(() -> Boolean.TRUE.equals(App.field(firstEntry, "released")), 5000));
    }

    static void open(CameraManager manager, List<Object> seen) {
        // Each callback records what it gets in seen, with errors prefixed by "error "; Kotlin
        // function types must return Unit.
        manager.open(1, 1, false, new SurfaceTexture(0), "face_landmarker.task", result -> {
            seen.add(result);
            return Unit.INSTANCE;
        }, info -> {
            seen.add(info);
            return Unit.INSTANCE;
        }, message -> {
            seen.add("error " + message);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void managerOpensAgainAfterReleaseAndReportsBindFailure() throws Exception {
        launch();
        CameraManager manager = new CameraManager(app.activity, app.activity);
        List<Object> seen = new CopyOnWriteArrayList<>();
        open(manager, seen);
        // Waits for the first callback of any kind.
        assertTrue(App.idleUntil(() -> !seen.isEmpty(), 5000));
        CountDownLatch released = new CountDownLatch(1);
        manager.releaseWithCallback(error -> {
            released.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(App.idleUntil(() -> released.getCount() == 0, 5000));
        // Opened again: frames are analysed, and a second release unbinds the camera again.
        List<Object> again = new CopyOnWriteArrayList<>();
        open(manager, again);
        assertTrue(App.idleUntil(() -> !again.isEmpty(), 5000));
        manager.startDetection();
        // After startDetection, a Map turns up among the entries as an analysed frame.
        assertTrue(App.idleUntil(() -> again.stream().anyMatch(e -> e instanceof Map), 10_000));
        CountDownLatch releasedAgain = new CountDownLatch(1);
        manager.releaseWithCallback(error -> {
            releasedAgain.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(App.idleUntil(() -> releasedAgain.getCount() == 0, 5000));
        // Release clears the manager's camera field.
        assertNull(App.field(manager, "camera"));

        // A destroyed activity's lifecycle cannot take the camera: the caller is told.
        App gone = App.launch();
        gone.controller.pause().stop().destroy();
        List<Object> failed = new CopyOnWriteArrayList<>();
        open(new CameraManager(gone.activity, gone.activity), failed);
        assertTrue(App.idleUntil(() -> !failed.isEmpty(), 5000));
        // The error callback receives the lifecycle failure's message unchanged.
        assertEquals(List.of("error Trying to create use case mediator with destroyed lifecycle."), failed);
    }
}
