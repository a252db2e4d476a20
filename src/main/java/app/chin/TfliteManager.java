/*
 * Loads two TensorFlow Lite models from Flutter assets and runs a two-stage chin detection on
 * encoded image bytes. The constructor reads both model files into direct buffers, creates an
 * interpreter for each and wraps them in ChinClassifier and KeypointDetector. detect decodes the
 * image and scores it with the classifier. Only when the score reaches 0.65 does it run the
 * keypoint detector, then it returns a string-keyed map built by buildResult. close releases both
 * interpreters that detect relies on.
 */
package app.chin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * TFLite Manager: Handles model loading and pipeline coordination.
 */
public final class TfliteManager implements AutoCloseable {
    public final android.content.Context context;
    public final FlutterPlugin.FlutterAssets flutterAssets;
    public final org.tensorflow.lite.Interpreter classifierInterpreter;
    public final org.tensorflow.lite.Interpreter keypointInterpreter;
    public final ChinClassifier classifier;
    public final KeypointDetector keypointDetector;

    public TfliteManager(android.content.Context context, FlutterPlugin.FlutterAssets flutterAssets) throws IOException {
        this.context = context;
        this.flutterAssets = flutterAssets;

        // Both names resolve to assets bundled by the pelsator_chin package, not to the host app's
        // own assets.
        String classifierModelPath = flutterAssets.getAssetFilePathByName(
                "assets/models/chin_classifier.tflite",
                "pelsator_chin");
        String keypointModelPath = flutterAssets.getAssetFilePathByName(
                "assets/models/chin_keypoints_detector.tflite",
                "pelsator_chin");

        android.util.Log.d("ExampleChin", "Loading classifier from: " + classifierModelPath);
        android.util.Log.d("ExampleChin", "Loading keypoint from: " + keypointModelPath);

        // Load classifier
        ByteBuffer classifierModel = loadModelBuffer(classifierModelPath);
        this.classifierInterpreter = new org.tensorflow.lite.Interpreter(classifierModel);

        // Load keypoint
        ByteBuffer keypointModel = loadModelBuffer(keypointModelPath);
        this.keypointInterpreter = new org.tensorflow.lite.Interpreter(keypointModel);

        // Both wrappers receive the same interpreter instances that close() releases, so they
        // share this object's lifetime.
        this.classifier = new ChinClassifier(classifierInterpreter);
        this.keypointDetector = new KeypointDetector(keypointInterpreter);
    }

