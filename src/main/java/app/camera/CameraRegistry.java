package app.camera;

import java.util.Map;

/**
 * What the renderer knows of each camera it may capture from.
 */
abstract class CameraRegistry {

    static class CaptureInfo {
        String facing;
        String cameraId;
        CameraConfig.Size frameListener;
        boolean flag;
        CameraConfig.FpsRange fpsRange;
        Map extras;
        CaptureScales scales = new CaptureScales();
        CaptureScales cropScales = new CaptureScales();
        CaptureScales encoderScales = new CaptureScales();

        /**
         * cameraId is set only for a non-empty physical id, so getId then falls back to the facing
         * value.
         */
        CaptureInfo(CameraConfig2 config) {
            facing = config.cameraId;
            if (config.physicalCameraId != null && !config.physicalCameraId.isEmpty()) {
                cameraId = config.physicalCameraId;
            }
            frameListener = config.videoSize;
            fpsRange = config.fpsRange;
            flag = config.enabled;
            extras = config.metadata;
        }

        /**
         * Example: "0" and "2" give "0:2". A null cameraId gives "0".
         */
        static String joinIds(String facing, String cameraId) {
            if (cameraId != null) {
                return facing + ":" + cameraId;
            }
            return facing;
        }

        String getId() {
            return joinIds(facing, cameraId);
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
