/*
 * Formats a six-byte hardware address as uppercase hex pairs joined by hyphens.
 */
package com.fenletor.hivemq.licensing.util;

import com.google.common.base.Preconditions;

public class MacAddressFormatter {
    private static final int LENGTH = 6;

    public static String format(final byte[] hardwareAddress) {

        Preconditions.checkNotNull(hardwareAddress);
        // Null fails with NullPointerException and any length other than six with
        // IllegalArgumentException.
        Preconditions.checkArgument(
                hardwareAddress.length == LENGTH,
                "Hardware address must be of length %s but was %s", LENGTH, hardwareAddress.length);

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hardwareAddress.length; i++) {
            // %02X prints a negative byte as its unsigned value, so
            // {0x00,0x1A,0x2B,0x3C,0x4D,(byte)0xFF} becomes "00-1A-2B-3C-4D-FF", with no hyphen
            // after the last pair.
            sb.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? "-" : ""));
        }

        return sb.toString();
    }
}
