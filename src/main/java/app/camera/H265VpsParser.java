/*
 * Rewrites an H.265 video parameter set so that it carries timing info for a given frame rate.
 * parseVps strips emulation-prevention bytes, then walks the VPS header fields through bitWriter
 * up to the layer-set flags. It then writes timing fields, the extension flag and a stop bit, and
 * adds emulation-prevention bytes back to the written bytes. readProfileTierLevel relies on the
 * bitWriter that parseVps sets up, so it works only when called from there. Malformed or short
 * input makes parseVps return null.
 */
package app.camera;

import android.util.Log;

public class H265VpsParser {

    protected float frameRate = 30.0f;

    protected BitStreamWriter bitWriter;

    H265VpsParser() {
    }

    /**
     * maxSubLayers is vps_max_sub_layers_minus1, so it counts the sub-layers after the first. With
     * 0, only the 96 general bits are consumed.
     */
    void readProfileTierLevel(int maxSubLayers) throws BitReader.EndOfDataException {
        // 2 b - general profile space
        // 1 b - general tier flag
        // 5 b - general profile idc
        int generalProfile = bitWriter.readByte();
        // 32 b - general profile compatibility flags
        bitWriter.skipBitsChecked(32);
        // 48 b - general constraint flags
        bitWriter.skipBitsChecked(48);
        // 8 b - general level idc
        bitWriter.readByte();

        if (maxSubLayers == 0) {
            return;
        }

        // Eight slots cover the largest value a 3-bit minus1 field allows, which is 7.
        Boolean[] subLayerProfilePresentFlag = new Boolean[8];
        Boolean[] subLayerLevelPresentFlag = new Boolean[8];

        for (int i = 0; i < maxSubLayers; i++) {
            subLayerProfilePresentFlag[i] = bitWriter.readBit() != 0;
            subLayerLevelPresentFlag[i] = bitWriter.readBit() != 0;
        }

        if (maxSubLayers > 0) {
            // reserved_zero 2 bits
            int skipCount = (8 - maxSubLayers) * 2;
            // Two bits are skipped for each unused slot up to 8. With 2, 12 reserved bits are
            // skipped, which pads the 4 flag bits out to 16.
            bitWriter.skipBitsChecked(skipCount);
        }
        for (int i = 0; i < maxSubLayers; i++) {
            if (subLayerProfilePresentFlag[i]) {
                bitWriter.skipBitsChecked(88); // sub_layer_profile_space[i] u(2), sub_layer_tier_flag[i] u(1), etc.
            }
            if (subLayerLevelPresentFlag[i]) {
                bitWriter.skipBitsChecked(8); // sub_layer_level_idc[i] u(8)
            }
        }
    }

    byte[] parseVps(byte[] vps, float frameRate) {

        byte[] novps = null;
        try {
            byte[] data = NalUtils.stripEmulationBytes(vps);
            // Spare room for fields written beyond the input length; the timing block below adds
            // 67 bits on its own.
            int extra = 64;
            byte[] result = new byte[data.length + extra];
            bitWriter = new BitStreamWriter(data, result);
            this.frameRate = frameRate;
            // This is forbidden_zero_bit; a set bit means the input is not a valid NAL header.
            int b = bitWriter.readBit();
            if (b != 0) {
                return novps;
            }
            int nal_unit_type = bitWriter.readBits(6);
            // Type 32 is the VPS NAL unit type in H.265.
            if (nal_unit_type != 32) {
                Log.e("H265VpsParser", "!! NAL Unit is not VPS");
                return novps;
            }
            int nuh_layer_id = bitWriter.readBits(6);
            int nuh_temporal_id_plus1 = bitWriter.readBits(3);

            int vps_video_parameter_set_id = bitWriter.readBits(4);
            int vps_base_layer_internal_flag = bitWriter.readBit();
            int vps_base_layer_available_flag = bitWriter.readBit();
            int vps_max_layers_minus1 = bitWriter.readBits(6);
            int vps_max_sub_layers_minus1 = bitWriter.readBits(3);
            int vps_temporal_id_nesting_flag = bitWriter.readBit();
            bitWriter.skipBitsChecked(16); // 0xffff

            // profile_tier_level( 1, vps_max_sub_layers_minus1 )
            int maxSubLayers = vps_max_sub_layers_minus1;
            {
                readProfileTierLevel(maxSubLayers);
            }

            int vps_sub_layer_ordering_info_present_flag = bitWriter.readBit();
            // Without per-sub-layer ordering info, only one set is coded, for the highest
            // sub-layer. With a minus1 value of 2 and the flag at 0, one iteration runs instead of
            // three.
            int i = (vps_sub_layer_ordering_info_present_flag == 0) ? vps_max_sub_layers_minus1 : 0;
            while (i <= vps_max_sub_layers_minus1) {
                int vps_max_dec_pic_buffering_minus1 = bitWriter.readUnsignedExpGolomb();  // ue(v) max_dec_pic_buffering_minus1[i]
                int vps_max_num_reorder_pics = bitWriter.readUnsignedExpGolomb(); // ue(v) max_num_reorder_pics[ i ]
                int vps_max_latency_increase_plus1 = bitWriter.readUnsignedExpGolomb(); // ue(v) max_latency_increase_plus1[ i ]
                i++;
            }
            int vps_max_layer_id = bitWriter.readBits(6); // u(6)
            int NumLayerSets = bitWriter.readUnsignedExpGolomb() + 1; // ue(v)

            // layer_id_included_flag bits for every layer set after the first
            int skipCount2 = (NumLayerSets - 1) * (vps_max_layer_id + 1);
            // Skips one layer_id_included_flag per layer ID for each layer set after set 0. Three
            // sets with a max layer ID of 1 skip 4 bits.
            if (skipCount2 > 0) {
                bitWriter.skipBitsChecked(skipCount2);
            }

            // The rest of the input VPS is not read; the timing info and extension flag are
            // written instead.
            if (frameRate > 0) {
                bitWriter.writeBit(1); // vps_timing_info_present_flag
                // Time scale divided by units per tick gives the rate, so 30 fps is written as
                // 30000 / 1000.
                bitWriter.writeLongBits(1000, 32); // vps_num_units_in_tick // v_frame_rate_den
                bitWriter.writeLongBits((int) (frameRate * 1000), 32); // vps_time_scale // v_frame_rate_num
                bitWriter.writeBit(0); // vps_poc_proportional_to_timing_flag
                // A single 1 bit is the ue(v) code for 0, so no HRD parameter sets follow.
                bitWriter.writeBit(1); // vps_num_hrd_parameters
            } else {
                bitWriter.writeBit(0); // vps_timing_info_present_flag
            }

            bitWriter.writeBit(0); // vps_extension_flag
            bitWriter.writeStopBit();
            // Rounds the bit count up to whole bytes; for example, 203 bits give 26 bytes.
            novps = NalUtils.addEmulationBytes(result, (bitWriter.getBitCount() + 7) / 8);
        } catch (Exception e) {
            // Parse errors, including running out of input bits, end here and leave the result
            // null.
            e.printStackTrace();
        }
        return novps;
    }
}
