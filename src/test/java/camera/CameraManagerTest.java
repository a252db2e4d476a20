/*
 * Pushes hand-made live-stream results into the face landmarker helper of an opened camera and
 * reads the event the Dart side receives. It checks how a landmark is mapped for lens direction,
 * display rotation and preview viewport, and how yaw, pitch and roll come out of the pose matrix.
 * open must run first, since it launches the app, initializes the camera and keeps the helper that
 * detect feeds. tearDown destroys that app's activity.
 */
package camera;

import android.view.Surface;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import app.camera.FaceLandmarkerHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Landmarks and pose angles of a result handed to the live stream's helper, as the Dart side gets them. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    App app;
    FaceLandmarkerHelper helper;
    final CameraPluginTest.Sink sink = new CameraPluginTest.Sink();

    @After
    public void tearDown() {
        app.controller.pause().stop().destroy();
    }

    /** Opens the lens at the display rotation and waits until a (grey, faceless) frame was analysed. */
    void open(int direction, int displayRotation) throws Exception {
        System.clearProperty("camera.scene");
        app = App.launch();
        // The rotation is set before initialize, so the camera is set up for it.
        shadowOf(app.activity.getWindowManager().getDefaultDisplay()).setRotation(displayRotation);
        assertEquals("success", app.call(CameraPluginTest.CH, "initialize", Map.of("direction", direction)).kind);
        app.dart.listenFromDart(CameraPluginTest.STREAM, null, sink);
        assertTrue(App.idleUntil(() -> !sink.events.isEmpty(), 10_000));
        // Read reflectively from the manager's private faceLandmarker field.
        helper = (FaceLandmarkerHelper) App.field(app.plugin(CameraPlugin.class).cameraManager, "faceLandmarker");
    }

    /** The event for a face whose landmark MediaPipe put at (0.4, 0.3). */
    Map<String, Object> detect(float[] matrix) {
        // Only events after this index are searched, and the last of them with landmarks is
        // returned, so an event from before the call is never taken.
        int count = sink.events.size();
        // The static callback is called directly, with timestamp 0 and no input image.
        FaceLandmarkerHelper.onLiveStreamResult(helper, FaceLandmarkerResult.create(
                List.of(List.of(NormalizedLandmark.create(0.4f, 0.3f, 0))), Optional.of(List.of(matrix)), 0), null);
        // A one-slot array, so the polling lambda can store what it finds.
        Map<String, Object>[] found = new Map[1];
        assertTrue(App.idleUntil(() -> {
            for (Map<String, Object> event : sink.events.subList(count, sink.events.size())) {
                if (event.containsKey("landmarks")) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        }, 5000));
        return found[0];
    }

    static void assertPoint(double x, double y, Map<String, Object> event) {
        Map<?, ?> point = (Map<?, ?>) ((List<?>) event.get("landmarks")).get(0);
        assertEquals(x, (Double) point.get("x"), 1e-4);
        assertEquals(y, (Double) point.get("y"), 1e-4);
    }

    static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    @Test
    public void backLensPortraitMappingLetterboxAndPose() throws Exception {
        open(1, Surface.ROTATION_0);
        // Rz(yaw 30) * Ry(pitch 20) * Rx(roll 10), column-major.
        double cy = Math.cos(Math.toRadians(30)), sy = Math.sin(Math.toRadians(30));
        double cp = Math.cos(Math.toRadians(20)), sp = Math.sin(Math.toRadians(20));
        double cr = Math.cos(Math.toRadians(10)), sr = Math.sin(Math.toRadians(10));
        double[][] r = {
                {cy * cp, cy * sp * sr - sy * cr, cy * sp * cr + sy * sr},
                {sy * cp, sy * sp * sr + cy * cr, sy * sp * cr - cy * sr},
                {-sp, cp * sr, cp * cr}};
        float[] matrix = identity();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Column-major: row i, column j goes to j * 4 + i, which leaves the identity's
                // fourth row and column in place.
                matrix[j * 4 + i] = (float) r[i][j];
            }
        }
        Map<String, Object> event = detect(matrix);
        // The buffer is turned by 90 and flipped in y: (0.4, 0.3) shows at (0.3, 0.4).
        assertPoint(0.3, 0.4, event);
        assertEquals(List.of(1, 720, 1280), List.of(event.get("faceCount"), event.get("imageWidth"), event.get("imageHeight")));
        assertEquals(30, (Double) event.get("yaw"), 1e-3);
        assertEquals(20, (Double) event.get("pitch"), 1e-3);
        assertEquals(10, (Double) event.get("roll"), 1e-3);

        float[] broken = identity();
        // Entry 6 is row 2, column 1 of the rotation. With it NaN, the angles are left out, while
        // the landmark and face count are still sent.
        broken[6] = Float.NaN;
        event = detect(broken);
        assertPoint(0.3, 0.4, event);
        assertEquals(1, event.get("faceCount"));
        assertFalse(event.containsKey("yaw") || event.containsKey("pitch") || event.containsKey("roll"));

        // A square view shows the middle 0.5625 of the portrait preview's height.
        app.call(CameraPluginTest.CH, "setPreviewViewport", Map.of("width", 720, "height", 720));
        // A 720x1280 preview cropped to a 720x720 view shows 720 / 1280 = 0.5625 of the height,
        // starting (1 - 0.5625) / 2 = 0.21875 down, so y 0.4 becomes about 0.322.
        assertPoint(0.3, (0.4 - 0.21875) / 0.5625, detect(identity()));
    }

    @Test
    public void frontLensLandscapeMirrorsX() throws Exception {
        open(0, Surface.ROTATION_90);
        // Front lens at display rotation 90: the buffer turns by 180, the preview is landscape and
        // mirrored in x: (0.4, 0.3) shows at (0.4, 0.7).
        Map<String, Object> event = detect(identity());
        assertPoint(0.4, 0.7, event);
        // The preview is landscape now, with the buffer's 1280 side horizontal.
        assertEquals(List.of(1280, 720), List.of(event.get("imageWidth"), event.get("imageHeight")));
    }
}
