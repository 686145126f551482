/*
 * Plain holder for one camera stream's settings: camera and physical ids, fps range, video size,
 * an enabled flag that starts true, and a metadata map; toString leaves out enabled and metadata.
 */
package app.camera;

import java.util.Map;

public class CameraSpec {

    public String cameraId;
    public String physicalCameraId;
    public CameraConfig.FpsRange fpsRange;
    public CameraConfig.Size videoSize;
    public boolean enabled = true;
    public Map metadata;

    @Override
    public String toString() {
        return "{cameraId=" + cameraId +
                ", physicalCameraId=" + physicalCameraId +
                ", fpsRange=" + fpsRange +
                ", videoSize=" + videoSize +
                "}";
    }
}
