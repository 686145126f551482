/*
 * Fills a CaptureScales with the factors that fit a camera's video size into a target size for
 * portrait and landscape display. The branch is chosen by how the two aspect ratios compare and by
 * the target's orientation, and results are written into the passed object rather than returned.
 */
package app.camera;

abstract class AspectRatioCalculator {

    static void computeScaling(CameraRegistry.CaptureInfo captureInfo, CameraRegistry.CaptureInfo.CaptureScales captureScales, CameraConfig.Size targetSize) {
        double targetRatio = (double) targetSize.width / (double) targetSize.height;
        CameraConfig.Size sourceSize = captureInfo.videoSize;
        double sourceRatio = (double) sourceSize.width / (double) sourceSize.height;
        // Relative ratio gap: a 1920x1080 target over a 1440x1080 source gives 1.7778 / 1.3333 - 1
        // = 0.333.
        double diff = (targetRatio / sourceRatio) - 1.0d;
        // Every factor starts at 1, so a camera that is not enabled gets no scaling.
        captureScales.portraitScaleY = 1.0F;
        captureScales.portraitScaleX = 1.0F;
        captureScales.landscapeScaleX = 1.0F;
        captureScales.landscapeScaleY = 1.0F;
        captureScales.flipScale = 1.0F;
        if (!captureInfo.enabled) {
            return;
        }
        float tw = targetSize.width;
        float th = targetSize.height;
        float sw = sourceSize.width;
        float sh = sourceSize.height;
        if (Math.abs(diff) < 0.01d) {
            // Ratios within 1%: only the portrait width shrinks, e.g. 1920x1080 gives 607.5 / 1920
            // = 0.3164.
            captureScales.portraitScaleX = (th * (th / tw)) / tw;
        } else if (tw > th) {
            // E.g. target 1920x1080, source 1440x1080: portraitScaleX = 810 / 1920 = 0.421875, and the
            // narrower source gives landscapeScaleX = 1440 / 1920 = 0.75.
            captureScales.portraitScaleX = (th / sw * sh) / tw;
            if (sourceRatio < targetRatio) {
                captureScales.landscapeScaleX = (sw * (th / sh)) / tw;
            } else {
                captureScales.landscapeScaleY = (sh * (tw / sw)) / th;
            }
        } else {
            captureScales.landscapeScaleY = (tw / sw * sh) / th;
            if (tw / th > sh / sw) {
                captureScales.portraitScaleX = (sh * (th / sw)) / tw;
            } else {
                captureScales.portraitScaleY = (sw * (tw / sh)) / th;
            }
        }
        // Set only for matching ratios in landscape; a 1920x1080 source gives 1920 / 607.5 = 3.16.
        if (Math.abs(diff) < 0.01d && tw > th) {
            captureScales.flipScale = sw / (sh * (sh / sw));
        }
    }
}
