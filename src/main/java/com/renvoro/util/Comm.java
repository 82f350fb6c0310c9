/*
 * Holds shared UUID constants and static helpers that turn bytes into two-digit lowercase hex text
 * and check a packet whose last byte is a one-byte sum of the bytes before it.
 */
package com.renvoro.util;

import android.util.Log;

import java.util.UUID;

public class Comm {

    public static final UUID bltServerUUID = UUID
            .fromString("0000fee7-0000-1000-8000-00805f9b34fb");

    public static final UUID readDataUUID = UUID
            .fromString("000036f6-0000-1000-8000-00805f9b34fb");

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb"); // descriptor

    public static final UUID writeDataUUID = UUID
            .fromString("000036f5-0000-1000-8000-00805f9b34fb");

    public static final UUID OAD_SERVICE_UUID = UUID
            .fromString("f000ffc0-0451-4000-b000-000000000000");

    public static final UUID CC_SERVICE_UUID = UUID
            .fromString("f000ccc0-0451-4000-b000-000000000000");

    private static final String TAG = Comm.class.getSimpleName();

    public static String byteToHexString(byte b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF stops sign extension, so (byte)-1 becomes 255 and prints "ff" instead
        // of "ffffffff".
        int v = b & 0xFF;
        String hv = Integer.toHexString(v);
        // A value below 16 gives a single digit, so a zero is padded in front: 0x0A gives "a",
        // which becomes "0a".
        if (hv.length() < 2) {
            sb.append(0);
        }
        sb.append(hv);
        return sb.toString();
    }

    public static String bytesToHexString(byte[] values) {
        // Null or empty input returns null, not an empty string.
        String str = null;
        StringBuilder sb = new StringBuilder();
        if (values != null && values.length > 0) {
            for (byte b : values) {
                int v = b & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            str = sb.toString();
        }
        return str;
    }

    /**
     * Checks the trailing checksum byte of a packet.
     *
     * @param values packet whose last byte is the checksum
     * @return true if the last byte equals the byte sum of all preceding bytes
     */
    public static boolean checkSum(byte[] values) {
        boolean result = false;
        if (values != null && values.length > 0) {
            // The sum is a byte, so it wraps modulo 256 just as the stored checksum does: {0x80,
            // 0x80, 0x00} adds -128 + -128, wraps to 0 and passes.
            byte sum = 0;
            int len = values.length;
            // The last byte is left out because it holds the checksum; a one-byte array passes
            // only if that byte is 0.
            for (int i = 0; i < len - 1; i++) {
                sum += values[i];
            }
            Log.i(TAG, "checkSum(), sum=" + sum + ", values[len-1]=" + values[len-1]);
            if (sum == values[len - 1]) {
                result = true;
            }
        }
        return result;
    }

}
