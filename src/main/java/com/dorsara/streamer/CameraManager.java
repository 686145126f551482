/*
 * Lists each camera2 camera as a CameraInfo with its id, the sizes it can output to a
 * SurfaceTexture and its auto-exposure target frame rate ranges, in the order camera2 reports the
 * ids. The class shares its name with camera2's CameraManager, so the system service is named in
 * full.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import camera.Streamer;

/**
 * Lists the device's cameras through camera2.
 */
public class CameraManager {

    /**
     * Empty when camera2 cannot be queried.
     */
    public List<CameraInfo> getCameraList(Context context) {
        List<CameraInfo> list = new ArrayList<>();
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // One try covers the whole loop: an access error on any camera stops it, and the cameras
        // already added are still returned.
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                CameraInfo info = new CameraInfo();
                info.cameraId = id;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera without a configuration map gets an empty size array, never null.
                Size[] sizes = map == null ? new Size[0] : map.getOutputSizes(SurfaceTexture.class);
                info.recordSizes = new Streamer.Size[sizes.length];
                for (int i = 0; i < sizes.length; i++) {
                    info.recordSizes[i] = new Streamer.Size(sizes[i].getWidth(), sizes[i].getHeight());
                }
                Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                // Missing ranges also give an empty array, and the loop bound comes from that
                // array, so ranges is never read when null; e.g. [15, 30] becomes FpsRange(15,
                // 30).
                info.fpsRanges = new Streamer.FpsRange[ranges == null ? 0 : ranges.length];
                for (int i = 0; i < info.fpsRanges.length; i++) {
                    info.fpsRanges[i] = new Streamer.FpsRange(ranges[i].getLower(), ranges[i].getUpper());
                }
                list.add(info);
            }
        } catch (CameraAccessException e) {
            Log.e("CameraManager", Log.getStackTraceString(e));
        }
        return list;
    }
}
