/*
 * Letterboxes a white 640x470 bitmap into a 320x320 float input, then checks the scale, the
 * padding and the pixel values where the picture band meets the black bands.
 */
package app.chin;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImagePreprocessorTest {
    @Test
    public void scalesIntoTheSquareAndPadsBlack() {
        Bitmap white = Bitmap.createBitmap(640, 470, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ImagePreprocessor.PreprocessResult pre = ImagePreprocessor.INSTANCE.process(white, 320);
        // 320 / 640 = 0.5 makes the picture 320x235; the 85 spare rows are split with the smaller
        // half, 42, on top.
        assertEquals(0.5f, pre.scale, 0f);
        assertEquals(0, pre.padX);
        assertEquals(42, pre.padY);
        // 235 rows of picture: 42 black above, 43 below.
        int[] rows = {0, 41, 42, 276, 277, 319};
        float[] expected = {0, 0, 255, 255, 0, 0};
        for (int i = 0; i < rows.length; i++) {
            for (int x : new int[] {0, 319}) {
                for (int channel = 0; channel < 3; channel++) {
                    // The buffer holds row-major 320x320 pixels of three 4-byte floats each; white
                    // reads 255, so values keep their 0..255 range.
                    int offset = ((rows[i] * 320 + x) * 3 + channel) * 4;
                    assertEquals("row " + rows[i], expected[i], pre.inputBuffer.getFloat(offset), 0f);
                }
            }
        }
    }
}
