/*
 * Abstract video renderer over VolumeControl: subclasses take size, ratio, rotation and visibility
 * settings, report a mode, and draw Bitmap frames.
 */
package app.camera;

import android.graphics.Bitmap;

public abstract class VideoRendererBase extends VolumeControl {
    public abstract void configure(int width, int height, float ratio, float rotation, boolean hidden, int preview);
    public abstract int getMode();
    public abstract void drawFrame(Bitmap image);
}
