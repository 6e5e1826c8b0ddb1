package com.drateria.sdk.model.help;

import java.nio.ByteBuffer;

/**
 * Static helpers with no state. A null argument to any of them throws NullPointerException.
 */
public class BytesHelper {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, two digits a byte: {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // A byte is signed, so (byte) 0xff >> 4 is -1. The mask keeps only the high nibble,
            // 15.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Packs the arrays into one blob: their count, then each one's length and bytes (lengths and
     * count as 4-byte big-endian ints). deserialize reads it back.
     */
    public static byte[] serialize(byte[][] data) {
        // The count takes 4 bytes, and each item takes 4 more plus its length: {{1, 2}, {}} needs
        // 4 + 6 + 4 = 14.
        int size = 4;
        for (byte[] item : data) {
            size += 4 + item.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(data.length);
        for (byte[] item : data) {
            buffer.putInt(item.length);
            buffer.put(item);
        }
        return buffer.array();
    }

    /**
     * A blob shorter than its counts say throws BufferUnderflowException, and a negative count or
     * length throws NegativeArraySizeException. Bytes after the last item are ignored.
     */
    public static byte[][] deserialize(byte[] blob) {
        ByteBuffer buffer = ByteBuffer.wrap(blob);
        byte[][] data = new byte[buffer.getInt()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new byte[buffer.getInt()];
            buffer.get(data[i]);
        }
        return data;
    }
}
