/*
 * Checks the bit-level H.264/H.265 helpers: emulation-prevention escaping, the bit reader, the
 * copying bit writer, SPS and VPS re-encoding that inserts timing for a frame rate, and SEI
 * generation. Expected bitstreams are built from readable bit strings with bits() and from
 * fixed-width numbers with bin(). Rewritten NAL units are compared after
 * NalUtils.stripEmulationBytes, so escape bytes do not affect the field-level comparisons.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitstreamRulesTest {

    /**
     * Bytes from a string of bits, spaces ignored, padded with zeros to a whole byte.
     */
    static byte[] bits(String text) {
        // Bits fill each byte from its most significant end: "1 01" becomes "101", (3 + 7) / 8 = 1
        // byte is allocated, and bits 0 and 2 set 0x80 and 0x20, giving 0xA0.
        String s = text.replace(" ", "");
        byte[] out = new byte[(s.length() + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1') {
                out[i / 8] |= 1 << (7 - i % 8);
            }
        }
        return out;
    }

    /**
     * Left-pads the binary form with zeros up to width, so bin(5, 4) is "0101"; a value wider than
     * width is kept whole, not cut.
     */
    static String bin(long value, int width) {
        StringBuilder s = new StringBuilder(Long.toBinaryString(value));
        while (s.length() < width) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    @Test
    public void emulationPreventionEscapesUpToTheLastByteAndStrips() {
        // The bytes 0, 0, 1 end the unit, so an escape byte 3 must still be inserted before the
        // final byte; stripping removes it and returns the original four bytes.
        byte[] nal = {0x11, 0, 0, 1};
        byte[] escaped = NalUtils.addEmulationBytes(nal, nal.length);
        assertArrayEquals(new byte[]{0x11, 0, 0, 3, 1}, escaped);
        assertArrayEquals(nal, NalUtils.stripEmulationBytes(escaped));
    }

    @Test
    public void bitReaderAndWriterHandleBytesAboveSevenAndTheLastBits() throws Exception {
        // 15 leading zeros put the 8-bit part of the code on a byte boundary
        BitReader reader = new BitReader(bits("000000000000000 1 11111111 1111111"), 4);
        // Unsigned Exp-Golomb: 15 leading zeros, the marker 1, then 15 bits that are all ones,
        // giving 2^15 - 1 + 32767 = 65534.
        assertEquals(65534, reader.readUnsignedExpGolomb());
        // With a one-byte buffer the second readBits(4) must still take the last four bits, high
        // half first: 0xA5 gives 0xA, then 0x5.
        BitReader last = new BitReader(new byte[]{(byte) 0xA5}, 1);
        assertEquals(0xA, last.readBits(4));
        assertEquals(0x5, last.readBits(4));
        // the writer copies what it reads and may fill its last byte from the middle of it
        BitStreamWriter writer = new BitStreamWriter(new byte[]{(byte) 0xA5}, new byte[1]);
        // Reads of 3 bits and then 5 bits copy the whole byte through, so the output buffer ends
        // equal to the input.
        writer.readBits(3);
        writer.readBits(5);
        assertArrayEquals(new byte[]{(byte) 0xA5}, writer.buffer);
    }

    /**
     * A baseline SPS without VUI, up to and including vui_parameters_present_flag.
     */
    private static final String SPS_HEAD = "01100111 01000010 11000000 00011111 1 1 011 010 0 0000001010000 00000101101 1 1 0";

    @Test
    public void spsGetsTimingForTheFrameRateAndKeepsItWhenRewrittenAgain() {
        byte[] sps = bits(SPS_HEAD + "0 1");
        // By H.264's rule fps = time_scale / (2 × num_units_in_tick), the tick of 1000 and time
        // scale of 60000 give 60000 / 2000 = 30, the rate passed to reencodeSps.
        String timing = "1" + bin(1000, 32) + bin(60000, 32) + "1";
        byte[] expected = bits(SPS_HEAD + "1 0000" + timing + "00 1 0 1");
        SpsParser parser = new SpsParser();
        // reencodeSps returns an escaped NAL, hence the strip before comparing; the parser also
        // keeps the fields it parsed in spsInfo, which are checked just below.
        byte[] updated = parser.reencodeSps(sps, 30);
        assertArrayEquals(expected, NalUtils.stripEmulationBytes(updated));
        assertEquals(66, parser.spsInfo.profileIdc);
        assertEquals(1, parser.spsInfo.maxRefFrames);
        // Feeding the output back in with the same frame rate returns identical bytes, so an SPS
        // that already carries timing is not changed a second time.
        assertArrayEquals(updated, new SpsParser().reencodeSps(updated, 30));
    }

    @Test
    public void vpsWithTwoOrderedSubLayersGetsTiming() {
        // The head is assembled field by field, and the tail adds a timing block of 1000 units per
        // tick on a 30000 time scale; H.265 divides time scale by tick, so 30000 / 1000 = 30 fps.
        String head = "0 100000 000000 001" + "0000 1 1 000000 001 1" + bin(0xFFFF, 16)
                + bin(1, 8) + bin(0x60000000L, 32) + bin(0, 48) + bin(93, 8) + "00" + bin(0, 14)
                + "1" + "00101 1 1" + "00101 1 1" + "000000 1";
        byte[] vps = bits(head + "0 0 1");
        String tail = "1" + bin(1000, 32) + bin(30000, 32) + "0 1" + "0" + "1";
        byte[] updated = new H265VpsParser().parseVps(vps, 30);
        assertArrayEquals(bits(head + tail), NalUtils.stripEmulationBytes(updated));
    }

    @Test
    public void seiCarriesPictureTimingInSizedPayload() {
        VideoConfig config = new VideoConfig();
        config.codec = "video/avc";
        config.fps = 30;
        // The SEI is stripped first, so the length counts the raw NAL: 1 header byte + 1 payload
        // type + 1 size + 9 payload + 1 trailing byte = 13.
        byte[] avc = NalUtils.stripEmulationBytes(new SeiGenerator(config).getSei(1_000_000));
        // NAL type 6, payload type 1 (pic_timing), 9 payload bytes, trailing bits
        assertEquals(13, avc.length);
        assertArrayEquals(new byte[]{6, 1, 9}, new byte[]{avc[0], avc[1], avc[2]});
        assertEquals((byte) 0x80, avc[12]);
        // Switching the codec on the same config yields an HEVC SEI with a two-byte NAL header: 2
        // + 1 type + 1 size + 6 payload + 1 trailing = 11 bytes.
        config.codec = "video/hevc";
        byte[] hevc = NalUtils.stripEmulationBytes(new SeiGenerator(config).getSei(1_000_000));
        // NAL type 39, payload type 136 (time code), 6 payload bytes
        assertArrayEquals(new byte[]{0x4E, 1, (byte) 136, 6}, new byte[]{hevc[0], hevc[1], hevc[2], hevc[3]});
        assertEquals(11, hevc.length);
    }
}
