package com.dorsara.libsrtsender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stats.FullStats;

public class SrtSender {
    private final Map sessions = new ConcurrentHashMap<>();

    /**
     * Startup, cleanup, register and unregister are synchronized on this instance, so they never
     * run at the same time. Connect, send, close and stats calls are not synchronized.
     */
    public synchronized native int srtStartup();

    public synchronized native int srtCleanup();

    public native int srtConnect(int sessionId, int streamMode, String host, int port, int[] result);

    public native int srtClose(int sessionId);

    public native int sendVideoFrame(int sessionId, int seqNo, byte[] spsPpsArray, long pts, int isSync, byte[] naluArray, boolean sendPatPmt, int[] result);

    public native int sendAacFrame(int sessionId, int seqNo, int sampleRateIdx, int channelCfg, long pts, int length, byte[] frameArray, boolean sendPatPmt, int[] result);

    public native int sendPatPmt(int sessionId, int videoCodecType, int audioCodecType, int[] result);

    public native int getSrtStats(int sessionId, FullStats stats);

    public synchronized native void register(int sessionId, int transportMode, boolean haveAudio, String videoCodec, int width, int height, int audioCodec, String passphrase, int pbkeylen, int latency);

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
