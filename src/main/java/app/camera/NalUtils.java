/*
 * Converts H.264 NAL payloads between escaped and raw byte form. stripEmulationBytes drops the
 * 0x03 in each 00 00 03 run and logs a hex dump before and after. addEmulationBytes inserts 0x03
 * after each 00 00 that is followed by a byte from 0 to 3, and copies only the first nal_length
 * bytes. Both return the input array itself when nothing changes, so callers must not assume they
 * get a copy.
 */
package app.camera;

import android.util.Log;

public abstract class NalUtils {

    // Removes emulation prevention bytes (00 00 03 -> 00 00).
    public static byte[] stripEmulationBytes(byte[] nal) {
        // Arrays shorter than three bytes cannot hold a 00 00 03 run and are returned as they are.
        if (nal.length < 3) {
            return nal;
        }
        int zero_count = 0;
        int limit = nal.length - 3;
        // The first pass only counts matches to size the output; the extra i++ skips the second
        // zero so overlapping zeros are not counted twice.
        for (int i = 0; i <= limit; i++) {
            if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 0x3) {
                zero_count++;
                i++;
            }
        }
        if (zero_count == 0) {
            return nal;
        }
        byte[] dst = new byte[nal.length - zero_count];
        int pos = 0;
        for (int i = 0; i < nal.length; i++) {
            if (i <= limit) {
                // On a match the two zeros are copied, and the two i++ plus the loop step skip the
                // 0x03: 00 00 03 01 becomes 00 00 01.
                if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 0x3) {
                    Log.d("SrtConnection", String.format("Skip %d offset", i));
                    dst[pos++] = nal[i++];
                    dst[pos++] = nal[i++];
                    continue;
                }
            }
            dst[pos++] = nal[i];
        }
        if (zero_count > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("\nBefore nal_2_rbsp: ");
            for (byte b : nal) {
                sb.append(String.format("%02X ", b));
            }
            sb.append("\n After nal_2_rbsp: ");
            for (byte b : dst) {
                sb.append(String.format("%02X ", b));
            }
            Log.d("SrtConnection", sb.toString());
        }
        return dst;
    }

    // Inserts an emulation prevention byte 0x03 after 00 00 when the next byte is 0..3.
    public static byte[] addEmulationBytes(byte[] nal, int nal_length) {
        if (nal_length <= 3) {
            return nal;
        }
        int zero_count = 0;
        int limit = nal_length - 3;
        for (int i = 0; i <= limit; i++) {
            // Masking with 252 keeps the top six bits, so the test is true only for the bytes 00,
            // 01, 02 and 03.
            if (nal[i] == 0 && nal[i + 1] == 0 && (nal[i + 2] & 252) == 0) {
                zero_count++;
                i++;
            }
        }
        // A new array is built when bytes must be inserted or when nal_length is shorter than the
        // array; with no matches it is just the first nal_length bytes.
        if (zero_count != 0 || nal_length != nal.length) {
            int dst_length = nal_length + zero_count;
            byte[] dst = new byte[dst_length];
            if (zero_count == 0) {
                System.arraycopy(nal, 0, dst, 0, dst_length);
                return dst;
            }
            for (int i = 0; i <= limit; i++) {
                if (nal[i] == 0 && nal[i + 1] == 0 && (nal[i + 2] & 252) == 0) {
                    i++;
                }
            }
            int pos = 0;
            for (int i = 0; i < nal_length; i++) {
                // Checking i > limit first stops the i + 2 look-ahead from reading past
                // nal_length. A match writes 00 00 03, and the byte that follows is copied on the
                // next pass: 00 00 01 becomes 00 00 03 01.
                if (i > limit || nal[i] != 0 || nal[i + 1] != 0 || (nal[i + 2] & 252) != 0) {
                    dst[pos++] = nal[i];
                } else {
                    dst[pos++] = nal[i++];
                    dst[pos++] = nal[i];
                    dst[pos++] = 3;
                }
            }
            return dst;
        }
        return nal;
    }
}
