package app.camera;

import android.util.Log;

/**
 * Rewrites an H.264 SPS so that its VUI carries timing for the configured frame rate and the
 * picture structure flag that picture timing SEI needs. The fields before the VUI are copied bit
 * for bit; HRD parameters are dropped, because the SEI carries no HRD delays.
 */
class SpsParser extends H265VpsParser {

    SpsParams spsInfo = new SpsParams();

    /**
     * Returns the SPS unchanged when it is not an SPS or cannot be parsed.
     */
    byte[] reencodeSps(byte[] sps, float frameRate) {
        try {
            byte[] data = NalUtils.stripEmulationBytes(sps);
            byte[] result = new byte[data.length + 64];
            bitWriter = new BitStreamWriter(data, result);
            this.frameRate = frameRate;
            bitWriter.readBit(); // forbidden_zero_bit
            bitWriter.readBits(2); // nal_ref_idc
            if (bitWriter.readBits(5) != 7) {
                Log.e("SpsParser", "!! NAL Unit is not SPS");
                return sps;
            }
            spsInfo.profileIdc = bitWriter.readByte();
            bitWriter.readByte(); // constraint flags
            bitWriter.readByte(); // level_idc
            bitWriter.readUnsignedExpGolomb(); // seq_parameter_set_id
            int p = spsInfo.profileIdc;
            if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86
                    || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135) {
                int chromaFormatIdc = bitWriter.readUnsignedExpGolomb();
                if (chromaFormatIdc == 3) {
                    bitWriter.readBit(); // separate_colour_plane_flag
                }
                bitWriter.readUnsignedExpGolomb(); // bit_depth_luma_minus8
                bitWriter.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
                bitWriter.readBit(); // qpprime_y_zero_transform_bypass_flag
                if (bitWriter.readBit() != 0) { // seq_scaling_matrix_present_flag
                    for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
                        if (bitWriter.readBit() != 0) {
                            skipScalingList(i < 6 ? 16 : 64);
                        }
                    }
                }
            }
            bitWriter.readUnsignedExpGolomb(); // log2_max_frame_num_minus4
            int picOrderCntType = bitWriter.readUnsignedExpGolomb();
            if (picOrderCntType == 0) {
                bitWriter.readUnsignedExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
            } else if (picOrderCntType == 1) {
                bitWriter.readBit(); // delta_pic_order_always_zero_flag
                bitWriter.readSignedExpGolomb(); // offset_for_non_ref_pic
                bitWriter.readSignedExpGolomb(); // offset_for_top_to_bottom_field
                int cycle = bitWriter.readUnsignedExpGolomb();
                for (int i = 0; i < cycle; i++) {
                    bitWriter.readSignedExpGolomb(); // offset_for_ref_frame[i]
                }
            }
            spsInfo.maxRefFrames = bitWriter.readUnsignedExpGolomb();
            bitWriter.readBit(); // gaps_in_frame_num_value_allowed_flag
            bitWriter.readUnsignedExpGolomb(); // pic_width_in_mbs_minus1
            bitWriter.readUnsignedExpGolomb(); // pic_height_in_map_units_minus1
            if (bitWriter.readBit() == 0) { // frame_mbs_only_flag
                bitWriter.readBit(); // mb_adaptive_frame_field_flag
            }
            bitWriter.readBit(); // direct_8x8_inference_flag
            if (bitWriter.readBit() != 0) { // frame_cropping_flag
                for (int i = 0; i < 4; i++) {
                    bitWriter.readUnsignedExpGolomb();
                }
            }
            // Everything so far was copied, so the output bit count is the input position.
            int vuiPresent = bitWriter.transferBit(1);
            BitReader vui = new BitReader(data, data.length);
            vui.skipBits(bitWriter.getBitCount());
            writeVui(vui, vuiPresent != 0);
            bitWriter.writeStopBit();
            return NalUtils.addEmulationBytes(result, (bitWriter.getBitCount() + 7) / 8);
        } catch (Exception e) {
            Log.e("SpsParser", Log.getStackTraceString(e));
            return sps;
        }
    }

    private void skipScalingList(int size) throws BitReader.EndOfDataException {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + bitWriter.readSignedExpGolomb() + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }

    /**
     * Reads the old VUI, if present, and writes the new one: aspect ratio, overscan, video signal,
     * chroma location and bitstream restriction are kept; timing is replaced.
     */
    private void writeVui(BitReader in, boolean present) throws BitReader.EndOfDataException {
        if (copyFlag(in, present)) { // aspect_ratio_info_present_flag
            int aspectRatioIdc = copy(in, 8);
            if (aspectRatioIdc == 255) { // Extended_SAR
                copy(in, 16);
                copy(in, 16);
            }
        }
        if (copyFlag(in, present)) { // overscan_info_present_flag
            copy(in, 1);
        }
        if (copyFlag(in, present)) { // video_signal_type_present_flag
            copy(in, 4);
            if (copy(in, 1) != 0) { // colour_description_present_flag
                copy(in, 24);
            }
        }
        if (copyFlag(in, present)) { // chroma_loc_info_present_flag
            writeUnsignedExpGolomb(in.readUnsignedExpGolomb());
            writeUnsignedExpGolomb(in.readUnsignedExpGolomb());
        }
        if (present) {
            spsInfo.hasTiming = in.readBit() != 0;
            if (spsInfo.hasTiming) {
                spsInfo.timingUnits = (int) read(in, 32);
                read(in, 32); // time_scale
                read(in, 1); // fixed_frame_rate_flag
            }
            boolean nalHrd = in.readBit() != 0;
            if (nalHrd) {
                skipHrd(in);
            }
            boolean vclHrd = in.readBit() != 0;
            if (vclHrd) {
                skipHrd(in);
            }
            if (nalHrd || vclHrd) {
                in.readBit(); // low_delay_hrd_flag
            }
            in.readBit(); // pic_struct_present_flag
        }
        // H.264 counts two ticks per frame: 30 fps gives 60000 over 1000.
        bitWriter.writeBit(1); // timing_info_present_flag
        bitWriter.writeLongBits(1000, 32); // num_units_in_tick
        bitWriter.writeLongBits((long) (frameRate * 2000), 32); // time_scale
        bitWriter.writeBit(1); // fixed_frame_rate_flag
        spsInfo.fixedFrameRate = true;
        bitWriter.writeBit(0); // nal_hrd_parameters_present_flag
        bitWriter.writeBit(0); // vcl_hrd_parameters_present_flag
        bitWriter.writeBit(1); // pic_struct_present_flag
        // Without HRD parameters time_offset_length is inferred to be 24.
        spsInfo.recoveryDelay = 24;
        if (copyFlag(in, present)) { // bitstream_restriction_flag
            copy(in, 1); // motion_vectors_over_pic_boundaries_flag
            for (int i = 0; i < 6; i++) {
                writeUnsignedExpGolomb(in.readUnsignedExpGolomb());
            }
        }
    }

    private void skipHrd(BitReader in) throws BitReader.EndOfDataException {
        int cpbCount = in.readUnsignedExpGolomb() + 1;
        read(in, 8); // bit_rate_scale, cpb_size_scale
        for (int i = 0; i < cpbCount; i++) {
            in.readUnsignedExpGolomb(); // bit_rate_value_minus1
            in.readUnsignedExpGolomb(); // cpb_size_value_minus1
            in.readBit(); // cbr_flag
        }
        read(in, 20); // four 5-bit lengths
    }

    /**
     * Reads a flag and writes it; without an old VUI nothing is read and 0 is written.
     */
    private boolean copyFlag(BitReader in, boolean present) throws BitReader.EndOfDataException {
        if (present) {
            return copy(in, 1) != 0;
        }
        bitWriter.writeBit(0);
        return false;
    }

    private int copy(BitReader in, int bits) throws BitReader.EndOfDataException {
        long value = read(in, bits);
        bitWriter.writeLongBits(value, bits);
        return (int) value;
    }

    private static long read(BitReader in, int bits) throws BitReader.EndOfDataException {
        long value = 0;
        for (int left = bits; left > 0; left -= 8) {
            int n = Math.min(8, left);
            value = (value << n) | (n == 8 ? in.readByte() & 0xFF : in.readBits(n));
        }
        return value;
    }

    private void writeUnsignedExpGolomb(int value) throws BitReader.EndOfDataException {
        long code = value + 1L;
        int length = 64 - Long.numberOfLeadingZeros(code);
        bitWriter.writeLongBits(0, length - 1);
        bitWriter.writeLongBits(code, length);
    }
}
