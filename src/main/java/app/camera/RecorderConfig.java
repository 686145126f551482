/*
 * Holds recording output settings; a new instance starts with AUDIO_VIDEO mode, the DEFAULT
 * profile and a 10000 timeout, with the paths left null.
 */
package app.camera;

public class RecorderConfig {
    public CameraConfig.AuthType profile;
    public String outputDir;
    public String fileName;
    public String outputPath;
    public CameraConfig.MediaKind mode;
    public int timeoutMs;

    public RecorderConfig() {
        mode = CameraConfig.MediaKind.AUDIO_VIDEO;
        profile = CameraConfig.AuthType.DEFAULT;
        timeoutMs = 10000;
    }
}
