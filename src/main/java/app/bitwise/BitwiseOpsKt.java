/*
 * Bitwise AND, OR, XOR and inversion on byte and short values. Java widens both operands to int
 * before the operator runs, so each method narrows the int result back with a cast that keeps only
 * the low 8 or 16 bits.
 */
package app.bitwise;

import kotlin.SinceKotlin;

public final class BitwiseOpsKt {
    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final short andShort(short value, short other) {
        // Negative inputs are sign-extended when widened, but the cast drops those upper bits, so
        // the result matches the operation on the 16-bit patterns alone.
        return (short) (value & other);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final byte orByte(byte value, byte other) {
        return (byte) (value | other);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final byte xorByte(byte value, byte other) {
        return (byte) (value ^ other);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final byte invByte(byte value) {
        // XOR with -1 (all 32 bits set) flips every bit. For example, byte 0x0F widens to 15, 15 ^
        // -1 = -16, and the cast gives byte 0xF0.
        return (byte) (value ^ -1);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final short invShort(short value) {
        return (short) (value ^ -1);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final short orShort(short value, short other) {
        return (short) (value | other);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final short xorShort(short value, short other) {
        return (short) (value ^ other);
    }

    @SinceKotlin(version = "1.1")
    @kotlin.internal.InlineOnly
    public static final byte andByte(byte value, byte other) {
        return (byte) (value & other);
    }
}
