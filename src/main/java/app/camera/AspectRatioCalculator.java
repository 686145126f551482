package app.camera;

abstract class AspectRatioCalculator {

    static void computeScaling(VideoEncoderBase.CaptureInfo captureInfo, VideoEncoderBase.CaptureInfo.CaptureScales captureScales, CameraConfig.Size targetSize) {
        double targetRatio = (double) targetSize.width / (double) targetSize.height;
        CameraConfig.Size sourceSize = captureInfo.frameListener;
        double sourceRatio = (double) sourceSize.width / (double) sourceSize.height;
        double diff = (targetRatio / sourceRatio) - 1.0d;
        // Every factor starts at 1, so with flag clear the result is no scaling.
        captureScales.offsetX = 1.0F;
        captureScales.scale = 1.0F;
        captureScales.cropX = 1.0F;
        captureScales.cropY = 1.0F;
        captureScales.zoom = 1.0F;
        if (!captureInfo.flag) {
            return;
        }
        float tw = targetSize.width;
        float th = targetSize.height;
        float sw = sourceSize.width;
        float sh = sourceSize.height;
        // Ratios within 1% count as equal.
        if (Math.abs(diff) < 0.01d) {
            captureScales.scale = (th * (th / tw)) / tw;
        } else if (tw > th) {
            // E.g. target 1920x1080, source 1440x1080: scale = 810 / 1920 = 0.421875, and the
            // narrower source gives cropX = 1440 / 1920 = 0.75.
            captureScales.scale = (th / sw * sh) / tw;
            if (sourceRatio < targetRatio) {
                captureScales.cropX = (sw * (th / sh)) / tw;
            } else {
                captureScales.cropY = (sh * (tw / sw)) / th;
            }
        } else {
            captureScales.cropY = (tw / sw * sh) / th;
            if (tw / th > sh / sw) {
                captureScales.scale = (sh * (th / sw)) / tw;
            } else {
                captureScales.offsetX = (sw * (tw / sh)) / th;
            }
        }
        if (Math.abs(diff) < 0.01d && tw > th) {
            captureScales.zoom = sw / (sh * (sh / sw));
        }
    }
}
