/*
 * Runs the older PelsatorCameraPlugin on an engine of its own and talks to it over
 * pelsator_camera/method and its detection stream, as Dart would. The first test walks through
 * initialize, stopping and restarting the stream, takePicture and dispose. The second sends calls
 * with invokeFromDart and leaves them pending while later calls run. That is how it races
 * initialize against a second initialize, against dispose, and dispose against an unfinished
 * photo.
 */
package pelsator.camera;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PelsatorCameraPluginTest {
    private static final String METHOD = "pelsator_camera/method";

    FlutterEngine engine;
    PelsatorCameraPlugin plugin;
    DartExecutor dart;

    /**
     * The app registers the fuller camera.CameraPlugin on this channel, so the older plugin gets an
     * engine of its own, attached to the launched activity.
     */
    @Before
    public void attach() {
        App app = App.launch();
        engine = new FlutterEngine(app.activity);
        // The engine is attached to the activity before the plugin is added, so the plugin joins
        // an engine that already has an activity.
        engine.getPlugins().attachToActivity(app.activity);
        plugin = new PelsatorCameraPlugin();
        engine.getPlugins().add(plugin);
        dart = engine.getDartExecutor();
    }

    @After
    public void destroy() {
        // Each test builds its own engine, and it is destroyed afterwards.
        engine.destroy();
    }

    @Test
    public void worksWhenAttachedToAnEngine() {

        // Copy-on-write, so the checks can stream over the list while events are still being
        // added.
        List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
        dart.listenFromDart("pelsator_camera/detection_stream", null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add((Map<?, ?>) event);
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        // initialize answers the preview texture's id as a Long and a 480x640 preview size.
        Map<?, ?> info = (Map<?, ?>) App.call(dart, METHOD, "initialize", Map.of("direction", 1, "resolution", 0)).value;
        assertTrue(info.get("textureId") instanceof Long);
        assertEquals(480, info.get("previewWidth"));
        assertEquals(640, info.get("previewHeight"));
        assertNotNull(plugin.cameraController);
        // The test waits up to 10 s for the first analysed frame. With no camera.scene set the
        // device shows grey, so faceCount is 0.
        assertTrue(App.idleUntil(() -> !events.isEmpty(), 10_000));
        assertEquals(0, events.get(0).get("faceCount"));

        // Stopped, no frame analysed after the stop is reported (one already in flight may be).
        App.call(dart, METHOD, "stopDetectionStream", null);
        long stopped = System.currentTimeMillis();
        // For 700 ms, no event may be stamped more than 100 ms after the stop. The margin is one
        // frame interval, which leaves room for a frame already in flight.
        assertFalse(App.idleUntil(() -> events.stream().anyMatch(e -> (Long) e.get("timestampMs") > stopped + 100), 700));
        App.call(dart, METHOD, "startDetectionStream", null);
        long started = System.currentTimeMillis();
        assertTrue(App.idleUntil(() -> events.stream().anyMatch(e -> (Long) e.get("timestampMs") > started), 10_000));

        String path = (String) App.call(dart, METHOD, "takePicture", null).value;
        // The path is the message, so a failure shows which file was missing or empty.
        assertTrue(path, path.endsWith(".jpg") && new File(path).length() > 0);

        assertEquals("success", App.call(dart, METHOD, "dispose", null).kind);
        // After dispose, takePicture errors with CAPTURE_FAILED and this exact message.
        App.Reply disposed = App.call(dart, METHOD, "takePicture", null);
        assertEquals("CAPTURE_FAILED", disposed.code);
        assertEquals("Camera manager is null", disposed.message);
    }

    @Test
    public void secondInitializeAndEarlyDisposeReleaseTheCamera() throws Exception {
        // Replaced before its camera was bound: the first initialize fails and its texture is released.
        App.Reply first = new App.Reply();
        dart.invokeFromDart(METHOD, "initialize", Map.of("resolution", 0), first);
        // It is read at once, before the looper runs, so it is the entry the still-pending first
        // initialize created.
        TextureRegistry.SurfaceTextureEntry firstEntry = plugin.textureEntry;
        Map<?, ?> second = (Map<?, ?>) App.call(dart, METHOD, "initialize", Map.of("resolution", 0)).value;
        assertEquals("CAMERA_BIND_FAILED", first.code);
        assertNotEquals(firstEntry.id(), second.get("textureId"));
        // The first entry's private released field shows it was freed, while the second call got a
        // different texture.
        assertEquals(true, App.field(firstEntry, "released"));
        // Disposed before its camera was bound: the initialize fails instead of binding a released camera.
        App.Reply third = new App.Reply();
        // This call is left pending, and dispose arrives before its bind.
        dart.invokeFromDart(METHOD, "initialize", Map.of("resolution", 0), third);
        assertEquals("success", App.call(dart, METHOD, "dispose", null).kind);
        assertTrue(App.idleUntil(() -> third.kind != null, 5000));
        assertEquals("CAMERA_BIND_FAILED", third.code);
        // Disposed while a photo is taken: the photo is finished and answered.
        assertEquals("success", App.call(dart, METHOD, "initialize", Map.of("resolution", 0)).kind);
        // This blocks the device's single scheduler thread, so the photo cannot finish until the
        // latch is counted down.
        CountDownLatch device = App.holdCameraDevice();
        App.Reply photo = new App.Reply();
        dart.invokeFromDart(METHOD, "takePicture", null, photo);
        assertEquals("success", App.call(dart, METHOD, "dispose", null).kind);
        // After the hold is released, the disposed plugin must still finish the photo and answer
        // success.
        device.countDown();
        assertTrue(App.idleUntil(() -> photo.kind != null, 5000));
        assertEquals(photo.toString(), "success", photo.kind);
    }
}
