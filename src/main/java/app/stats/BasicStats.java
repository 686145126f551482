package app.stats;

/**
 * Format of a session's media as StatsConverter copies it into MediaStats, read under {@link #lock}.
 */
public class BasicStats {
    public final Object lock = new Object();
    public int width;
    public int height;
    public long bitrate;
    public long startTime;
    public long endTime;
    public double ratio;
    public int rotation;
}
