/*
 * Supplies fixed and config-derived capture and encoding parameters for streaming: audio source
 * and format, video codec choice, bitrates, frame rates, camera selection and camera capture
 * settings. The only shared mutable state is the static cameraIdStr, which changeCamera toggles
 * between "0" and "1" and getActiveCameraInfo reads to pick an entry from a camera list.
 * selectCodec scans the device's encoder list on every call, and isHevcSupported, videoCodec and
 * videoBitRate are built on top of it.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.List;

import app.streaming.StreamingConfig;

import app.camera.AudioConfig;
import app.camera.CameraConfig;
import app.camera.CaptureSettings;

public final class SettingsUtils {
    private static final String TAG = "SettingsUtils";

    /**
     * Current camera id; written only by changeCamera and read by getActiveCameraInfo, shared by
     * all callers of this class.
     */
    private static String cameraIdStr = "0";
    public static final int CONN_MAX = 3;

    public static void changeCamera() {
        try {
            // Flips between two ids: "0" gives 1 % 2 = 1, "1" gives 2 % 2 = 0; a non-numeric value
            // lands in the catch and resets to "0".
            int cameraId = Integer.parseInt(cameraIdStr) + 1;
            cameraId = cameraId % 2;
            cameraIdStr = String.valueOf(cameraId);
        } catch (Exception e) {
            cameraIdStr = "0";
        }
    }

    public static int maxBufferItems() {
        return 200;
    }

    public static int audioSource() {
        return getAudioSource();
    }

    public static int sampleRate() {
        return 44100;
    }

    public static int channelCount() {
        return 1;
    }

    /**
     * Returns the first encoder, in REGULAR_CODECS order, that lists mimeType among its types
     * (case-insensitive); decoders are skipped and null means no encoder exists. The list is
     * rebuilt on every call.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isHevcSupported() {
        return selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null;
    }

    public static int videoBitRateDefault() {
        return 2500000;
    }

    /**
     * HEVC is chosen only when the config enables and prefers it and an HEVC encoder exists; the
     * flags are checked first, so the codec scan runs only when both are true. config must not be
     * null here.
     */
    public static String videoCodec(StreamingConfig config) {
        if (config.isHevcEnabled() && config.isHevcPreferred() && isHevcSupported()) {
            return MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    public static String codecDisplayName(String codec) {
        switch (codec) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                return "H.264";
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                return "HEVC";
            default:
                return codec;
        }
    }

    /**
     * Config bitrates are multiplied by 1000, e.g. avcBitRate 4000 gives 4,000,000; a null config
     * or a non-positive value for the chosen codec falls back to 2,500,000.
     */
    public static int videoBitRate(StreamingConfig config) {
        if (config != null) {
            String codec = videoCodec(config);
            if (codec.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && config.avcBitRate() > 0) {
                return config.avcBitRate() * 1000;
            }
            if (codec.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) && config.hevcBitRate() > 0) {
                return config.hevcBitRate() * 1000;
            }
        }
        return videoBitRateDefault();
    }

    public static int keyFrameInterval() {
        return 2;
    }

    public static float fps(Context context) {
        // The fps_default string resource must parse as a float, otherwise NumberFormatException
        // propagates.
        return Float.parseFloat(context.getString(R.string.fps_default));
    }

    public static float fps(Context context, StreamingConfig config) {
        int configFps = config.fps();
        // A non-positive configured fps means the resource default is used.
        return (configFps > 0) ? configFps : fps(context);
    }

    public static int audioBitRate() {
        // Derived from sampleRate and channelCount, so changing either changes the audio bitrate.
        return AudioConfig.bitRate(sampleRate(), channelCount(), 2);
    }

    public static CameraConfig.FpsRange fpsRange() {
        return null;
    }

    /**
     * Returns the entry whose cameraId equals the current cameraIdStr; the loop does not stop at a
     * match, so with duplicate ids the last one wins. Falls back to the first entry when none
     * matches, and returns null after logging when the list is null or empty.
     */
    public static CameraInfo getActiveCameraInfo(List<CameraInfo> cameraInfoList) {
        CameraInfo activeCameraInfo = null;
        if (cameraInfoList == null || cameraInfoList.size() == 0) {
            Log.e(TAG, "no camera found");
        } else {
            String cameraIdStr = SettingsUtils.cameraIdStr;
            for (CameraInfo cameraInfo : cameraInfoList) {
                if (cameraInfo.cameraId.equals(cameraIdStr)) {
                    activeCameraInfo = cameraInfo;
                }
            }
            if (activeCameraInfo == null) {
                activeCameraInfo = cameraInfoList.get(0);
            }
        }
        return activeCameraInfo;
    }

    public static CaptureSettings createCaptureSettings(boolean isContinuous) {
        CaptureSettings settings = new CaptureSettings();
        settings.afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        settings.awbMode = CameraCharacteristics.CONTROL_AWB_MODE_AUTO;
        settings.antibandingMode = CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF;

        settings.exposureCompensation = 0;
        // Only stabilization depends on isContinuous; focus, white balance, antibanding and
        // exposure are the same in both cases.
        if (isContinuous) {
            settings.opticalStabilizationMode = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON;
            settings.videoStabilizationMode = CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        } else {
            settings.opticalStabilizationMode = CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF;
            settings.videoStabilizationMode = CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        }
        return settings;
    }

    /**
     * Picks the range closest to fps; the upper bound counts quadratically, the lower one linearly.
     * When the flag is set, only ranges that contain fps are considered.
     */
    public static CameraConfig.FpsRange nearestFpsRange(CameraConfig.FpsRange[] rangesArray, float
            fps, boolean allowBoundariesMiss) {
        // Starts far above any realistic distance so the first candidate considered always
        // replaces it.
        float dist = 10000000000.f;
        // Returned unchanged when the array is empty or every range is skipped, so callers get a
        // 0..0 range rather than null.
        CameraConfig.FpsRange nearestRange = new CameraConfig.FpsRange(0, 0);
        for (CameraConfig.FpsRange range : rangesArray) {
            if (allowBoundariesMiss && (range.lower > fps || range.upper < fps)) {
                continue;
            }
            // Worked example for fps 30: [15,30] scores 15 + 0 = 15, [24,31] scores 6 + 1 = 7,
            // [30,30] scores 0. The strict comparison below keeps the earliest range on ties.
            float rangeDist = Math.abs(range.lower - fps) + (range.upper - fps) * (range.upper -
                    fps);
            if (rangeDist < dist) {
                dist = rangeDist;
                nearestRange = range;
                // A near-exact match ends the scan early.
                if (dist < 0.01f) {
                    break;
                }
            }
        }
        return nearestRange;
    }

    private static int getAudioSource() {
        return MediaRecorder.AudioSource.CAMCORDER;
    }
}