    public ByteBuffer loadModelBuffer(String assetPath) throws IOException {
        // The path returned by getAssetFilePathByName is opened through the app's Android
        // AssetManager.
        BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open(assetPath));
        // readBytes loads the whole model file into memory before the stream is closed.
        byte[] buffer = kotlin.io.ByteStreamsKt.readBytes(inputStream);
        inputStream.close();
        // The TFLite Interpreter's ByteBuffer constructor requires a direct or memory-mapped
        // buffer, so the bytes are copied into a direct buffer of exactly their length.
        java.nio.ByteBuffer modelBuffer = java.nio.ByteBuffer.allocateDirect(buffer.length);
        modelBuffer.put(buffer);
        // put leaves the position at the end; rewind sets it back to 0 so the buffer's remaining
        // bytes span the whole model.
        modelBuffer.rewind();
        return modelBuffer;
    }

    /**
     * Main detect method.
     */
    public Map<String, Object> detect(byte[] imageBytes) {
        long t0 = System.currentTimeMillis();

        // Decode image
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // ARGB_8888 asks for 4 bytes per pixel with full alpha and colour depth.
        options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(
                imageBytes, 0, imageBytes.length, options);

        // decodeByteArray returns null for bytes it cannot decode. That case throws before the try
        // block, so there is no bitmap to recycle.
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image");
        }

        long t1 = System.currentTimeMillis();
        android.util.Log.d("ExampleChin", "decode=" + (t1 - t0) + "ms size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        try {
            // Classifier inference
            double chinProb = classifier.classify(bitmap);
            long t2 = System.currentTimeMillis();
            android.util.Log.d("ExampleChin", "classifier=" + (t2 - t1) + "ms score=" + chinProb);

            // Threshold check
            if (chinProb < 0.65) {
                return MapsKt.mapOf(
                        TuplesKt.to("valid", false),
                        TuplesKt.to("reason", "no_chin_prob_low"),
                        TuplesKt.to("chin_score", chinProb),
                        TuplesKt.to("points", null),
                        TuplesKt.to("confidence", null),
                        TuplesKt.to("angle_deg", null));
            }

            // Keypoint inference
            KeypointResult keypointResult = keypointDetector.detect(bitmap, width, height);
            long t3 = System.currentTimeMillis();
            // Each stage's time is measured from the previous timestamp, and the total from t0,
            // taken before decoding.
            android.util.Log.d("ExampleChin", "keypoint=" + (t3 - t2) + "ms total=" + (t3 - t0) + "ms");

            return buildResult(chinProb, keypointResult);
        } finally {
            // Runs on both returns and when classify or detect throws, releasing the bitmap's
            // pixels; the bitmap must not be used after this.
            bitmap.recycle();
        }
    }

    public Map<String, Object> buildResult(double chinScore, KeypointResult result) {
        // This branch indexes the arrays directly, so a valid result needs chin, jawLeft and
        // jawRight with at least two entries and confidence with at least three.
        if (result.valid) {
            // Each point becomes a two-element list of doubles, widened from the first two float
            // entries.
            Map<String, Object> points = MapsKt.mapOf(
                    TuplesKt.to("chin", CollectionsKt.listOf(
                            (double) result.chin[0], (double) result.chin[1])),
                    TuplesKt.to("jaw_left", CollectionsKt.listOf(
                            (double) result.jawLeft[0], (double) result.jawLeft[1])),
                    TuplesKt.to("jaw_right", CollectionsKt.listOf(
                            (double) result.jawRight[0], (double) result.jawRight[1]))
            );

            Map<String, Object> confidence = MapsKt.mapOf(
                    TuplesKt.to("chin", (double) result.confidence[0]),
                    TuplesKt.to("jaw_left", (double) result.confidence[1]),
                    TuplesKt.to("jaw_right", (double) result.confidence[2]));

            return MapsKt.mapOf(
                    TuplesKt.to("valid", true),
                    TuplesKt.to("reason", "ok"),
                    TuplesKt.to("chin_score", chinScore),
                    TuplesKt.to("points", points),
                    TuplesKt.to("confidence", confidence),
                    TuplesKt.to("angle_deg", (double) result.angleDeg));
        } else {
            // An invalid keypoint result keeps the detector's reason and still reports its angle,
            // while points and confidence are null. Every map from detect and this method has the
            // same six keys.
            return MapsKt.mapOf(
                    TuplesKt.to("valid", false),
                    TuplesKt.to("reason", result.reason),
                    TuplesKt.to("chin_score", chinScore),
                    TuplesKt.to("points", null),
                    TuplesKt.to("confidence", null),
                    TuplesKt.to("angle_deg", (double) result.angleDeg));
        }
    }

    /**
     * Get TFLite backend info.
     */
    public Map<String, String> getBackends() {
        // Returns fixed strings; the interpreters are not queried.
        return MapsKt.mapOf(
                TuplesKt.to("requested_backend", "cpu"),
                TuplesKt.to("classifier_backend", "tflite"),
                TuplesKt.to("keypoint_backend", "tflite"));
    }

    /**
     * Cleanup resources.
     */
    @Override
    public void close() {
        // Closing both interpreters also affects classifier and keypointDetector, which were built
        // on these same instances.
        classifierInterpreter.close();
        keypointInterpreter.close();
    }
}
