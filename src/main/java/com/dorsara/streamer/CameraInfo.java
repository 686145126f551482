package com.dorsara.streamer;

import camera.Streamer;

/**
 * A camera of the device: the frame sizes it can deliver and its frame rate ranges.
 */
public class CameraInfo {
    public String cameraId;
    public Streamer.Size[] recordSizes;
    public Streamer.FpsRange[] fpsRanges;
}
