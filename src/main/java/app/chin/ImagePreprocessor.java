/*
 * Letterboxes a bitmap into a square model input. process scales the image uniformly until it fits
 * targetSize, draws it centred on a black ARGB_8888 canvas, and converts that canvas into a direct
 * float buffer through toFloatBuffer. It returns the buffer with the scale factor and the left and
 * top padding. A point in the padded square maps back to the source by subtracting padX and padY
 * and dividing by scale. Intermediate bitmaps are recycled before returning, and the input bitmap
 * is left untouched.
 */
package app.chin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ImagePreprocessor {
    
    public static final ImagePreprocessor INSTANCE;

    // Uses the default target size of 320 when bit 1 of the mask is set
    public static ImagePreprocessor.PreprocessResult process(ImagePreprocessor preprocessor, Bitmap bitmap, int targetSize, int defaultMask, Object marker) {
        // Any targetSize passed in is ignored when this bit is set, and the marker argument is
        // never read.
        if ((defaultMask & 2) != 0) {
            targetSize = 320;
        }

        return preprocessor.process(bitmap, targetSize);
    }

    public final ByteBuffer toFloatBuffer(Bitmap bitmap, int targetSize) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * targetSize * targetSize * 3);
        buffer.order(ByteOrder.nativeOrder());
        int[] pixels = new int[targetSize * targetSize];
        // Reads a targetSize square from the top-left corner, so the bitmap must be at least that
        // size on each side. Values are raw red, green and blue floats from 0 to 255 in native
        // byte order, with alpha dropped.
        bitmap.getPixels(pixels, 0, targetSize, 0, 0, targetSize, targetSize);

        for(int index = 0; index < pixels.length; ++index) {
            int pixel = pixels[index];
            int r = pixel >> 16 & 255;
            int g = pixel >> 8 & 255;
            int b = pixel & 255;
            buffer.putFloat(r);
            buffer.putFloat(g);
            buffer.putFloat(b);
        }

        return buffer;
    }

    // Scales the bitmap to fit a square of targetSize and centers it on a black background
    @org.jetbrains.annotations.NotNull
    public final ImagePreprocessor.PreprocessResult process( @org.jetbrains.annotations.NotNull Bitmap bitmap, int targetSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The smaller ratio keeps the whole image inside the square. Example: 640x480 with target
        // 320 gives min(0.5, 0.667) = 0.5, a 320x240 image, padX 0 and padY 40.
        float scale = Math.min((float)targetSize / width, (float)targetSize / height);
        // Rounds to the nearest pixel and never goes below 1, so a very thin image still yields a
        // drawable bitmap. Example: 1000x1 scales to a height of 0.32, which rounds to 0 and is
        // raised to 1.
        int resizedWidth = RangesKt.coerceAtLeast((int)((float)Math.rint(width * scale)), 1);
        int resizedHeight = RangesKt.coerceAtLeast((int)((float)Math.rint(height * scale)), 1);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        
        Bitmap padded = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawColor(Color.BLACK);
        // Integer division floors, so an odd leftover pixel of padding ends up on the right or
        // bottom edge.
        int padX = (targetSize - resizedWidth) / 2;
        int padY = (targetSize - resizedHeight) / 2;
        canvas.drawBitmap(resizedBitmap, padX, padY, null);
        ByteBuffer inputBuffer = this.toFloatBuffer(padded, targetSize);
        // createScaledBitmap can return the input itself when its size already matches, and the
        // caller's bitmap must not be recycled.
        if (!Intrinsics.areEqual(resizedBitmap, bitmap)) {
            resizedBitmap.recycle();
        }

        // The pixels were already copied into inputBuffer, so the canvas bitmap is no longer
        // needed.
        padded.recycle();
        
        return new ImagePreprocessor.PreprocessResult(inputBuffer, scale, padX, padY);
    }

    /**
     * Holds the model input together with the scale and padding needed to map results back onto
     * the original bitmap's coordinates.
     */
    public static final class PreprocessResult {
        @org.jetbrains.annotations.NotNull
        public final ByteBuffer inputBuffer;
        public final float scale;
        public final int padX;
        public final int padY;

        public PreprocessResult(  @org.jetbrains.annotations.NotNull ByteBuffer inputBuffer,  float scale,  int padX,  int padY) {
            this.inputBuffer = inputBuffer;
            this.scale = scale;
            this.padX = padX;
            this.padY = padY;
        }

        @org.jetbrains.annotations.NotNull
        public final ByteBuffer getInputBuffer() {
            return this.inputBuffer;
        }

        public final float getScale() {
            return this.scale;
        }

        public final int getPadX() {
            return this.padX;
        }

        public final int getPadY() {
            return this.padY;
        }

        @org.jetbrains.annotations.NotNull
        public final ByteBuffer component1() {
            return this.inputBuffer;
        }

        public final float component2() {
            return this.scale;
        }

        public final int component3() {
            return this.padX;
        }

        public final int component4() {
            return this.padY;
        }

        @org.jetbrains.annotations.NotNull
        public final PreprocessResult copy(@org.jetbrains.annotations.NotNull ByteBuffer inputBuffer, float scale, int padX, int padY) {
            return new PreprocessResult(inputBuffer, scale, padX, padY);
        }

        @Override
        public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PreprocessResult)) {
                return false;
            }
            PreprocessResult result = (PreprocessResult) other;
            if (!Intrinsics.areEqual(this.inputBuffer, result.inputBuffer)) {
                return false;
            }
            if (Float.compare(this.scale, result.scale) != 0) {
                return false;
            }
            if (this.padX != result.padX) {
                return false;
            }
            return this.padY == result.padY;
        }

        @Override
        public int hashCode() {
            return ((this.inputBuffer.hashCode() * 31 + Float.hashCode(this.scale)) * 31 + Integer.hashCode(this.padX)) * 31 + Integer.hashCode(this.padY);
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public String toString() {
            return "PreprocessResult(inputBuffer=" + this.inputBuffer + ", scale=" + this.scale + ", padX=" + this.padX + ", padY=" + this.padY + ")";
        }

    }


    static {
        ImagePreprocessor preprocessor = new ImagePreprocessor();
        INSTANCE = preprocessor;
    }
}
