/*
 * Streams one session's audio and video frames over SRT on a worker thread. startSession spawns
 * the thread, which checks the host's stream buffer and sender, builds codec parameter bytes,
 * registers and connects, and sends PAT/PMT. It then loops, reading frames from the buffer and
 * passing them to the sender until it is interrupted or a send fails. close marks the session
 * CLOSED (the volatile state the worker polls), closes the connection and reports DISCONNECTED
 * once; release calls it and then joins the thread. Connection statistics are fetched into a
 * shared FullStats about every half second and exposed through getStats.
 */
package app.camera;

import com.dorsara.libsrtsender.SrtSender;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import app.stats.BasicStats;
import app.stats.FullStats;

class SrtSession extends MediaSource {
    private final int sessionId;
    private final SessionHost host;
    private final SrtConfig config;
    private Thread thread;
    /**
     * Presentation time of the first frame sent; zero means none yet, and later frames are timed
     * as offsets from it.
     */
    private long firstTimestamp;

    /**
     * Volatile because release and the worker thread both read it; once CLOSED, close does nothing
     * more and the loop stops sending.
     */
    private volatile SessionState state = SessionState.ACTIVE;
    /**
     * One past the DTS of the last frame read, passed to readFrame as the timestamp to ask for
     * next.
     */
    private long nextTimestamp;
    /**
     * nanoTime of the last PAT/PMT send, used for the 100 ms resend interval.
     */
    private long lastPatTime;
    private long lastStatsTime;
    /**
     * Filled by getSrtStats under stats.lock and handed out by getStats, so readers must lock the
     * same object.
     */
    private final FullStats stats = new FullStats();
    private final BasicStats baseStats = new BasicStats();
    private Frame currentFrame;

    private static final byte[] accessDelimiter = new byte[] {0, 0, 0, 1, 9, (byte)0xf0, 0, 0, 0, 1};
    /**
     * Four-byte separator placed after each parameter set and frame in the concatenated output.
     */
    private static final byte[] startCode = new byte[] {0, 0, 0, 1};

    SrtSession(int id, SessionHost host, SrtConfig config, SessionCallbacks callbacks)
    {
        sessionId = id;
        this.host = host;
        this.config = config;
    }

    /**
     * Interrupts the worker and waits for it to end; if the waiting thread is itself interrupted,
     * its flag is restored and the join is abandoned, but thread is cleared in every case.
     */
    private void stopThread()
    {
        if (thread != null) {
            try {
                thread.interrupt();
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                thread = null;
            }
        }
    }

    /**
     * Throttles stats polling to intervals of more than 500 ms: with lastStatsTime 400 ms ago
     * nothing happens, while at 501 ms the sender fills stats. A -1 result throws, which ends the
     * worker loop, and lastStatsTime only advances on success.
     */
    private void checkStats(final SrtSender srtSender) throws SessionException
    {
        long now = System.nanoTime();
        if (TimeUnit.NANOSECONDS.toMillis(now - lastStatsTime) > 500) {
            int result = -1;
            if (null != config) {
                synchronized (stats.lock) {
                    result = srtSender.getSrtStats(sessionId, stats);
                }
            }
            if (-1 == result) {
                throw new SessionException();
            }
            lastStatsTime = now;
        }
    }

