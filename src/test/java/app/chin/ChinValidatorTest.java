/*
 * Holds the chin at one point and places the two jaw points around it, then reads back the
 * validator's reason string. One test gives cases that each trip a different check first, which
 * pins down the order of the checks. The other probes the inclusive limits of the angle, the side
 * balance and the edge lengths.
 */
package app.chin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChinValidatorTest {
    private static final float[] CHIN = {500, 500};

    private static String ordered(float leftX, float leftY, float rightX, float rightY) {
        return ChinValidator.INSTANCE.validateOrdered(CHIN, new float[] {leftX, leftY},
                new float[] {rightX, rightY}, 1000, 1000).reason;
    }

    /** Jaw points at the given distances left and right of the chin, at the given angle. */
    private static String edges(float left, float right, int width, int height, float angle) {
        // Both jaw points sit on the chin's row, so each edge length is exactly left or right, and
        // the angle is the one passed in rather than one worked out from the points.
        return ChinValidator.INSTANCE.validateWithAngle(CHIN, new float[] {500 - left, 500},
                new float[] {500 + right, 500}, width, height, angle).reason;
    }

    @Test
    public void validateOrderedReportsTheFirstFailedCheck() {
        // 1000x1000: edges from 80 to 850. Each failing case also fails a later check.
        assertTrue(ChinValidator.INSTANCE.validateOrdered(CHIN, new float[] {400, 600},
                new float[] {600, 600}, 1000, 1000).valid);
        assertEquals("x_order", ordered(600, 400, 400, 400));
        assertEquals("y_order", ordered(499, 400, 501, 400));
        assertEquals("angle", ordered(499, 510, 501, 510));
        // The left edge is about 71, under the lower limit of 80; the right edge, about 919, would
        // also break the upper limit of 850.
        assertEquals("edge_short", ordered(450, 550, 1150, 1150));
        assertEquals("edge_long", ordered(400, 600, 1150, 1150));
        // Edges of about 141 and 397 differ by a factor of 2.81, just past the 2.8 that 100
        // against 280 still passes.
        assertEquals("imbalance", ordered(400, 600, 781, 781));
    }

    @Test
    public void boundsAreInclusiveAndFollowTheShortSide() {
        assertEquals("ok", edges(100, 100, 1000, 1000, 55f));
        assertEquals("ok", edges(100, 100, 1000, 1000, 145f));
        assertEquals("angle", edges(100, 100, 1000, 1000, 54.9f));
        assertEquals("angle", edges(100, 100, 1000, 1000, 145.1f));
        assertEquals("ok", edges(100, 280, 1000, 1000, 90f));
        assertEquals("imbalance", edges(100, 281, 1000, 1000, 90f));
        // Edges from 0.08 to 0.85 of the shorter side, whichever it is.
        for (int[] size : new int[][] {{3000, 1000}, {1000, 3000}}) {
            // The short side is 1000 either way, so the limits are 80 and 850; measured on the
            // long side of 3000 the lower limit would be 240, and 85 would fail.
            assertEquals("ok", edges(85, 85, size[0], size[1], 90f));
            assertEquals("ok", edges(840, 840, size[0], size[1], 90f));
            assertEquals("edge_short", edges(75, 75, size[0], size[1], 90f));
            assertEquals("edge_long", edges(860, 860, size[0], size[1], 90f));
        }
    }
}
