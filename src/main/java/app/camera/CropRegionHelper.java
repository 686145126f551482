/*
 * Computes a camera crop rectangle that shrinks the given full region by the current zoom value.
 */
package app.camera;

import android.graphics.Rect;

class CropRegionHelper extends ZoomAnimator {
    CropRegionHelper(ZoomCallback callback) {
        listener = callback;
    }

    void setCropRegion(Rect fullCropRegion) {
        cropRegion = fullCropRegion;
    }

    /**
     * Example: a 4000x3000 region with currentValue 2 has its center at (2000, 1500) with deltas
     * (1000, 750), giving Rect(1000, 750, 3000, 2250).
     */
    Rect computeCropRegion() {
        int centerX = cropRegion.width() / 2;
        int centerY = cropRegion.height() / 2;
        int deltaX = Math.round(0.5F * cropRegion.width() / currentValue);
        int deltaY = Math.round(0.5F * cropRegion.height() / currentValue);
        return new Rect(centerX - deltaX, centerY - deltaY,
                centerX + deltaX, centerY + deltaY);
    }

    private ZoomCallback listener;
    private Rect cropRegion;

    interface ZoomCallback {
    }
}
