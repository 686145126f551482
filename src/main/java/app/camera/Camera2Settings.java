/*
 * Reads one camera's capabilities in loadCharacteristics, then applySettings fills a capture
 * request builder from a CaptureSettings. Each mode goes through applyModeIfSupported, which sets
 * the requested mode if the camera lists it and otherwise falls back to a per-setting default.
 * Manual values such as exposure time, focus distance and colour gains follow only when the
 * requested OFF mode itself was accepted. loadCharacteristics has to run first; before that the
 * mode lists and ranges are null and maxZoom stays 1.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

public class Camera2Settings {

    private String cameraId;
    private int[] afModes;
    private int[] awbModes;
    private int[] antibandingModes;
    private int[] videoStabilizationModes;
    private int[] opticalStabilizationModes;
    private int[] noiseReductionModes;
    private int[] aeModes;
    private Range[] fpsRanges;
    private Range exposureCompensationRange;
    private boolean flashAvailable;
    private boolean frontFacing;
    private Rect activeArraySize;
    /**
     * Stays 1 until loadCharacteristics replaces it with the camera's maximum digital zoom.
     */
    private float maxZoom = 1.0F;

    /**
     * Falls back to antibanding OFF when the requested mode is not listed.
     */
    private void applyAntibandingMode(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        applyModeIfSupported(builder, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                captureSettings.antibandingMode, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF, antibandingModes,
                "antibanding_mode");
    }

    /**
     * Manual exposure time, frame duration and sensitivity are set only when AE OFF is both
     * requested and supported; a fallback to AE ON leaves them unset.
     */
    private void applyAutoExposure(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        if (applyModeIfSupported(builder, CaptureRequest.CONTROL_AE_MODE,
                captureSettings.aeMode, CameraCharacteristics.CONTROL_AE_MODE_ON, aeModes,
                "autoexposure_mode") && captureSettings.aeMode == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, captureSettings.exposureTimeNs);
            builder.set(CaptureRequest.SENSOR_FRAME_DURATION, captureSettings.frameDurationNs);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, captureSettings.sensitivity);
        }
    }

    /**
     * Gains are set only for a supported AWB OFF with gains present; a fallback to AUTO returns
     * false and skips them.
     */
    private void applyAwbMode(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        if (applyModeIfSupported(builder, CaptureRequest.CONTROL_AWB_MODE,
                captureSettings.awbMode, CameraCharacteristics.CONTROL_AWB_MODE_AUTO, awbModes,
                "awb_mode") && captureSettings.awbMode == CameraCharacteristics.CONTROL_AWB_MODE_OFF
                && captureSettings.colorGains != null) {
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, captureSettings.colorGains);
        }
    }

    // Returns true only when the requested mode itself is supported; otherwise the default mode
    // is applied if available and false is returned.
    private boolean applyModeIfSupported(CaptureRequest.Builder builder, CaptureRequest.Key key, int requestedMode, int defaultMode, int[] availableModes, String description) {
        boolean isSupported = false;
        // -1 leaves the key untouched.
        if (requestedMode == -1) {
            return false;
        }
        // A null mode list also sets nothing. For example, requesting AWB OFF from a camera that
        // lists only AUTO sets AUTO and returns false.
        if (availableModes != null) {
            int length = availableModes.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (availableModes[i] == requestedMode) {
                    isSupported = true;
                    break;
                } else {
                    i++;
                }
            }
            boolean applyMode = isSupported;
            // If the default is not listed either, the key is left unset.
            if (!isSupported) {
                int i2 = 0;
                while (true) {
                    if (i2 >= length) {
                        break;
                    } else if (availableModes[i2] == defaultMode) {
                        requestedMode = defaultMode;
                        applyMode = true;
                        break;
                    } else {
                        i2++;
                    }
                }
            }
            // The fallback is written under the same key, so the builder ends with one value or
            // none for it.
            if (applyMode) {
                builder.set(key, requestedMode);
            }
            return isSupported;
        }
        return false;
    }

    private void applyExposureCompensation(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        // Clamps into the camera's range, e.g. 20 with range [-12, 12] becomes 12; without a range
        // nothing is set.
        if (exposureCompensationRange != null) {
            int compValue = captureSettings.exposureCompensation;
            if (compValue < ((Integer) exposureCompensationRange.getLower()).intValue()) {
                compValue = ((Integer) exposureCompensationRange.getLower()).intValue();
            }
            if (compValue > ((Integer) exposureCompensationRange.getUpper()).intValue()) {
                compValue = ((Integer) exposureCompensationRange.getUpper()).intValue();
            }
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compValue);
        }
    }

    /**
     * Focus distance is applied only for a supported AF OFF; otherwise continuous video AF is the
     * fallback.
     */
    private void applyFocusMode(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        if (applyModeIfSupported(builder, CaptureRequest.CONTROL_AF_MODE, captureSettings.afMode, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO, afModes, "focus_mode") && captureSettings.afMode == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, captureSettings.focusDistance);
        }
    }

    /**
     * Noise reduction and the two stabilisation setters below fall back to OFF when the requested
     * mode is not listed.
     */
    private void applyNoiseReduction(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        applyModeIfSupported(builder, CaptureRequest.NOISE_REDUCTION_MODE, captureSettings.noiseReductionMode, CameraCharacteristics.NOISE_REDUCTION_MODE_OFF, noiseReductionModes, "noise_reduction_mode");
    }

    private void applyOpticalStabilization(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        applyModeIfSupported(builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, captureSettings.opticalStabilizationMode, CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF, opticalStabilizationModes, "optical_stabilization_mode");
    }

    private void applyVideoStabilization(CaptureRequest.Builder builder, CaptureSettings captureSettings) {
        applyModeIfSupported(builder, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, captureSettings.videoStabilizationMode, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF, videoStabilizationModes, "video_stabilization_mode");
    }

    /**
     * Null until loadCharacteristics has run.
     */
    Range[] getFpsRanges() {
        return fpsRanges;
    }

    float getMaxZoom() {
        return maxZoom;
    }

    Rect getActiveArraySize() {
        return activeArraySize;
    }

    boolean isFlashAvailable() {
        return flashAvailable;
    }

    boolean isFrontFacing() {
        return frontFacing;
    }

    void applySettings(CaptureRequest.Builder builder, CaptureSettings captureSettings, CameraConfig.FpsRange targetFps, int flashMode) {
        applyAutoExposure(builder, captureSettings);
        applyFocusMode(builder, captureSettings);
        applyAwbMode(builder, captureSettings);
        applyAntibandingMode(builder, captureSettings);
        applyVideoStabilization(builder, captureSettings);
        applyOpticalStabilization(builder, captureSettings);
        applyNoiseReduction(builder, captureSettings);
        applyExposureCompensation(builder, captureSettings);
        // The target range is set only on an exact match with a listed range: 30-30 against [15,
        // 30] and [30, 30] is set, while 24-30 is not. Without a target, the builder's range is
        // left as it was; with one, fpsRanges must already be loaded.
        if (targetFps != null) {
            Range selectedRange = new Range(targetFps.lower, targetFps.upper);
            Range[] supportedRanges = getFpsRanges();
            for (Range range : supportedRanges) {
                if (range.equals(selectedRange)) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedRange);
                }
            }
        }
        // A camera without flash always gets flash mode 0, whatever was asked.
        if (!isFlashAvailable()) {
            flashMode = 0;
        }
        builder.set(CaptureRequest.FLASH_MODE, flashMode);
    }

    /**
     * Caches the capabilities that applySettings and the getters read; the mode arrays are kept as
     * returned and may be null where the camera reports none.
     */
    void loadCharacteristics(CameraCharacteristics cameraCharacteristics, String id) {
        boolean lensFront = false;
        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            lensFront = true;
        }
        frontFacing = lensFront;
        flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        awbModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        antibandingModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        videoStabilizationModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        opticalStabilizationModes = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        noiseReductionModes = cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        aeModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        exposureCompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        activeArraySize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        cameraId = id;
    }
}
