/*
 * Immutable holder for a keypoint detection outcome: a validity flag, a reason string, three point
 * arrays, per-point confidences and an angle in degrees. It follows the Kotlin data-class shape,
 * with positional componentN accessors, getters, a copy method and a copy$default helper that
 * picks fields by bit mask. When valid is true, TfliteManager.buildResult reads chin, jawLeft and
 * jawRight at indices 0 and 1, and confidence at indices 0 to 2.
 */
package app.chin;

import java.util.Arrays;
import java.util.Objects;

/**
 * Keypoint detection result.
 */
public final class KeypointResult {
    public final boolean valid;
    public final String reason;
    /**
     * The constructor stores the arrays it receives without copying them, so later changes a
     * caller makes to them show through this object.
     */
    public final float[] chin;
    public final float[] jawLeft;
    public final float[] jawRight;
    public final float[] confidence;
    public final float angleDeg;

    public KeypointResult(boolean valid, String reason, float[] chin, float[] jawLeft, float[] jawRight,
                          float[] confidence, float angleDeg) {
        this.valid = valid;
        this.reason = reason;
        this.chin = chin;
        this.jawLeft = jawLeft;
        this.jawRight = jawRight;
        this.confidence = confidence;
        this.angleDeg = angleDeg;
    }

    /**
     * Copies the result; each bit set in mask takes that argument from the given result instead.
     */
    public static KeypointResult copy$default(KeypointResult result, boolean valid, String reason, float[] chin,
                                              float[] jawLeft, float[] jawRight, float[] confidence, float angleDeg,
                                              int mask, Object marker) {
        // For example, mask 0x41 sets bits 1 and 0x40, so valid and angleDeg come from result
        // while the other five fields come from the arguments. Mask 0 uses every argument as
        // given.
        return result.copy((mask & 1) != 0 ? result.valid : valid, (mask & 2) != 0 ? result.reason : reason,
                (mask & 4) != 0 ? result.chin : chin, (mask & 8) != 0 ? result.jawLeft : jawLeft,
                (mask & 0x10) != 0 ? result.jawRight : jawRight,
                (mask & 0x20) != 0 ? result.confidence : confidence,
                (mask & 0x40) != 0 ? result.angleDeg : angleDeg);
    }

    public final boolean component1() {
        return valid;
    }

    public final String component2() {
        return reason;
    }

    public final float[] component3() {
        return chin;
    }

    public final float[] component4() {
        return jawLeft;
    }

    public final float[] component5() {
        return jawRight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeypointResult)) {
            return false;
        }
        KeypointResult other = (KeypointResult) o;
        if (valid != other.valid) {
            return false;
        }
        if (!Objects.equals(reason, other.reason)) {
            return false;
        }
        // Objects.equals on arrays compares references, so these fields match only when both
        // results hold the same array instances, not merely equal contents.
        if (!Objects.equals(chin, other.chin)) {
            return false;
        }
        if (!Objects.equals(jawLeft, other.jawLeft)) {
            return false;
        }
        if (!Objects.equals(jawRight, other.jawRight)) {
            return false;
        }
        if (!Objects.equals(confidence, other.confidence)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        return Float.compare(angleDeg, other.angleDeg) == 0;
    }

    public final float[] component6() {
        return confidence;
    }

    public final float component7() {
        return angleDeg;
    }

    public final KeypointResult copy(boolean valid, String reason, float[] chin, float[] jawLeft, float[] jawRight,
                                     float[] confidence, float angleDeg) {
        return new KeypointResult(valid, reason, chin, jawLeft, jawRight, confidence, angleDeg);
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31. The arrays contribute
        // through Arrays.hashCode, which hashes their contents.
        return (((((Boolean.hashCode(valid) * 31 + reason.hashCode()) * 31 + Arrays.hashCode(chin)) * 31
                + Arrays.hashCode(jawLeft)) * 31 + Arrays.hashCode(jawRight)) * 31 + Arrays.hashCode(confidence)) * 31
                + Float.hashCode(angleDeg);
    }

    public final float getAngleDeg() {
        return angleDeg;
    }

    public final float[] getChin() {
        return chin;
    }

    public final float[] getConfidence() {
        return confidence;
    }

    public final float[] getJawLeft() {
        return jawLeft;
    }

    public final float[] getJawRight() {
        return jawRight;
    }

    public final String getReason() {
        return reason;
    }

    public final boolean getValid() {
        return valid;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the element list, or null for a null array, instead of the
        // array's identity string.
        return "KeypointResult(valid=" + valid + ", reason=" + reason + ", chin=" + Arrays.toString(chin)
                + ", jawLeft=" + Arrays.toString(jawLeft) + ", jawRight=" + Arrays.toString(jawRight)
                + ", confidence=" + Arrays.toString(confidence) + ", angleDeg=" + angleDeg + ")";
    }
}
