package app.camera;

import android.hardware.camera2.params.RggbChannelVector;

/**
 * Camera request settings that Camera2Settings applies. A mode of -1 is not requested and leaves
 * the camera's default.
 */
public class CaptureSettings {
    /**
     * CONTROL_AF_MODE, e.g. 3 for continuous video, 0 for off.
     */
    public int afMode = -1;
    /**
     * LENS_FOCUS_DISTANCE, used with AF off; 0 is infinity.
     */
    public float focusDistance;
    /**
     * CONTROL_AWB_MODE.
     */
    public int awbMode = -1;
    /**
     * COLOR_CORRECTION_GAINS, used with AWB off; may be null.
     */
    public RggbChannelVector colorGains;
    /**
     * CONTROL_AE_ANTIBANDING_MODE.
     */
    public int antibandingMode = -1;
    /**
     * CONTROL_AE_MODE.
     */
    public int aeMode = -1;
    /**
     * SENSOR_EXPOSURE_TIME, SENSOR_FRAME_DURATION and SENSOR_SENSITIVITY, used with AE off.
     */
    public long exposureTimeNs;
    public long frameDurationNs;
    public int sensitivity;
    /**
     * CONTROL_AE_EXPOSURE_COMPENSATION.
     */
    public int exposureCompensation;
    /**
     * LENS_OPTICAL_STABILIZATION_MODE.
     */
    public int opticalStabilizationMode = -1;
    /**
     * CONTROL_VIDEO_STABILIZATION_MODE.
     */
    public int videoStabilizationMode = -1;
    /**
     * NOISE_REDUCTION_MODE.
     */
    public int noiseReductionMode = -1;

    public CaptureSettings() {
    }

    public CaptureSettings(CaptureSettings other) {
        afMode = other.afMode;
        focusDistance = other.focusDistance;
        awbMode = other.awbMode;
        colorGains = other.colorGains;
        antibandingMode = other.antibandingMode;
        aeMode = other.aeMode;
        exposureTimeNs = other.exposureTimeNs;
        frameDurationNs = other.frameDurationNs;
        sensitivity = other.sensitivity;
        exposureCompensation = other.exposureCompensation;
        opticalStabilizationMode = other.opticalStabilizationMode;
        videoStabilizationMode = other.videoStabilizationMode;
        noiseReductionMode = other.noiseReductionMode;
    }
}
