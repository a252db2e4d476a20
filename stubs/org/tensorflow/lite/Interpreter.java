// Stand-in for TensorFlow Lite's Interpreter (the real one needs a native library built for
// Android only). No model runs: run() fills every float of the output with the mean of the
// input's floats divided by 255. Not final, so a test can subclass it and supply its own outputs.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;

public class Interpreter {
    private boolean closed;

    /** Takes the model as a direct or memory-mapped buffer, as the real one does. */
    public Interpreter(ByteBuffer model) {
        if (model == null || !(model.isDirect() || model instanceof MappedByteBuffer)) {
            throw new IllegalArgumentException("Model ByteBuffer should be either a MappedByteBuffer"
                    + " of the model file, or a direct ByteBuffer using ByteOrder.nativeOrder()"
                    + " which contains bytes of model content.");
        }
    }

    /**
     * The input is a ByteBuffer of floats (read in its own byte order from 0 to its limit; its
     * position is left alone) or a float array, nested or not. The output is a ByteBuffer,
     * written in its own byte order from 0 to its limit and left positioned at that limit, as a
     * copy into it would, or a float array, nested or not.
     */
    public void run(Object input, Object output) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        double[] sumAndCount = new double[2];
        addFloats(input, sumAndCount);
        float value = sumAndCount[1] == 0 ? 0f : (float) (sumAndCount[0] / sumAndCount[1] / 255.0);
        fill(output, value);
    }

    public void close() {
        closed = true;
    }

    private static void addFloats(Object input, double[] sumAndCount) {
        if (input instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) input;
            ByteBuffer view = buffer.duplicate().order(buffer.order());
            for (int i = 0; i + 4 <= view.limit(); i += 4) {
                sumAndCount[0] += view.getFloat(i);
                sumAndCount[1]++;
            }
        } else if (input instanceof float[]) {
            for (float f : (float[]) input) {
                sumAndCount[0] += f;
                sumAndCount[1]++;
            }
        } else if (input instanceof Object[]) {
            for (Object element : (Object[]) input) {
                addFloats(element, sumAndCount);
            }
        } else {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of "
                    + (input == null ? "null" : input.getClass().getName()));
        }
    }

    private static void fill(Object output, float value) {
        if (output instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) output;
            ByteBuffer view = buffer.duplicate().order(buffer.order());
            int end = view.limit() - view.limit() % 4;
            for (int i = 0; i < end; i += 4) {
                view.putFloat(i, value);
            }
            buffer.position(end);
        } else if (output instanceof float[]) {
            Arrays.fill((float[]) output, value);
        } else if (output instanceof Object[]) {
            for (Object element : (Object[]) output) {
                fill(element, value);
            }
        } else {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of "
                    + (output == null ? "null" : output.getClass().getName()));
        }
    }
}
