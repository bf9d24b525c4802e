package com.alrivel.fnmp4parser.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    /**
     * Reads length bytes (1 to 4) from offset as an unsigned number; 4 bytes give a signed int.
     */
    public static int bytesToInt(byte[] bytes, int offset, int length, ByteOrder order) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int index = order == ByteOrder.BIG_ENDIAN ? offset + i : offset + length - 1 - i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    /**
     * Reads a 4-byte IEEE float from offset.
     */
    public static float bytesToFloat(byte[] bytes, int offset, int length, ByteOrder order) {
        return ByteBuffer.wrap(bytes, offset, length).order(order).getFloat();
    }
}
