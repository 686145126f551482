package com.dorsara.streamer.conditioner;

import android.os.Handler;
import android.os.Looper;

import app.streaming.StreamingConfig;
import camera.Streamer;
import com.dorsara.streamer.SettingsUtils;

/**
 * Adapts the video bit rate to the network while broadcasting. Every CHECK_MS it looks at how many
 * frames wait for the sender: a growing backlog steps the bit rate down, an empty one steps it
 * back up towards the configured rate. Below half that rate the camera is asked for half the
 * frame rate.
 */
public class StreamConditionerBase {
    static final long CHECK_MS = 2000;
    /**
     * Frames a backlog may grow by between checks before the network counts as congested.
     */
    static final long BACKLOG_GROWTH = 15;

    private final StreamingConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Streamer.FpsRange[] fpsRanges;
    private Streamer streamer;
    private int fullBitrate;
    private int bitrate;
    private long lastBacklog;
    private boolean paused;
    private boolean reducedFps;

    StreamConditionerBase(StreamingConfig config) {
        this.config = config;
    }

    /**
     * Null without a config.
     */
    public static StreamConditionerBase newInstance(StreamingConfig config) {
        return config == null ? null : new StreamConditionerBase(config);
    }

    public void setFpsRanges(Streamer.FpsRange[] fpsRanges) {
        this.fpsRanges = fpsRanges;
    }

    /**
     * Starts adapting streamer, whose encoder runs at bitrate.
     */
    public void start(Streamer streamer, int bitrate) {
        stop();
        this.streamer = streamer;
        this.fullBitrate = bitrate;
        this.bitrate = bitrate;
        paused = false;
        lastBacklog = streamer.getSendBacklog();
        handler.postDelayed(this::check, CHECK_MS);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        streamer = null;
    }

    /**
     * Holds the bit rate while the camera switches.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (streamer != null) {
            lastBacklog = streamer.getSendBacklog();
        }
    }

    private void check() {
        if (streamer == null) {
            return;
        }
        if (!paused) {
            long backlog = streamer.getSendBacklog();
            int newBitrate = bitrate;
            if (backlog > lastBacklog + BACKLOG_GROWTH) {
                newBitrate = Math.max(fullBitrate / 4, bitrate * 2 / 3);
            } else if (backlog <= 1 && bitrate < fullBitrate) {
                newBitrate = Math.min(fullBitrate, bitrate * 5 / 4);
            }
            lastBacklog = backlog;
            if (newBitrate != bitrate) {
                bitrate = newBitrate;
                streamer.setBitrate(bitrate);
                updateFps();
            }
        }
        handler.postDelayed(this::check, CHECK_MS);
    }

    private void updateFps() {
        boolean reduce = bitrate < fullBitrate / 2;
        if (reduce == reducedFps || fpsRanges == null || fpsRanges.length == 0) {
            return;
        }
        reducedFps = reduce;
        float fps = config.fps() > 0 ? config.fps() : 30;
        streamer.setFpsRange(SettingsUtils.nearestFpsRange(fpsRanges, reduce ? fps / 2 : fps, false));
    }
}
