package com.dorsara.libsrtsender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.stats.FullStats;

/**
 * Muxes video access units and AAC frames into MPEG-TS and sends it over SRT; the native side is
 * stubs/native/srtsender.c. A call that fails returns -1, and where it takes a result array,
 * result[0] then tells why: 1 = authentication failed, 2 = connecting failed, 3 = connection lost.
 */
public class SrtSender {
    private final Map sessions = new ConcurrentHashMap<>();

    /**
     * Startup, cleanup, register and unregister are synchronized on this instance, so they never
     * run at the same time. Connect, send, close and stats calls are not synchronized.
     */
    public synchronized native int srtStartup();

    public synchronized native int srtCleanup();

    public native int srtConnect(int sessionId, int maxPayloadSize, String host, int port, int[] result);

    public native int srtClose(int sessionId);

    public native int sendVideoFrame(int sessionId, int streamType, byte[] prefix, long pts, int timescale, byte[] naluArray, boolean keyFrame, int[] result);

    public native int sendAacFrame(int sessionId, int objectType, int sampleRateIdx, int channelCfg, long pts, int timescale, byte[] frameArray, boolean audioOnly, int[] result);

    public native int sendPatPmt(int sessionId, int videoCodecType, int audioCodecType, int[] result);

    public native int getSrtStats(int sessionId, FullStats stats);

    public synchronized native void register(int sessionId, int transportMode, boolean encrypted, String passphrase, int pbkeylen, int latency, int maxBandwidth, String streamId, int retransmitAlgo, int idleTimeout);

    public synchronized native void unregister(int sessionId);

    static {
        // This runs once when the class loads. A missing library throws UnsatisfiedLinkError here,
        // before any native method can be used.
        System.loadLibrary("c++_shared");
        System.loadLibrary("srt");
        System.loadLibrary("rist");
        System.loadLibrary("srtsender");
    }
}
