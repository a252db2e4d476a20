/*
 * Runs the TFLite manager over PNG bytes with the app's packaged models, found through a Flutter
 * plugin binding's assets, and checks the result map. It covers the classifier score, the cut near
 * 0.65 below which no keypoints are sought, undecodable bytes and use after close. A keypoint
 * model with fixed outputs then drives the detector and buildResult directly. That checks the
 * letterbox mapping back to image pixels, and which fields the validator's verdict keeps or drops.
 */
package app.chin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TfliteManagerTest {
    /** The manager on the app's assets, found as a plugin finds them: through its binding. */
    private static TfliteManager manager() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        FlutterPlugin.FlutterPluginBinding[] binding = new FlutterPlugin.FlutterPluginBinding[1];
        new FlutterEngine(context).getPlugins().add(new FlutterPlugin() {
            public void onAttachedToEngine(FlutterPluginBinding attached) {
                // binding[0] is read right after add, so this relies on add attaching the plugin
                // at once; the one-slot array only lets the anonymous class write the value.
                binding[0] = attached;
            }

            public void onDetachedFromEngine(FlutterPluginBinding detached) {
            }
        });
        return new TfliteManager(context, binding[0].getFlutterAssets());
    }

    /** A PNG of one grey; the stand-in Interpreter scores it grey / 255. */
    private static byte[] png(int grey) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Lossless PNG keeps the grey exact, so the expected score holds to 1e-5.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A keypoint model answering fixed points in its 320x320 input. */
    private static final class FixedModel extends Interpreter {
        /**
         * Written on every run in triples of x, y and confidence, in the order chin, left jaw,
         * right jaw, in model input pixels.
         */
        float[] outputs;

        FixedModel() {
            super(ByteBuffer.allocateDirect(0));
        }

        @Override
        public void run(Object input, Object output) {
            // Each float goes at the output buffer's current position; the input is ignored.
            for (float value : outputs) {
                ((ByteBuffer) output).putFloat(value);
            }
        }
    }

    @Test
    public void detectsWithThePackagesModels() throws IOException {
        TfliteManager manager = manager();
        Map<String, Object> result = manager.detect(png(165));
        assertEquals("no_chin_prob_low", result.get("reason"));
        assertEquals(false, result.get("valid"));
        // 165 / 255 is about 0.647, short of the threshold, so no keypoints are sought and there
        // are no points.
        assertEquals(165 / 255.0, (Double) result.get("chin_score"), 1e-5);
        assertNull(result.get("points"));
        // Three bytes that decode to no image are an argument error, not an invalid result.
        assertThrows(IllegalArgumentException.class, () -> manager.detect(new byte[] {1, 2, 3}));
        assertEquals(Map.of("requested_backend", "cpu", "classifier_backend", "tflite", "keypoint_backend", "tflite"),
                manager.getBackends());
        manager.close();
        // After close, detect throws instead of running the models.
        assertThrows(IllegalStateException.class, () -> manager.detect(png(165)));
    }

    @Test
    public void scoresFromThresholdUpGoToTheKeypointModel() throws IOException {
        // 166 / 255 is just past 0.65 (165 / 255 above is just below). The stand-in answers the
        // same value for every point, so the points fail their order.
        Map<String, Object> result = manager().detect(png(166));
        assertEquals("x_order", result.get("reason"));
        assertEquals(166 / 255.0, (Double) result.get("chin_score"), 1e-5);
        assertEquals(90.0, (Double) result.get("angle_deg"), 1e-3);
    }

    @Test
    public void keypointsMapBackToTheImageAndIntoTheResult() throws IOException {
        // 640x470 is letterboxed at scale 0.5 with padY 42: (160, 192) in the input is (320, 300).
        FixedModel model = new FixedModel();
        // The jaws map the same way: (110, 242) becomes (220, 400) and (210, 242) becomes (420,
        // 400). Each lies 100 to the side of the chin and 100 below it, which gives the 90 degree
        // angle and equal edges.
        model.outputs = new float[] {160, 192, 0.9f, 110, 242, 0.8f, 210, 242, 0.7f};
        Bitmap bitmap = Bitmap.createBitmap(640, 470, Bitmap.Config.ARGB_8888);
        KeypointDetector detector = new KeypointDetector(model);
        TfliteManager manager = manager();

        // The score is passed in, so only the keypoint path and the validator run.
        Map<String, Object> ok = manager.buildResult(0.9, detector.detect(bitmap, 640, 470));
        assertEquals(true, ok.get("valid"));
        assertEquals("ok", ok.get("reason"));
        assertEquals(0.9, ok.get("chin_score"));
        assertEquals(Map.of("chin", List.of(320.0, 300.0), "jaw_left", List.of(220.0, 400.0),
                "jaw_right", List.of(420.0, 400.0)), ok.get("points"));
        // Confidences are widened from float, so 0.9f compares as 0.8999999761..., not as 0.9.
        assertEquals(Map.of("chin", (double) 0.9f, "jaw_left", (double) 0.8f, "jaw_right", (double) 0.7f),
                ok.get("confidence"));
        assertEquals(90.0, (Double) ok.get("angle_deg"), 1e-3);

        // The jaw points swapped: the validator's verdict, without points or confidences.
        model.outputs = new float[] {160, 192, 0.9f, 210, 242, 0.8f, 110, 242, 0.7f};
        // run reads outputs at call time, so the same detector now reports the swapped points.
        Map<String, Object> swapped = manager.buildResult(0.9, detector.detect(bitmap, 640, 470));
        assertEquals(false, swapped.get("valid"));
        assertEquals("x_order", swapped.get("reason"));
        assertNull(swapped.get("points"));
        assertNull(swapped.get("confidence"));
        assertEquals(90.0, (Double) swapped.get("angle_deg"), 1e-3);
    }
}
