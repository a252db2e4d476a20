package app.chin;

import android.graphics.Bitmap;
import android.util.Log;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Finds the chin and the two jaw points: letterboxes the bitmap to the model's 320 input, runs the
 * keypoint model and maps its points back to the bitmap's pixels before validating them.
 */
public final class KeypointDetector {
    public final Interpreter interpreter;

    public KeypointDetector(@org.jetbrains.annotations.NotNull Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    @org.jetbrains.annotations.NotNull
    public final KeypointResult detect(@org.jetbrains.annotations.NotNull Bitmap bitmap, int width, int height) {
        ImagePreprocessor.PreprocessResult pre = ImagePreprocessor.INSTANCE.process(bitmap, 320);

        // Nine floats: x, y and confidence of the chin, the left jaw and the right jaw, in the
        // 320 input's pixels.
        TensorBuffer output = TensorBuffer.createFixedSize(new int[]{1, 9}, DataType.FLOAT32);
        interpreter.run(pre.getInputBuffer(), output.getBuffer().rewind());
        float[] out = output.getFloatArray();

        float[] chin = toImage(out[0], out[1], pre);
        float[] jawLeft = toImage(out[3], out[4], pre);
        float[] jawRight = toImage(out[6], out[7], pre);
        float[] confidence = new float[]{out[2], out[5], out[8]};

        ChinValidator.ValidationResult v = ChinValidator.INSTANCE.validateOrdered(chin, jawLeft, jawRight, width, height);
        Log.d("PelsatorChin", "Keypoints valid=" + v.valid + " reason=" + v.reason + " angle=" + v.angleDeg);
        return new KeypointResult(v.valid, v.reason, chin, jawLeft, jawRight, confidence, v.angleDeg);
    }

    // Undoes the letterbox: x' = (x - padX) / scale, y' = (y - padY) / scale.
    private static float[] toImage(float x, float y, ImagePreprocessor.PreprocessResult pre) {
        return new float[]{(x - pre.padX) / pre.scale, (y - pre.padY) / pre.scale};
    }
}
