/*
 * Public mutable holder of stream metrics, with no logic or validation.
 */
package app.camera;

@SuppressWarnings("unused")
public class MediaStats {

    public int rotation;
    public int width;
    public int height;
    public long startTime;
    public long endTime;
    public long bitrate;
    public double ratio;
}
