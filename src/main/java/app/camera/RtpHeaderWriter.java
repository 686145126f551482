/*
 * Writes an interleaved RTP packet header into a caller-supplied byte array at fixed offsets.
 * Bytes 0-3 hold the interleaved prefix, bytes 4-15 the fixed header (version, marker and payload
 * type, a 16-bit length field, timestamp, SSRC), and bytes 16-23 payload-specific fields. The
 * writer keeps the array it was given, so every setter edits the caller's buffer and the
 * with-methods can be chained. Several setters share bytes 16-19, so whichever runs last wins.
 */
package app.camera;

import java.util.Arrays;

class RtpHeaderWriter {

    static RtpHeaderWriter wrap(byte[] buffer) {
        return new RtpHeaderWriter(buffer);
    }

    private byte[] buffer;

    private RtpHeaderWriter(byte[] buffer) {
        // Zeroing first lets the OR-based setters below produce clean fields. setExtTimestamp
        // writes up to index 23, so shorter arrays throw ArrayIndexOutOfBoundsException there.
        Arrays.fill(buffer, (byte) 0x00);
        this.buffer = buffer;
    }

    RtpHeaderWriter writeInterleavedHeader(int interleaved, int length) {
        buffer[0] = 0x24; // $
        buffer[1] = (byte) (interleaved & 0xff); //Channel
        buffer[2] = (byte) ((length >> 8) & 0xff);//Length
        buffer[3] = (byte) ((length) & 0xff);//Length
        return this;
    }

    void setPayloadType(byte type) {
        buffer[5] |= (byte) (type & 0xff);
    }

    /**
     * End takes precedence over start: with both true only 0x80 is set. For example, type 28 with
     * start gives 0x1C | 0x40 = 0x5C.
     */
    void setPayloadFlags(byte type, boolean end, boolean start) {
        buffer[17] = (byte) ((type & 0x1F));

        if (end) {
            buffer[17] |= 0x80;
        } else if (start) {
            buffer[17] |= 0x40;
        }
    }

    void setType(byte type) {
        buffer[16] = 0x1c;
        // Only the low two bits of type are used, so type 3 gives 0x1C | 0x60 = 0x7C.
        buffer[16] |= (byte) (((type & 0x3)) << 5);
    }

    void setPayloadLength(int length) {
        // Stores the length in 32-bit words minus one, so 16 bytes gives 3. Lengths under 4 give
        // -1, written as 0xFF 0xFF.
        int value = ((length / 4) - 1);
        buffer[6] = (byte) ((value >> 8) & 0xff);
        buffer[7] = (byte) (value & 0xff); // Payload Length 16 bits
    }

    void setTimestamp(int timestamp) {
        buffer[8] = (byte) ((timestamp >> 24) & 0xff);
        buffer[9] = (byte) ((timestamp >> 16) & 0xff);
        buffer[10] = (byte) ((timestamp >> 8) & 0xff);
        buffer[11] = (byte) (timestamp & 0xff);
    }

    void setSessionId(long timestamp) {
        buffer[12] = (byte) ((timestamp >> 56) & 0xff);
        buffer[13] = (byte) ((timestamp >> 48) & 0xff);
        buffer[14] = (byte) ((timestamp >> 40) & 0xff);
        buffer[15] = (byte) ((timestamp >> 32) & 0xff);
        buffer[16] = (byte) ((timestamp >> 24) & 0xff);
        buffer[17] = (byte) ((timestamp >> 16) & 0xff);
        buffer[18] = (byte) ((timestamp >> 8) & 0xff);
        buffer[19] = (byte) (timestamp & 0xff);
    }

    void setSampleInfo(short s) {
        buffer[16] = (byte) (0x0 & 0xff);
        buffer[17] = (byte) (0x10 & 0xff);
        // Bytes 18-19 hold s shifted left by 3 as a 16-bit value, so 1000 gives 0x1F 0x40. Bits of
        // s above the 13th are lost.
        buffer[18] = (byte) ((s >> 5) & 0xff);
        buffer[19] = (byte) ((s << 3) & 0xff);
    }

    void setExtTimestamp(long s) {
        buffer[20] = (byte) ((s >> 24) & 0xff);
        buffer[21] = (byte) ((s >> 16) & 0xff);
        buffer[22] = (byte) ((s >> 8) & 0xff);
        buffer[23] = (byte) ((s) & 0xff);
    }

    RtpHeaderWriter withVersion(byte version) {
        // ORs into byte 4, so repeated calls add bits instead of replacing them. Version 2 gives
        // 0x80.
        buffer[4] |= (version & 0x3) << 6;
        return this;
    }

    RtpHeaderWriter withPayloadType(byte type) {
        buffer[5] |= (byte) (type & 0x7f);
        return this;
    }

    RtpHeaderWriter withMarker(byte value) {
        buffer[5] |= (byte) ((value & 0x1) << 7);
        return this;
    }

    RtpHeaderWriter withTimestamp(int timestamp) {
        buffer[8] = (byte) ((timestamp >> 24) & 0xff);
        buffer[9] = (byte) ((timestamp >> 16) & 0xff);
        buffer[10] = (byte) ((timestamp >> 8) & 0xff);
        buffer[11] = (byte) (timestamp & 0xff);
        return this;
    }

    RtpHeaderWriter withSsrc(int value) {
        buffer[12] = (byte) ((value >> 24) & 0xff); /* SSRC 32 bits */
        buffer[13] = (byte) ((value >> 16) & 0xff); /* SSRC 32 bits */
        buffer[14] = (byte) ((value >> 8) & 0xff); /* SSRC 32 bits */
        buffer[15] = (byte) (value & 0xff); /* SSRC 32 bits */
        return this;
    }

    RtpHeaderWriter withPayloadLength(int length) {
        buffer[6] = (byte) ((length >> 8) & 0xff);
        buffer[7] = (byte) (length & 0xff); // Payload Length 16 bits
        return this;
    }


}
