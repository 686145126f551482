/*
 * Plain fields for one video output: container kind, MIME type, width, bitrate, profile, level,
 * output location and descriptive text.
 */
package app.camera;

class VideoConfig2 {
    CameraConfig.MediaKind muxerFormat;
    String mimeType;
    String outputUri;
    int width;
    String profile;
    String level;
    CameraConfig.AuthType captureInfo;
    String outputPath;
    String name;
    String title;
    String description;
    String language;
    String tag;
    boolean enabled;
    int bitrate;
}
