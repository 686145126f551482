/*
 * Maps a resolution label such as "1080p" to a size, then finds the largest listed size the
 * device's encoder for the given MIME type supports. The constructor parses the label once;
 * findSupportedResolution walks down resolutionList via nextSize until isSizeSupported passes.
 * 1280x720 is returned when the label is unknown or no listed size passes, and each support check
 * queries the codec list again.
 */
package com.dorsara.streamer;

import android.media.MediaCodecInfo;

import java.util.Arrays;
import java.util.List;

import app.camera.CameraConfig.Size;

public class VideoResolutionFinder {
    static final Size DEFAULT_SIZE = new Size(1280, 720);

    /**
     * Must stay sorted by descending width, because nextSize returns the first entry narrower than
     * the given size.
     */
    static final List<Size> resolutionList = Arrays.asList(
            new Size(3840, 2160),
            new Size(1920, 1080),
            new Size(1280, 720),
            new Size(960, 540),
            new Size(858, 480),
            new Size(640, 360));

    String serverConfiguredResolution;
    Size serverConfiguredVideoSize;
    String videoType;

    public VideoResolutionFinder(String resolution, String videoType) {
        this.serverConfiguredResolution = resolution;
        this.videoType = videoType;
        serverConfiguredVideoSize = stringResolutionToSize(resolution);
    }

    /**
     * Example: "4k" unsupported leads to 1920x1080 being tried, then 1280x720 and so on. A null
     * size or an exhausted list returns DEFAULT_SIZE without checking that it is supported.
     */
    private Size findSupportedSize(Size size, String mimeType) {
        if (size == null)
            return DEFAULT_SIZE;
        if (isSizeSupported(size, mimeType))
            return size;
        Size nextSize = nextSize(size);
        if (nextSize == null)
            return DEFAULT_SIZE;
        return findSupportedSize(nextSize, mimeType);
    }

    public Size findSupportedResolution() {
        return findSupportedSize(serverConfiguredVideoSize, videoType);
    }

    public boolean isExactMatch(Size size) {
        if (size != null && serverConfiguredVideoSize != null) {
            // Only widths are compared, so any size 1920 wide counts as matching "1080p".
            return size.width == serverConfiguredVideoSize.width;
        }
        return false;
    }

    boolean isSizeSupported(Size size, String mimeType) {
        MediaCodecInfo mediaCodecInfo = SettingsUtils.selectCodec(mimeType);
        // With no encoder for mimeType every size fails, so the search runs to the end of the list
        // and yields DEFAULT_SIZE.
        if (mediaCodecInfo == null)
            return false;
        return mediaCodecInfo
                .getCapabilitiesForType(mimeType)
                .getVideoCapabilities()
                .isSizeSupported(size.width, size.height);
    }

    Size nextSize(Size size) {
        for (Size checkSize : resolutionList) {
            // Width alone decides: "480p" parses to 854 wide, and the first narrower entry is
            // 640x360, so the 858x480 entry is never tried from it.
            if (checkSize.width < size.width) {
                return checkSize;
            }
        }
        return null;
    }

    /**
     * Labels match exactly and case-sensitively; anything unrecognized gives null, which later
     * means DEFAULT_SIZE.
     */
    Size stringResolutionToSize(String resolution) {
        if (resolution == null) {
            return null;
        }
        switch (resolution) {
            case "4k":
                return new Size(3840, 2160);
            case "1080p":
                return new Size(1920, 1080);
            case "720p":
                return new Size(1280, 720);
            case "540p":
                return new Size(960, 540);
            case "480p":
                return new Size(854, 480);
            case "360p":
                return new Size(640, 360);
        }
        return null;
    }
}
