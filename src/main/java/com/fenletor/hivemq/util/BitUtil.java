package com.fenletor.hivemq.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provides helper methods for bit manipulation.
 */
public class BitUtil {

    private BitUtil() {
    }

    /**
     * Checks whether the bit at the given position is set.
     *
     * @param number
     * @param position
     * @return true if the bit is set
     */
    public static boolean isBitSet(final int number, final int position) {
        // Positions count from 0 at the least significant bit; isBitSet(5, 2) is true. Java uses
        // only the low five bits of a shift count, so position 32 tests bit 0.
        return (number & (1 << position)) != 0;
    }

    /**
     * Takes the two low-order bytes of the integer and puts them into a byte array.
     *
     * @param integer
     * @return a byte array
     * @throws java.lang.IllegalArgumentException when negative numbers gets passed
     */
    public static byte[] positiveIntToTwoByteArray(final int integer) throws IllegalArgumentException {
        if (integer < 0) {
            throw new IllegalArgumentException("Positive Integer expected, but value was: " + integer);
        }
        // ByteBuffer writes big-endian, so indexes 2 and 3 hold the low-order bytes: 300 becomes
        // {0x01, 0x2C}. Values above 65535 lose their high bytes without an error.
        final byte[] arr = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(integer).array();
        return Arrays.copyOfRange(arr, 2, 4);
    }

    public static byte[] longToByteArray(long value) {
        // Eight bytes, big-endian, most significant byte first.
        return ByteBuffer
                .allocate(Long.SIZE / Byte.SIZE)
                .putLong(value)
                .array();
    }
}
