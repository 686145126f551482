package app.camera;

import java.util.Map;

/**
 * What the renderer knows of each camera it may capture from.
 */
abstract class CameraRegistry {

    static class CaptureInfo {
        String cameraId;
        String physicalCameraId;
        CameraConfig.Size videoSize;
        boolean enabled;
        CameraConfig.FpsRange fpsRange;
        Map metadata;
        CaptureScales scales = new CaptureScales();
        CaptureScales cropScales = new CaptureScales();
        CaptureScales encoderScales = new CaptureScales();

        /**
         * physicalCameraId is set only for a non-empty physical id, so getId then falls back to
         * cameraId.
         */
        CaptureInfo(CameraSpec config) {
            cameraId = config.cameraId;
            if (config.physicalCameraId != null && !config.physicalCameraId.isEmpty()) {
                physicalCameraId = config.physicalCameraId;
            }
            videoSize = config.videoSize;
            fpsRange = config.fpsRange;
            enabled = config.enabled;
            metadata = config.metadata;
        }

        /**
         * Example: "0" and "2" give "0:2". A null physicalCameraId gives "0".
         */
        static String joinIds(String cameraId, String physicalCameraId) {
            if (physicalCameraId != null) {
                return cameraId + ":" + physicalCameraId;
            }
            return cameraId;
        }

        String getId() {
            return joinIds(cameraId, physicalCameraId);
        }

        /**
         * Factors that fit the camera frame into a target: the picture turned to portrait, kept
         * landscape, or flipped. 1 is no scaling.
         */
        static class CaptureScales {
            float portraitScaleX = 1;
            float portraitScaleY = 1;
            float flipScale = 1;
            float landscapeScaleX = 1;
            float landscapeScaleY = 1;
        }
    }
}
