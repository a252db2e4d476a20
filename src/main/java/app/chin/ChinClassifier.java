/*
 * Scores one bitmap with a TensorFlow Lite interpreter supplied by the caller. classify converts
 * the bitmap to ARGB_8888 if needed and stretches it to a 320 by 320 square, ignoring aspect
 * ratio. bitmapToBuffer then packs it into a float buffer, and the model writes a single float
 * into a one-by-one output, which classify returns. Temporary bitmaps are recycled in a finally
 * block, so they are released even when inference throws.
 */
package app.chin;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public final class ChinClassifier {
    
    
    public final Interpreter interpreter;

    public ChinClassifier(@org.jetbrains.annotations.NotNull  Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    @org.jetbrains.annotations.NotNull  public static final Companion Companion = new Companion(null);
    public static final int inputSize = 320;
    public static final int channels = 3;

    public final double classify(@org.jetbrains.annotations.NotNull Bitmap bitmap) {

        // Only inputs in another config are copied; the caller's own bitmap is never recycled by
        // this method.
        Bitmap safeBitmap = bitmap.getConfig() == Bitmap.Config.ARGB_8888? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);

        Bitmap resized = Bitmap.createScaledBitmap(safeBitmap, inputSize, inputSize, true);

        try {

            ByteBuffer input = bitmapToBuffer(resized);

            TensorBuffer output = TensorBuffer.createFixedSize(new int[]{1, 1}, DataType.FLOAT32);

            // The output buffer is rewound so the interpreter writes the score from position zero;
            // getFloatArray then reads that first float.
            interpreter.run(input,output.getBuffer().rewind());

            double score =  output.getFloatArray()[0];

            Log.d("PelsatorChin","Classifier score: " + score + "  bitmap("+bitmap.getWidth() +"x"+ bitmap.getHeight()+" "+bitmap.getConfig()+")");
            return score;
        } finally {
            // Clean up scaled bitmaps if we created new ones
            if (!Intrinsics.areEqual(resized, safeBitmap)) {
                // createScaledBitmap may return its source when no scaling is needed, so each
                // bitmap is recycled only when it is a separate object from the one it came from.
                resized.recycle();
            }
            if (!Intrinsics.areEqual(safeBitmap, bitmap)) {
                safeBitmap.recycle();
            }
        }
    }

    public final ByteBuffer bitmapToBuffer(Bitmap bitmap) {
        // 320x320 pixels with 3 floats of 4 bytes each makes 1,228,800 bytes, in native byte
        // order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * inputSize * inputSize * channels);
        buffer.order(ByteOrder.nativeOrder());
        int[] pixels = new int[inputSize * inputSize];
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        for (int pixel : pixels) {
            // Writes red, green and blue as raw 0 to 255 floats in that order and drops alpha.
            // getPixels needs the bitmap to be at least 320 on each side, which classify
            // guarantees.
            buffer.putFloat(pixel >> 16 & 255);
            buffer.putFloat(pixel >> 8 & 255);
            buffer.putFloat(pixel & 255);
        }
        return buffer;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
