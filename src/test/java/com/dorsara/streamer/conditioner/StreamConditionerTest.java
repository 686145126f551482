/*
 * Drives StreamConditionerBase against a fake Streamer whose send backlog the test sets between
 * checks. Each check() advances the main looper by one CHECK_MS period, and the test expects
 * exactly one bitrate step per check: down while the backlog grows, up once it clears. The fake
 * records each setBitrate and setFpsRange call in order, so whole sequences can be compared,
 * including across a pause in which nothing may change.
 */
package com.dorsara.streamer.conditioner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.AudioConfig;
import app.camera.SrtConfig;
import app.camera.VideoConfig;
import app.streaming.StreamingConfig;
import camera.Streamer;

@RunWith(RobolectricTestRunner.class)
public class StreamConditionerTest {

    /**
     * A streamer whose sender falls behind by the backlog the test sets.
     */
    static class Sender extends Streamer {
        /**
         * Read by the conditioner through getSendBacklog; the test changes it between checks.
         */
        long backlog;
        final List<Integer> bitrates = new ArrayList<>();
        /**
         * Ranges are kept as their toString form so assertions can compare strings such as "[15,
         * 15]".
         */
        final List<String> fpsRanges = new ArrayList<>();

        public long getSendBacklog() {
            return backlog;
        }

        public void setBitrate(int bitrate) {
            bitrates.add(bitrate);
        }

        public void setFpsRange(FpsRange range) {
            fpsRanges.add(range.toString());
        }

        /**
         * This override and the ones after it do nothing or return fixed values, so only the
         * backlog, the bitrate and the frame rate are observed.
         */
        public void setAudioConfig(AudioConfig audioConfig) {
        }

        public void setVideoConfig(VideoConfig videoConfig) {
        }

        public void startVideoCapture() {
        }

        public void stopVideoCapture() {
        }

        public void startAudioCapture() {
        }

        public void stopAudioCapture() {
        }

        public void release() {
        }

        public void toggleTorch() {
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }

        public int createConnection(SrtConfig config) {
            return -1;
        }

        public void releaseConnection(int connectionId) {
        }
    }

    private static void check() {
        // Runs whatever the conditioner has scheduled on the main looper within one check period
        // of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StreamConditionerBase.CHECK_MS));
    }

    @Test
    public void congestionStepsBitrateAndFrameRateDownAndAClearLinkBackUp() {
        StreamConditionerBase conditioner = StreamConditionerBase.newInstance(
                new Gson().fromJson("{\"fps\":30}", StreamingConfig.class));
        // Given lowest first, congestion is expected to pick [15, 15] and recovery [30, 30].
        conditioner.setFpsRanges(new Streamer.FpsRange[]{new Streamer.FpsRange(15, 15), new Streamer.FpsRange(30, 30)});
        Sender sender = new Sender();
        conditioner.start(sender, 3_000_000);
        // A growing backlog cuts the bitrate to two thirds at each check: 3_000_000 becomes
        // 2_000_000, then 2_000_000 becomes 1_333_333 after integer truncation.
        sender.backlog = 40;
        check();
        sender.backlog = 80;
        check();
        assertEquals(List.of(2_000_000, 1_333_333), sender.bitrates);
        // Across both congested checks the frame rate drops only once.
        assertEquals(List.of("[15, 15]"), sender.fpsRanges);

        // a camera switch holds the rate whatever the backlog does
        conditioner.pause();
        // A backlog of 200 while paused produces no call, since no extra value shows up in the
        // lists.
        sender.backlog = 200;
        check();
        conditioner.resume();
        sender.backlog = 0;
        // With the backlog cleared, each check raises the bitrate by a quarter with truncation:
        // 1_333_333 becomes 1_666_666, then 2_083_332.
        check();
        check();
        assertEquals(List.of(2_000_000, 1_333_333, 1_666_666, 2_083_332), sender.bitrates);
        // Recovery restores [30, 30] once.
        assertEquals(List.of("[15, 15]", "[30, 30]"), sender.fpsRanges);
        conditioner.stop();
    }
}
