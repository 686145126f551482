/*
 * Keeps recent encoded audio and video frames in a fixed ring. Each frame's index, also stored as
 * its dts, picks slot index modulo capacity, and writeIndex counts every frame ever added.
 * addFrame appends frames and, when a window is set with setMaxDuration, moves a late frame back
 * into presentation order if readers have not reached that point. readFrame hands frames to
 * readers by index and records how far they got, which in turn limits those moves. readFrame,
 * addFrame and getBacklog synchronize on the buffer, while the AAC header, the stream config and a
 * rate estimate from video timestamps are published through volatile fields.
 */
package app.camera;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class StreamBuffer {
    private static final Map aacObjectTypes;
    private static final Map sampleRates;
    private final int historySize = 10;
    private volatile AacHeader aacHeader;
    private volatile StreamConfig config;
    protected int capacity;
    protected Frame[] frames;
    /**
     * Index the next frame will take; it only grows, so writeIndex minus an index tells how many
     * frames ago that index was written, even after the ring wraps.
     */
    protected long writeIndex = 0;
    /**
     * Highest index holding an audio frame.
     */
    private long lastAudioIndex;
    /**
     * lastAudioRead and lastVideoRead hold the highest index a reader has taken for each type,
     * because dts equals the index. They are not media times.
     */
    private long lastAudioRead;
    /**
     * Highest index holding a video frame; lastKeyframeIndex tracks video keyframes the same way
     * and stays -1 while there are none.
     */
    private long lastVideoIndex;
    private long lastVideoRead;
    private long lastKeyframeIndex;
    /**
     * Reader window in frames, compared against index differences; 0 turns off both reordering and
     * the holding back of the newest frames.
     */
    private long maxDuration;
    /**
     * warmupCount counts down the first ten gaps, and bitrate stays -1 until all ten are summed in
     * durationSum; lastTimestamp is -1 before the first video frame.
     */
    private int warmupCount = historySize;
    private long durationSum = 0;
    private long lastTimestamp = -1;
    private volatile double bitrate = -1;

    StreamBuffer(int capacity) {
        this.capacity = capacity;
        this.frames = new Frame[capacity];
        lastAudioIndex = 0;
        lastAudioRead = 0;
        lastVideoIndex = 0;
        lastVideoRead = 0;
        lastKeyframeIndex = -1;
        maxDuration = 0;
    }

    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Walks back from the newest frame while the earlier frame's presentation time is not below
     * the new one, and returns the index just after the last earlier frame. With times 100, 200
     * and 300 at indices 5 to 7 and writeIndex 8, a frame at 150 gets index 6, and equal times
     * place the new frame before them. The walk stops one frame short of a full ring, since the
     * shift in addFrame overwrites slot writeIndex - capacity.
     */
    private long findInsertIndex(final Frame newFrame) {
        long targetTime = newFrame.getPresentationTime();
        long index = writeIndex;
        long minIndex = Math.max(0, index - capacity + 1);
        while (index > minIndex) {
            Frame current = frames[(int) ((index - 1) % capacity)];
            if (current.getPresentationTime() < targetTime) {
                break;
            }
            index--;
        }
        return index;
    }

    /**
     * The MPEG-4 sampling frequency index table; indices 13 to 15 are absent, so parseAacHeader
     * rejects them.
     */
    private static Map createSampleRateTable() {
        Map map = new HashMap<>();
        map.put(0, 96000);
        map.put(1, 88200);
        map.put(2, 64000);
        map.put(3, 48000);
        map.put(4, 44100);
        map.put(5, 32000);
        map.put(6, 24000);
        map.put(7, 22050);
        map.put(8, 16000);
        map.put(9, 12000);
        map.put(10, 11025);
        map.put(11, 8000);
        map.put(12, 7350);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Maps each accepted audio object type, 1 to 6, to itself, so the map works as an allow-list.
     */
    private static Map createObjectTypeTable() {
        Map types = new HashMap<>();
        types.put(Integer.valueOf(1), Integer.valueOf(1));
        types.put(Integer.valueOf(2), Integer.valueOf(2));
        types.put(Integer.valueOf(3), Integer.valueOf(3));
        types.put(Integer.valueOf(4), Integer.valueOf(4));
        types.put(Integer.valueOf(5), Integer.valueOf(5));
        types.put(Integer.valueOf(6), Integer.valueOf(6));
        return Collections.unmodifiableMap(types);
    }

    /**
     * With a window set and both the AAC header and the stream config known, the newest audio
     * frame and the newest video frame are withheld while they are inside the window, so a reader
     * gets them only after a later frame is written.
     */
    private boolean shouldSkip(long index) {
        if (maxDuration == 0) {
            return false;
        }
        if (aacHeader != null && config != null) {
            long delta = writeIndex - index;
            if (delta >= maxDuration) {
                return false;
            }
            if (index == lastAudioIndex || index == lastVideoIndex) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Video frames 33 ms apart give durationSum 330 after ten gaps and bitrate 1000 * 10 / 330,
     * about 30.3. After warm-up each gap first removes a tenth of the sum, which gives a running
     * average over roughly ten gaps. A timestamp that is not later than the last one adds nothing
     * but still becomes lastTimestamp.
     */
    private void updateBitrate(long timestamp) {
        if (lastTimestamp != -1 && timestamp > lastTimestamp) {
            if (warmupCount > 0) {
                warmupCount--;
            } else {
                durationSum -= durationSum / historySize;
            }
            durationSum += timestamp - lastTimestamp;
            if (warmupCount == 0) {
                bitrate = 1000 * 10.0 / durationSum;
            }
        }
        lastTimestamp = timestamp;
    }

    synchronized Frame readFrame(long index) {
        // limit is how far back a reader may be: the window if one is set, otherwise capacity - 1,
        // so the slot about to be overwritten is never handed out.
        long limit = maxDuration > 0 ? maxDuration : capacity - 1;
        long nextIndex;
        // Index 0 starts a reader at the newest frame until a stream config is set, and at the
        // last keyframe after that; the result is null if there is no such frame or it has left
        // the window.
        if (index == 0) {
            if (config == null) {
                nextIndex = writeIndex - 1;
            } else {
                nextIndex = lastKeyframeIndex;
            }
            if (nextIndex < 0 || nextIndex <= writeIndex - limit) {
                return null;
            }
        } else {
            long delta = writeIndex - index;
            // A reader that fell too far behind jumps ahead to the oldest frame still allowed, so
            // limit 99, writeIndex 250 and request 120 give 151.
            if (delta >= limit) {
                nextIndex = writeIndex - limit;
            } else {
                nextIndex = index;
            }
        }
        if (nextIndex >= writeIndex) {
            return null;
        }
        if (shouldSkip(nextIndex)) {
            return null;
        }

        Frame frame = frames[(int) (nextIndex % capacity)];
        // Records the highest index taken per type, and addFrame refuses to move frames at or
        // before that index.
        if (frame != null) {
            switch (frame.getType()) {
                case VIDEO:
                    lastVideoRead = Math.max(lastVideoRead, frame.getDts());
                    break;
                case AUDIO:
                    lastAudioRead = Math.max(lastAudioRead, frame.getDts());
                    break;
            }
        }
        return frame;
    }

    /**
     * Stamps the frame's index as its dts and stores the frame in its slot; video frames also feed
     * the rate estimate with their presentation time divided by 1000.
     */
    void putFrame(Frame frame, long index) {
        if (frame == null) {
            return;
        }
        if (frame.getType() == Frame.FrameType.VIDEO) {
            updateBitrate(frame.getPresentationTime() / 1000);
        }
        frame.setDts(index);
        frames[(int) (index % capacity)] = frame;
    }

    /**
     * Reads the first two bytes as an AudioSpecificConfig: five bits of object type, four bits of
     * frequency index and four bits of channel configuration. Bytes 0x12 0x10 give type 2, index 4
     * (44100 Hz) and 2 channels. A rejected field logs an error and leaves the previous header in
     * place; only a fully valid header is filled in and published.
     */
    void parseAacHeader(AacHeader aac) {
        if (aac.header.length < 2) {
            Log.e("StreamBuffer", "Wrong aac header length: " + aac.header.length);
            return;
        }
        int objectTypeId = (toUnsigned(aac.header[0]) & 0xF8) >> 3;
        Integer objectType = (Integer) aacObjectTypes.get(objectTypeId);
        if (objectType == null) {
            Log.e("StreamBuffer", "Unsupported aac object type: " + objectTypeId);
            return;
        }
        int freqIndex = ((toUnsigned(aac.header[0]) & 0x07) << 1) | ((toUnsigned(aac.header[1]) & 0x80) >> 7);
        Integer sampleRate = (Integer) sampleRates.get(freqIndex);
        if (sampleRate == null) {
            Log.e("StreamBuffer", "Unsupported aac frequency");
            return;
        }
        int channelCount = (toUnsigned(aac.header[1]) & 0x78) >> 3;
        if (channelCount < 1 || channelCount > 8) {
            Log.e("StreamBuffer", "Unsupported channel configuration");
            return;
        }
        aac.objectType = objectType;
        aac.frequencyIndex = freqIndex;
        aac.sampleRate = sampleRate;
        aac.channelCount = channelCount;

        aacHeader = aac;
        Log.d("StreamBuffer", String.format("aac objectType=%d sampleRate=%d frequencyIndex=%d channelCount=%d", aac.objectType, aac.sampleRate, aac.frequencyIndex, aac.channelCount));
    }

    void setConfig(StreamConfig config) {
        this.config = config;
    }

    void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    synchronized void addFrame(Frame frame) {
        if (frame == null) {
            return;
        }
        long insertIndex = writeIndex;
        // With no window, or for the very first frame, the frame is appended at writeIndex without
        // checking order.
        if (maxDuration <= 0 || insertIndex <= 0) {
            putFrame(frame, insertIndex);
        } else {
            Frame lastFrame = frames[(int) ((insertIndex - 1) % capacity)];
            if (lastFrame.getPresentationTime() > frame.getPresentationTime()) {
                // Out-of-order frame: shift newer, not yet read frames up by one and insert it in time order
                long targetIndex = findInsertIndex(frame);
                long delta = insertIndex - targetIndex;
                // The move happens only if the target is inside the window and past everything
                // readers have taken; otherwise the late frame is appended out of order.
                if (delta < maxDuration && targetIndex > lastAudioRead && targetIndex > lastVideoRead) {
                    long shiftIndex = writeIndex - 1;
                    // Shifts from the newest frame downward, so no frame is overwritten before it
                    // is moved. Each dts rises by one, and the newest audio, video and keyframe
                    // indices rise when a moved frame lands above them.
                    while (shiftIndex >= targetIndex) {
                        Frame shiftedFrame = frames[(int) (shiftIndex % capacity)];
                        long newDts = shiftedFrame.getDts() + 1;
                        shiftedFrame.setDts(newDts);
                        frames[(int) ((shiftIndex + 1) % capacity)] = shiftedFrame;
                        if (shiftedFrame.getType() == Frame.FrameType.AUDIO && lastAudioIndex < newDts) {
                            lastAudioIndex = newDts;
                        }
                        if (shiftedFrame.getType() == Frame.FrameType.VIDEO && lastVideoIndex < newDts) {
                            lastVideoIndex = newDts;
                        }
                        if (shiftedFrame.getType() == Frame.FrameType.VIDEO && shiftedFrame.isKeyFrame()) {
                            if (lastKeyframeIndex < newDts) {
                                lastKeyframeIndex = newDts;
                            }
                        }
                        shiftIndex--;
                    }
                    insertIndex = targetIndex;
                }
            }
            putFrame(frame, insertIndex);
        }
        // writeIndex grows by one whether the frame was appended or inserted, since the shift
        // moved the newest frame up into slot writeIndex.
        writeIndex++;
        switch (frame.getType()) {
            case VIDEO:
                lastVideoIndex = Math.max(lastVideoIndex, insertIndex);
                if (frame.isKeyFrame()) {
                    lastKeyframeIndex = Math.max(lastKeyframeIndex, insertIndex);
                }
                break;
            case AUDIO:
                lastAudioIndex = Math.max(lastAudioIndex, insertIndex);
                break;
        }
        // These checks only log; the keyframe check runs only while that index is still within the
        // ring.
        if (lastKeyframeIndex >= 0 && writeIndex - lastKeyframeIndex < capacity) {
            Frame keyframe = frames[(int) (lastKeyframeIndex % capacity)];
            if (keyframe != null && (keyframe.getType() != Frame.FrameType.VIDEO || !keyframe.isKeyFrame())) {
                Log.e("StreamBuffer", "!!!Wrong last keyframe!!!");
            }
        }
        if (lastVideoIndex > 0) {
            Frame videoFrame = frames[(int) (lastVideoIndex % capacity)];
            if (videoFrame != null && videoFrame.getType() != Frame.FrameType.VIDEO) {
                Log.e("StreamBuffer", "!!!Wrong last video frame !!!");
            }
        }
        if (lastAudioIndex > 0) {
            Frame audioFrame = frames[(int) (lastAudioIndex % capacity)];
            if (audioFrame != null && audioFrame.getType() != Frame.FrameType.AUDIO) {
                Log.e("StreamBuffer", "!!!Wrong last audio frame !!!");
            }
        }
    }

    AacHeader getAacHeader() {
        return this.aacHeader;
    }

    double getBitrate() {
        return this.bitrate;
    }

    /**
     * Frames written after the newest one a reader has taken; all frames while none was read.
     */
    synchronized long getBacklog() {
        return writeIndex - 1 - Math.max(lastAudioRead, lastVideoRead);
    }

    /**
     * The mean interval between video frames in ms, from the same ten gaps as getBitrate; 0 until
     * those are in.
     */
    double getDelayMs() {
        return bitrate > 0 ? 1000 / bitrate : 0;
    }

    StreamConfig getConfig() {
        return this.config;
    }

    static {
        aacObjectTypes = createObjectTypeTable();
        sampleRates = createSampleRateTable();
    }

    static class AacHeader {
        byte[] header;
        int objectType;
        int frequencyIndex;
        int sampleRate;
        int channelCount;

        /**
         * Two headers are equal when their raw bytes match, because the parsed fields follow from
         * those bytes.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            AacHeader aacHeader = (AacHeader) obj;
            return Arrays.equals(header, aacHeader.header);
        }
    }

    /**
     * Codec name plus three extra data blocks. Equality compares the name and the contents of all
     * three arrays, and needs this object's codecName to be non-null.
     */
    static class StreamConfig {
        String codecName;
        byte[] extraData0;
        byte[] extraData1;
        byte[] extraData2;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            StreamConfig config = (StreamConfig) obj;
            return codecName.equals(config.codecName) &&
                    Arrays.equals(extraData0, config.extraData0) &&
                    Arrays.equals(extraData1, config.extraData1) &&
                    Arrays.equals(extraData2, config.extraData2);
        }
    }
}