    /**
     * Does nothing if a worker already exists. Each exit before the try reports DISCONNECTED with
     * UNKNOWN_FAIL without registering with the sender; once inside the try, the finally block
     * closes and unregisters.
     */
    void startSession()
    {
        if (null != thread) {
            return;
        }
        thread = new Thread() {
            final public void run() {
                notifyState(CameraConfig.SessionPhase.INITIALIZED, CameraConfig.ResultCode.SUCCESS);
                final StreamBuffer streamBuffer = host.getStreamBuffer();
                final SrtSender srtSender = host.getSrtSender();
                if (null == streamBuffer || null == srtSender) {
                    notifyState(CameraConfig.SessionPhase.DISCONNECTED, CameraConfig.ResultCode.UNKNOWN_FAIL);
                    return;
                }
                if (config == null) {
                    // a session cannot run without a configuration
                    notifyState(CameraConfig.SessionPhase.DISCONNECTED, CameraConfig.ResultCode.UNKNOWN_FAIL);
                    return;
                }

                final CameraConfig.MediaKind sourceMode = config.mode;
                int videoStreamType = 0;
                byte[] videoParams = new byte[0];
                // Video parameters are only built when video is sent: for AVC they are delimiter +
                // extraData1 + startCode + extraData2 + startCode, and for HEVC startCode followed
                // by extraData0..2, each followed by a startCode.
                if (sourceMode != CameraConfig.MediaKind.AUDIO_ONLY) {
                    StreamBuffer.StreamConfig streamConfig = streamBuffer.getConfig();
                    if (streamConfig == null) {
                        notifyState(CameraConfig.SessionPhase.DISCONNECTED, CameraConfig.ResultCode.UNKNOWN_FAIL);
                        return;
                    }
                    if (streamConfig.codecName.equals("video/avc")) {
                        videoStreamType = 27;
                        byte[] extra1 = ByteUtils.concat(streamConfig.extraData1, startCode);
                        byte[] extra2 = ByteUtils.concat(streamConfig.extraData2, startCode);
                        videoParams = ByteUtils.concat(ByteUtils.concat(accessDelimiter, extra1), extra2);
                    } else if (streamConfig.codecName.equals("video/hevc")) {
                        videoStreamType = 36;
                        byte[] extra0 = ByteUtils.concat(streamConfig.extraData0, startCode);
                        byte[] extra1 = ByteUtils.concat(streamConfig.extraData1, startCode);
                        byte[] extra2 = ByteUtils.concat(streamConfig.extraData2, startCode);
                        videoParams = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(startCode, extra0), extra1), extra2);
                    } else {
                        notifyState(CameraConfig.SessionPhase.DISCONNECTED, CameraConfig.ResultCode.UNKNOWN_FAIL);
                        return;
                    }
                }

                // Audio values stay at their defaults (object type 2, the rest zero) for
                // video-only sessions and are otherwise taken from the AAC header.
                int audioStreamType = 0;
                int audioObjectType = 2;
                int audioFrequencyIndex = 0;
                int audioChannelCount = 0;
                if (sourceMode != CameraConfig.MediaKind.VIDEO_ONLY) {
                    final StreamBuffer.AacHeader aacHeader = streamBuffer.getAacHeader();
                    if (null == aacHeader) {
                        notifyState(CameraConfig.SessionPhase.DISCONNECTED, CameraConfig.ResultCode.UNKNOWN_FAIL);
                        return;
                    }
                    audioStreamType = 0xf;
                    audioFrequencyIndex = aacHeader.frequencyIndex;
                    audioChannelCount = aacHeader.channelCount;
                    audioObjectType = aacHeader.objectType;
                }

                // One-element array the sender writes the connection status into; the finally
                // block maps it to the reported result.
                int[] status = new int[] {0};
                try {
                    int res = -1;
                    if (null != config) {

                    // Encryption is requested only when the passphrase is 10 to 79 characters and
                    // the key length is 16, 24 or 32; a 12-character passphrase with pbkeyLength
                    // 20 stays unencrypted, though the passphrase is still passed to register.
                    boolean encrypted = false;
                    if (null != config.passphrase) {
                        encrypted = (config.passphrase.length() >= 10 && config.passphrase.length() <= 79) &&
                                (config.pbkeyLength == 16 || config.pbkeyLength == 24 || config.pbkeyLength == 32);
                    }
                    // Empty stream ids and those longer than 512 characters are dropped, and null
                    // is passed instead.
                    String streamId = null;
                    if (config.streamId != null && config.streamId.length() > 0 && config.streamId.length() <= 512) {
                        streamId = config.streamId;
                    }
                    srtSender.register(sessionId, 1, encrypted, config.passphrase, config.pbkeyLength,
                            config.latency, config.maxBandwidth, streamId,
                            config.retransmitAlgo, config.idleTimeout);
                    res = srtSender.srtConnect(sessionId, config.maxPayloadSize, config.host, config.port, status);

                    }
                    if (-1 == res) {
                        throw new SessionException();
                    }
                    // A release during the blocking connect leaves state CLOSED, so the session
                    // aborts instead of reporting CONNECTED.
                    if (state == SessionState.CLOSED) {
                        throw new SessionException();
                    }
                    notifyState(CameraConfig.SessionPhase.CONNECTED, CameraConfig.ResultCode.SUCCESS);

                    res = srtSender.sendPatPmt(sessionId, videoStreamType, audioStreamType, status);
                    if (-1 == res) {
                        throw new SessionException();
                    }
                    if (state == SessionState.CLOSED) {
                        throw new SessionException();
                    }
                    // Both timers start after the first PAT/PMT, so the first resend and the first
                    // stats poll come one interval later.
                    lastPatTime = System.nanoTime();
                    lastStatsTime = System.nanoTime();
                    notifyState(CameraConfig.SessionPhase.SETUP, CameraConfig.ResultCode.SUCCESS);

                    // Runs until the worker is interrupted, which stopThread does; a failed send
                    // or stats poll leaves through SessionException.
                    while (!isInterrupted()) {
                        if (state == SessionState.CLOSED) {
                            continue;
                        }

                        final long now = System.nanoTime();
                        // Checked before every frame read: PAT/PMT is resent once more than 100 ms
                        // have passed since the last send.
                        if (TimeUnit.NANOSECONDS.toMillis(now - lastPatTime) > 100) {

                        res = srtSender.sendPatPmt(sessionId, videoStreamType, audioStreamType, status);
                        if (-1 == res) {
                            throw new SessionException();
                        }
                            lastPatTime = now;
                        }

                        // A null frame means nothing new is buffered, so the worker sleeps 1 ms
                        // and polls again; an interrupt during sleep ends the loop through
                        // InterruptedException.
                        currentFrame = streamBuffer.readFrame(nextTimestamp);
                        if (null == currentFrame) {
                            sleep(1);
                            continue;
                        }
                        nextTimestamp = currentFrame.getDts() + 1;

                        final Frame.FrameType frameKind = currentFrame.getType();
                        // The first frame read fixes the time origin and reports RECORD: with a
                        // first frame at 5,000,000, a later one at 5,033,000 gives sampleOffset
                        // 33,000.
                        if (0 == firstTimestamp) {
                            firstTimestamp = currentFrame.getPresentationTime();
                            notifyState(CameraConfig.SessionPhase.RECORD, CameraConfig.ResultCode.SUCCESS);
                        }
                        final long sampleOffset = currentFrame.getPresentationTime() - firstTimestamp;
                        // Frames earlier than the first one are skipped rather than sent with
                        // negative offsets.
                        if (sampleOffset < 0) {
                            continue;
                        }

                        // Frames of a kind the mode excludes fall through both branches and are
                        // dropped.
                        if (frameKind == Frame.FrameType.AUDIO && sourceMode != CameraConfig.MediaKind.VIDEO_ONLY) {
                            if (state == SessionState.CLOSED) {
                                continue;
                            }
                            res = srtSender.sendAacFrame(sessionId, audioObjectType, audioFrequencyIndex, audioChannelCount, sampleOffset, 1000000, currentFrame.getBuffer(), sourceMode == CameraConfig.MediaKind.AUDIO_ONLY, status);
                            if (-1 == res) {
                                throw new SessionException();
                            }
                        } else if (frameKind == Frame.FrameType.VIDEO && sourceMode != CameraConfig.MediaKind.AUDIO_ONLY) {
                            if (state == SessionState.CLOSED) {
                                continue;
                            }

                            // The header is buildFrame's output when the frame carries extra data
                            // and the codec is AVC or HEVC. If buildFrame returns null, key frames
                            // get videoParams and other frames the AVC delimiter or startCode. If
                            // no header results, videoParams is used.
                            byte[] extra = new byte[0];
                            if (currentFrame.hasExtraData()) {
                                byte[] frame = currentFrame.getExtraData();
                                if (null != frame) {
                                    // build additional extra when using annex-b: add startCode and accessDelimiter
                                    extra = buildFrame(frame, currentFrame.isKeyFrame(), streamBuffer.getConfig());
                                }
                                if (null == extra) {
                                    if (currentFrame.isKeyFrame()) {
                                        extra = videoParams;
                                    } else {
                                        if (videoStreamType == 27) {
                                            extra = accessDelimiter;
                                        } else {
                                            extra = startCode;
                                        }
                                    }
                                }
                            }
                            // Reached with an empty array when the frame has no extra data or
                            // getExtraData returns null.
                            if (extra.length == 0) {
                                extra = videoParams;
                            }

                            res = srtSender.sendVideoFrame(sessionId, videoStreamType, extra, sampleOffset,  1000000, currentFrame.getBuffer(), currentFrame.isKeyFrame(), status);
                            if (-1 == res) {
                                throw new SessionException();
                            }
                        }
                        // Polled after every frame handled, including dropped ones, but throttled
                        // inside checkStats.
                        checkStats(srtSender);
                    }
                } catch (InterruptedException e) {
                    // Restores the flag so the interrupt stays visible after the thread leaves the
                    // loop.
                    Thread.currentThread().interrupt();
                } catch (SessionException e) {
                    // the result is taken from the connection status below
                } finally {
                    // Status 1 reports AUTH_FAIL, 2 or 3 report CONN_FAIL, and any other value
                    // UNKNOWN_FAIL. After release, close has already run, so this result is not
                    // reported.
                    CameraConfig.ResultCode result;
                    switch (status[0]) {
                        case 1:
                            result = CameraConfig.ResultCode.AUTH_FAIL;
                            break;
                        case 2:
                        case 3:
                            result = CameraConfig.ResultCode.CONN_FAIL;
                            break;
                        default:
                            result = CameraConfig.ResultCode.UNKNOWN_FAIL;
                    }
                    close(result);
                    // Runs on every exit from the try, including a failed connect.
                    srtSender.unregister(sessionId);
                }
            }
        };
        thread.start();
    }

    /**
     * Returns an annex-b byte block around the frame body; its size is worked out first so the
     * ByteBuffer fills exactly, and it returns null for other codecs. needExtra adds the parameter
     * sets, as the caller does for key frames.
     */
    private byte[] buildFrame(byte[] frame, boolean needExtra, StreamBuffer.StreamConfig config)
    {
        if (config.codecName.equals("video/avc")) {
            // build frame for annex-b
            int asize = frame.length + startCode.length + accessDelimiter.length;
            if (needExtra) {
                asize += startCode.length + config.extraData1.length + startCode.length + config.extraData2.length;
            }
            ByteBuffer bb = ByteBuffer.allocate(asize);
            bb.put(accessDelimiter);
            if (needExtra) {
                bb.put(config.extraData1);
                bb.put(startCode);
                bb.put(config.extraData2);
                bb.put(startCode);
            }
            bb.put(frame);
            bb.put(startCode);
            return bb.array();
        } else if (config.codecName.equals("video/hevc")) {
            // build frame for annex-b
            int asize = frame.length + startCode.length * 2;
            if (needExtra) {
                asize += startCode.length * 3 + config.extraData0.length + config.extraData1.length + config.extraData2.length;
            }
            ByteBuffer bb = ByteBuffer.allocate(asize);
            bb.put(startCode);
            if (needExtra) {
                bb.put(config.extraData0);
                bb.put(startCode);
                bb.put(config.extraData1);
                bb.put(startCode);
                bb.put(config.extraData2);
                bb.put(startCode);
            }
            bb.put(frame);
            bb.put(startCode);
            return bb.array();
        }
        return null;
    }

    private enum SessionState {ACTIVE, CLOSED}

    /**
     * Reports a phase to the host and is skipped when there is no host; both the worker thread and
     * close call it.
     */
    private void notifyState(CameraConfig.SessionPhase state, CameraConfig.ResultCode result)
    {
        if (null != host) {
            host.onSessionState(sessionId, state, result);
        }
    }

    /**
     * Synchronized and guarded by state, so a concurrent release and worker shutdown close the
     * connection and report DISCONNECTED only once, with whichever result arrives first.
     */
    private synchronized void close(CameraConfig.ResultCode result)
    {
        if (state != SessionState.CLOSED) {
            state = SessionState.CLOSED;
            final SrtSender srtSender = host.getSrtSender();
            if (null != srtSender) {
                srtSender.srtClose(sessionId);
            }
            notifyState(CameraConfig.SessionPhase.DISCONNECTED, result);
        }
    }

    @Override
    BasicStats getFormatInfo() {
        return super.getFormatInfo();
    }

    /**
     * Returns the live shared object rather than a copy, so callers lock stats.lock while reading,
     * as StatsConverter does; without a config the base class result is used.
     */
    @Override
    FullStats getStats() {
        if (null == config) {
            return super.getStats();
        }
        return stats;
    }

    @Override
    void release()
    {
        close(CameraConfig.ResultCode.SUCCESS);
        stopThread();
    }

    /**
     * Carries no data; the reason is read from status in the finally block.
     */
    private static class SessionException extends Exception {
    }
}
