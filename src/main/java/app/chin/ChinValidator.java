/*
 * Checks whether three 2D landmarks, a chin point and two jaw points given as x,y float arrays,
 * form a plausible chin. jawAngle measures the angle at the chin. validateWithAngle applies fixed
 * limits on that angle, on each jaw-to-chin distance relative to the image's shorter side, and on
 * left/right balance. It returns a ValidationResult naming the first rule that failed. validate
 * adds the angle computation in front, and validateOrdered also checks landmark ordering first.
 * All state is constant, so one shared INSTANCE serves every caller.
 */
package app.chin;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ChinValidator {
    public static final ChinValidator INSTANCE;

    /**
     * Returns the angle at the chin between the vectors to each jaw point, in degrees from 0 to
     * 180. Example: chin (50,100), jawLeft (0,50), jawRight (100,50) gives vectors (50,50) and
     * (-50,50), a dot product of 0, and 90 degrees.
     */
    public final float jawAngle(@org.jetbrains.annotations.NotNull float[] chin,@org.jetbrains.annotations.NotNull float[] jawLeft,@org.jetbrains.annotations.NotNull float[] jawRight) {
        float ax = chin[0] - jawLeft[0];
        float ay = chin[1] - jawLeft[1];
        float bx = chin[0] - jawRight[0];
        float by = chin[1] - jawRight[1];
        float dot = ax * bx + ay * by;
        float aMag = (float)Math.sqrt(ax * ax + ay * ay);
        float bMag = (float)Math.sqrt(bx * bx + by * by);
        // The tiny epsilon keeps the division finite when a jaw point coincides with the chin; the
        // dot product is then 0, so the angle comes out as 90.
        float denom = aMag * bMag + 1.0E-6F;
        // Rounding can push the ratio slightly past ±1, where acos would return NaN, so it is
        // clamped first.
        float cos = RangesKt.coerceIn(dot / denom, -1.0F, 1.0F);
        return (float)Math.toDegrees(Math.acos(cos));
    }

    public final float distance(float[] from, float[] to) {
        float dx = from[0] - to[0];
        float dy = from[1] - to[1];
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    // Checks the jaw angle, edge lengths relative to the image size and left/right balance
    public final ChinValidator.ValidationResult validateWithAngle(float[] chin, float[] jawLeft, float[] jawRight, int width, int height, float angleDeg) {
        float dLeft = this.distance(jawLeft, chin);
        float dRight = this.distance(jawRight, chin);
        // Limits scale with the shorter image side, floored at 1 so a zero size still gives
        // positive limits. Example: 400x300 gives a scale of 300, so each edge must lie between 24
        // and 255.
        float faceScale = RangesKt.coerceAtLeast((float)Math.min(width, height), 1.0F);
        float minShort = 0.08F * faceScale;
        float maxLong = 0.85F * faceScale;
        // With a minimum of 0.08 on short edges, a zero-length edge fails as edge_short before
        // this ratio is tested. Example: edges of 30 and 90 give 3.0, which is over 2.8 and
        // reported as imbalance.
        float balanceRatio = Math.max(dLeft, dRight) / (Math.min(dLeft, dRight) + 1.0E-6F);
        // Tests run in the order angle, edge_short, edge_long, imbalance, and only the first
        // failure is reported. Angles of exactly 55 or 145 pass, and every result carries the
        // measured angle.
        return angleDeg < 55.0F ? new ValidationResult(false, "angle", angleDeg) : (angleDeg > 145.0F ? new ValidationResult(false, "angle", angleDeg) : (dLeft < minShort ? new ValidationResult(false, "edge_short", angleDeg) : (dRight < minShort ? new ValidationResult(false, "edge_short", angleDeg) : (dLeft > maxLong ? new ValidationResult(false, "edge_long", angleDeg) : (dRight > maxLong ? new ValidationResult(false, "edge_long", angleDeg) : (balanceRatio > 2.8F ? new ValidationResult(false, "imbalance", angleDeg) : new ValidationResult(true, "ok", angleDeg)))))));
    }

    @org.jetbrains.annotations.NotNull
    public final ChinValidator.ValidationResult validate(@org.jetbrains.annotations.NotNull float[] chin,@org.jetbrains.annotations.NotNull float[] jawLeft, @org.jetbrains.annotations.NotNull float[] jawRight, int width, int height) {
        // Skips the ordering checks, so mirrored or swapped landmarks can still pass here.
        return this.validateWithAngle(chin, jawLeft, jawRight, width, height, this.jawAngle(chin, jawLeft, jawRight));
    }

    @org.jetbrains.annotations.NotNull
    public final ChinValidator.ValidationResult validateOrdered(@org.jetbrains.annotations.NotNull float[] chin,@org.jetbrains.annotations.NotNull float[] jawLeft,@org.jetbrains.annotations.NotNull float[] jawRight, int width, int height) {
        float angleDeg = this.jawAngle(chin, jawLeft, jawRight);
        // The x order must be strictly jawLeft, chin, jawRight, and it is checked before y.
        // Neither jaw point may have a smaller y than the chin. Failing either check returns
        // x_order or y_order, still carrying the computed angle.
        return jawLeft[0] < chin[0] && chin[0] < jawRight[0] ? (jawLeft[1] >= chin[1] && jawRight[1] >= chin[1] ? this.validateWithAngle(chin, jawLeft, jawRight, width, height, angleDeg) : new ValidationResult(false, "y_order", angleDeg)) : new ValidationResult(false, "x_order", angleDeg);
    }

    /**
     * Immutable outcome of a check: the pass flag, a short reason code such as ok, angle or
     * x_order, and the jaw angle measured.
     */
    public static final class ValidationResult {
        public final boolean valid;
        @org.jetbrains.annotations.NotNull
        public final String reason;
        public final float angleDeg;

        public ValidationResult( boolean valid,  @org.jetbrains.annotations.NotNull String reason,  float angleDeg) {
            this.valid = valid;
            this.reason = reason;
            this.angleDeg = angleDeg;
        }

        public final boolean getValid() {
            return this.valid;
        }

        @org.jetbrains.annotations.NotNull
        public final String getReason() {
            return this.reason;
        }

        public final float getAngleDeg() {
            return this.angleDeg;
        }

        public final boolean component1() {
            return this.valid;
        }

        @org.jetbrains.annotations.NotNull
        public final String component2() {
            return this.reason;
        }

        public final float component3() {
            return this.angleDeg;
        }

        @org.jetbrains.annotations.NotNull
        public final ValidationResult copy(boolean valid, @org.jetbrains.annotations.NotNull String reason, float angleDeg) {
            return new ValidationResult(valid, reason, angleDeg);
        }

        @Override
        public boolean equals(@org.jetbrains.annotations.Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ValidationResult)) {
                return false;
            }
            ValidationResult result = (ValidationResult) other;
            if (this.valid != result.valid) {
                return false;
            }
            if (!Intrinsics.areEqual(this.reason, result.reason)) {
                return false;
            }
            // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==.
            return Float.compare(this.angleDeg, result.angleDeg) == 0;
        }

        @Override
        public int hashCode() {
            return (Boolean.hashCode(this.valid) * 31 + this.reason.hashCode()) * 31 + Float.hashCode(this.angleDeg);
        }

        @Override
        @org.jetbrains.annotations.NotNull
        public String toString() {
            return "ValidationResult(valid=" + this.valid + ", reason=" + this.reason + ", angleDeg=" + this.angleDeg + ")";
        }

    }


    static {
        // Created once when the class loads; no methods keep state between calls.
        ChinValidator validator = new ChinValidator();
        INSTANCE = validator;
    }
}
