/*
 * Builds per-frame timecode SEI NAL units for H.264 or H.265 and rewrites parameter sets using the
 * configured frame rate. advanceClock and getSei share one clock that converts camera timestamps.
 * For AVC, updateSps should run before getSei, because a positive recovery delay from the SPS
 * replaces the default 24-bit width of a zero field in each SEI.
 */
package app.camera;

import android.util.Log;

import java.nio.ByteBuffer;

import app.camera.BitStreamErrors.BitWriteException;

public class SeiGenerator {
    
    /**
     * maxDelay starts at 24 and is replaced only by a positive recovery delay found in updateSps.
     */
    SeiGenerator(VideoConfig config) {
        this.mimeType = config.codec;
        this.frameRate = config.fps;
        this.timestampClock = new TrustedClock();
        this.maxDelay = 24;
    }
    
    static final byte[] seiHeader = new byte[]{9, -16, 0, 0, 0, 1};
    private final String mimeType;
    private final float frameRate;
    private final TrustedClock timestampClock;
    private int maxDelay;
    
    /**
     * Writes into a fixed 100-byte buffer in this order: header, a size slot filled after the
     * payload, timecode fields, alignment and a 0x80 trailing byte. Returns null if the writer
     * throws BitWriteException.
     */
    private byte[] buildAvcSei(long timestampUs) {
        long trustedTime = timestampClock.toTrustedTime(timestampUs);
        byte[] bytes = new byte[100];
        BitStreamWriter writer = new BitStreamWriter(null, bytes);
        try {
            writer.writeBit(0);
            writer.writeLongBits(0x00, 2); // nal_ref_idc
            writer.writeLongBits(0x06, 5); // nal_unit_type
            writer.writeLongBits(0x01, 8); // payload_type
            writer.reserveSize(); // payload_size
            
            writer.writeLongBits(0x00, 4);
            writer.writeBit(1);
            writer.writeLongBits(0x00, 2);
            writer.writeBit(0);
            writer.writeLongBits(0x00, 5);
            writer.writeBit(1);
            writer.writeBit(0);
            writer.writeBit(0);
            
            // The time is treated as milliseconds and wraps at 24 hours. For example, 3,725,500 at
            // 30 fps gives 500 ms, so 500*30/1000 = 15 frames, and 3725 s, so 1 h, 2 min and 5 s.
            // The frame rate is truncated first, so 29.97 counts as 29.
            long msTime = trustedTime % 1000L;
            long numFrames = msTime * (int) this.frameRate / 1000L;
            long timeInSeconds = trustedTime / 1000L;
            int hours = (int) (timeInSeconds / 3600L % 24L);
            int minutes = (int) (timeInSeconds / 60L % 60L);
            int seconds = (int) (timeInSeconds % 60L);
            writer.writeLongBits(numFrames, 8);
            writer.writeLongBits(seconds, 6);
            writer.writeLongBits(minutes, 6);
            writer.writeLongBits(hours, 5);
            
            // This zero field is maxDelay bits wide.
            if (this.maxDelay > 0) {
                writer.writeLongBits(0L, this.maxDelay);
            }
            
            // The size is set before alignment and the trailing byte, so it covers only the bits
            // written after reserveSize.
            writer.writeSize();
            writer.alignToByte();
            writer.writeLongBits(128L, 8);
            
            // Rounds the bit count up to whole bytes, for example 83 bits to 11, so only the used
            // part of the buffer is passed on.
            return NalUtils.addEmulationBytes(bytes, (writer.getBitCount() + 7) / 8);
        } catch (BitWriteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Follows the same flow as buildAvcSei, with an H.265 NAL header, 9 bits for frames and a
     * fixed 5-bit zero tail instead of the maxDelay field.
     */
    private byte[] buildHevcSei(long timestampUs) {
        long trustedTime = timestampClock.toTrustedTime(timestampUs);
        byte[] bytes = new byte[100];
        BitStreamWriter writer = new BitStreamWriter(null, bytes);
        try {
            writer.writeBit(0);
            writer.writeLongBits(0x27, 6); // nal_unit_type
            writer.writeLongBits(0x00, 6); // nuh_layer_id
            writer.writeLongBits(0x01, 3); // nuh_temporal_id_plus1
            writer.writeLongBits(-120L, 8); // payload_type
            writer.reserveSize(); // payload_size
            writer.writeLongBits(1L, 2);
            writer.writeBit(1);
            writer.writeBit(1);
            writer.writeLongBits(0L, 5);
            writer.writeBit(1);
            writer.writeBit(0);
            writer.writeBit(0);
            long msTime = trustedTime % 1000L;
            long numFrames = msTime * (int) this.frameRate / 1000L;
            long timeInSeconds = trustedTime / 1000L;
            int hours = (int) (timeInSeconds / 3600L % 24L);
            int minutes = (int) (timeInSeconds / 60L % 60L);
            int seconds = (int) (timeInSeconds % 60L);
            
            writer.writeLongBits(numFrames, 9);
            writer.writeLongBits(seconds, 6);
            writer.writeLongBits(minutes, 6);
            writer.writeLongBits(hours, 5);
            writer.writeLongBits(0L, 5);
            
            writer.writeSize();
            writer.alignToByte();
            writer.writeLongBits(128L, 8);
            
            return NalUtils.addEmulationBytes(bytes, (writer.getBitCount() + 7) / 8);
        } catch (BitWriteException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Any codec other than exactly "video/avc", null included, gets the HEVC layout.
     */
    public byte[] getSei(long timestampUs) {
        return "video/avc".equals(this.mimeType) ? this.buildAvcSei(timestampUs) : this.buildHevcSei(timestampUs);
    }
    
    /**
     * Reads every remaining byte of sps, which leaves its position at the limit. Logs the bytes as
     * hex before and after re-encoding.
     */
    public byte[] updateSps(ByteBuffer sps) {
        int length = sps.limit() - sps.position();
        byte[] sourceSps = new byte[length];
        sps.get(sourceSps, 0, sps.limit() - sps.position());
        
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Source SPS: ");
        for (byte b : sourceSps) {
            stringBuilder.append(String.format("%02X ", b));
        }
        Log.i("SeiGenerator", stringBuilder.toString());
        
        SpsParser parser = new SpsParser();
        byte[] updatedSps = parser.reencodeSps(sourceSps, this.frameRate);
        // A zero or negative delay keeps the previous width.
        if (parser.spsInfo.recoveryDelay > 0) {
            this.maxDelay = parser.spsInfo.recoveryDelay;
        }
        
        stringBuilder = new StringBuilder();
        stringBuilder.append("Updated SPS: ");
        for (byte b : updatedSps) {
            stringBuilder.append(String.format("%02X ", b));
        }
        Log.i("SeiGenerator", stringBuilder.toString());
        
        return updatedSps;
    }
    
    public void advanceClock(long timestampUs) {
        this.timestampClock.updateTrustedTime(timestampUs);
    }
    
    /**
     * Uses the same logging as updateSps, but parses a VPS array with H265VpsParser.
     */
    public byte[] updateVps(byte[] sourceVps) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Source VPS: ");
        for (byte b : sourceVps) {
            stringBuilder.append(String.format("%02X ", b));
        }
        Log.i("SeiGenerator", stringBuilder.toString());
        
        H265VpsParser parser = new H265VpsParser();
        byte[] updatedVps = parser.parseVps(sourceVps, this.frameRate);
        // A VPS that cannot be parsed is sent as it came.
        if (updatedVps == null) {
            updatedVps = sourceVps;
        }
        
        stringBuilder = new StringBuilder();
        stringBuilder.append("Updated VPS: ");
        for (byte b : updatedVps) {
            stringBuilder.append(String.format("%02X ", b));
        }
        Log.i("SeiGenerator", stringBuilder.toString());
        
        return updatedVps;
    }
    
}
