/*
 * Holds one encoded audio or video sample in a fixed-size buffer, together with its frame number,
 * MIME type, timing and codec flags. The static factories set the type; audio is always AAC, and
 * only the extra-data factory marks a frame as carrying extra data. Callers fill the buffer and
 * then set the flags, presentation time and decode time. isKeyFrame trusts the codec key-frame
 * flag first and, for AVC, falls back to reading the NAL header.
 */
package app.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;

class Frame {

    enum FrameType {
        VIDEO, AUDIO
    }

    private final byte[] buffer;
    private final long frameNumber;
    private final String mimeType;
    private final FrameType type;
    private long presentationTime;
    private int flags;
    /**
     * Stays -1 until setDts is called, so -1 means no decode time has been given.
     */
    private long dts;
    private byte[] extraData;
    private boolean hasExtraData;

    private Frame(long frameNumber, FrameType type, String mimeType, int size) {
        this.frameNumber = frameNumber;
        this.type = type;
        this.mimeType = mimeType;
        this.dts = -1;
        // Zero-filled and sized once; its length fixes getDataLength, so the buffer is never
        // resized.
        buffer = new byte[size];
    }

    static Frame createAudio(long frameNumber, int size) {
        return new Frame(frameNumber, FrameType.AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC, size);
    }

    static Frame createVideo(long frameNumber, String mimeType, int size) {
        return new Frame(frameNumber, FrameType.VIDEO, mimeType, size);
    }

    static Frame createVideoWithExtraData(long frameNumber, String mimeType, int size, byte[] extraData) {
        Frame frame = new Frame(frameNumber, FrameType.VIDEO, mimeType, size);
        frame.hasExtraData = true;
        frame.extraData = extraData;
        return frame;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setDts(long dts) {
        this.dts = dts;
    }

    byte[] getBuffer() {
        return buffer;
    }

    int getFlags() {
        return flags;
    }

    void setPresentationTime(long presentationTime) {
        this.presentationTime = presentationTime;
    }

    long getFrameNumber() {
        return frameNumber;
    }

    long getDts() {
        return dts;
    }

    FrameType getType() {
        return type;
    }

    /**
     * Payload size after the start code: a 100-byte buffer behind a 4-byte start code gives 96.
     */
    int getDataLength() {
        return getBuffer().length - getHeaderLength();
    }

    int getHeaderLength() {
        return VideoEncoderBase.START_CODE.length;
    }

    byte[] getExtraData() {
        return extraData;
    }

    long getPresentationTime() {
        return presentationTime;
    }

    boolean hasExtraData() {
        return hasExtraData;
    }

    /**
     * Throws for audio frames, so callers must check getType first. Video counts as a key frame
     * when the codec flag is set or, for AVC only, when the NAL header shows a referenced IDR
     * slice; every other case returns false.
     */
    boolean isKeyFrame() {

        if (FrameType.VIDEO == type) {
            if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                return true;
            }
            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                // Reads the NAL header that follows the start code, so the buffer must hold at
                // least five bytes. For example, 0x65 gives nal_ref_idc 3 and type 5, an IDR
                // slice, so it counts as a key frame.
                int nal_ref_idc = buffer[4] >> 5 & 0x3;
                int nal_unit_type = buffer[4] & 0x1F;

                // referenced IDR slice
                if (nal_ref_idc != 0) {
                    if (nal_unit_type == 5) {
                        return true;
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("not applicable to audio frame");
        }

        return false;
    }
}
