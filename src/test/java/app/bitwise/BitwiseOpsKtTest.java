/*
 * Checks the byte and short AND, OR, XOR and NOT helpers with operands whose sign bit is set, so
 * each result must keep its top bit: 0xFF xor 0x0F gives byte 0xF0, and NOT 0x00FF gives short
 * 0xFF00.
 */
package app.bitwise;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BitwiseOpsKtTest {
    @Test
    public void operatesOnBytesAndShortsWithTheirSignBits() {
        assertEquals((byte) 0x30, BitwiseOpsKt.andByte((byte) 0xF0, (byte) 0x3C));
        assertEquals((byte) 0x81, BitwiseOpsKt.orByte((byte) 0x80, (byte) 0x01));
        assertEquals((byte) 0xF0, BitwiseOpsKt.xorByte((byte) 0xFF, (byte) 0x0F));
        assertEquals((byte) 0xF0, BitwiseOpsKt.invByte((byte) 0x0F));
        assertEquals((short) 0x8F00, BitwiseOpsKt.andShort((short) 0xFF00, (short) 0x8FF0));
        assertEquals((short) 0x8001, BitwiseOpsKt.orShort((short) 0x8000, (short) 0x0001));
        assertEquals((short) 0xFF00, BitwiseOpsKt.xorShort((short) 0xFFFF, (short) 0x00FF));
        assertEquals((short) 0xFF00, BitwiseOpsKt.invShort((short) 0x00FF));
    }
}
