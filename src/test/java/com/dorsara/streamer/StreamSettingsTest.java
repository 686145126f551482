/*
 * Exercises the streaming settings helpers under Robolectric. It covers how a resolution label is
 * matched to a size the registered encoder takes, how the app's camera list carries each camera's
 * frame-rate ranges, how video details are written as JSON, and how a pushed config update is
 * split into changes that apply live and changes that need a restart.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaFormat;
import android.util.Range;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.camera.CameraConfig;
import app.camera.CapturePipelineTest;
import app.streaming.StreamingConfig;
import app.streaming.StreamingConfigUpdate;

@RunWith(RobolectricTestRunner.class)
public class StreamSettingsTest {

    @Test
    public void resolutionLabelsGiveTheNearestSizeTheEncoderTakes() {
        // the host's encoder takes sizes up to the one it is declared with
        CapturePipelineTest.addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720));
        // With the encoder declared at 1280x720, "720p" is expected to resolve to exactly that
        // size.
        VideoResolutionFinder hd = new VideoResolutionFinder("720p", MediaFormat.MIMETYPE_VIDEO_AVC);
        assertTrue(hd.isExactMatch(hd.findSupportedResolution()));
        // "1080p" is larger than the encoder's declared size, so the finder is expected to fall
        // back to 1280x720 and report it as not an exact match.
        VideoResolutionFinder fullHd = new VideoResolutionFinder("1080p", MediaFormat.MIMETYPE_VIDEO_AVC);
        assertEquals("1280x720", fullHd.findSupportedResolution().toString());
        assertFalse(fullHd.isExactMatch(fullHd.findSupportedResolution()));
        // The check is made against a hand-built 640x360 size, which counts as exact for "360p".
        assertTrue(new VideoResolutionFinder("360p", MediaFormat.MIMETYPE_VIDEO_AVC).isExactMatch(new CameraConfig.Size(640, 360)));
    }

    @Test
    public void cameraListHasEachCamerasFrameRateRanges() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Two AE target ranges are advertised, [15, 30] first and [30, 30] second, and the camera
        // list keeps that order.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        Context context = RuntimeEnvironment.getApplication();
        // Registers camera "1" with the shadowed system camera service, which the app's own
        // CameraManager then reads through the context.
        shadowOf(context.getSystemService(android.hardware.camera2.CameraManager.class)).addCamera("1", characteristics);
        List<CameraInfo> cameras = new CameraManager().getCameraList(context);
        assertEquals(1, cameras.size());
        assertEquals("1", cameras.get(0).cameraId);
        assertEquals("[15, 30]", cameras.get(0).fpsRanges[0].toString());
        // For a target of 30 with the flag false, the chosen range has lower bound 30, which is
        // [30, 30] rather than [15, 30].
        assertEquals(30, SettingsUtils.nearestFpsRange(cameras.get(0).fpsRanges, 30, false).lower);
    }

    @Test
    public void videoDetailsGoToTheServerAsJson() throws Exception {
        VideoDetails details = new VideoDetails();
        details.format = "video/avc";
        details.resolution = "1280x720";
        // The bitrate is set in bits per second but is written in thousands, so 2_500_000 becomes
        // 2500, and fps is written as 30.0.
        details.bitrate = 2_500_000;
        details.fps = 30;
        assertEquals("{\"format\":\"video/avc\",\"resolution\":\"1280x720\",\"bitrate\":2500,\"fps\":30.0}",
                details.toJson());
    }

    @Test
    public void pushedBitratesApplyLiveAndOtherChangesNeedARestart() {
        // The stored avcBitRate of 2000 is in thousands, as the scaling checked below shows.
        StreamingConfig config = new Gson().fromJson("{\"configId\":\"a\",\"avcBitRate\":2000,\"fps\":30}", StreamingConfig.class);
        Map<String, Object> fields = new HashMap<>();
        fields.put("configId", "b");
        // fromMap is given a Long here, not an int.
        fields.put("avcBitRate", 3000L);
        StreamingConfigUpdate bitrate = StreamingConfigUpdate.fromMap(fields);
        // An update carrying only the config id and a bitrate is expected to apply without a
        // restart.
        assertFalse(bitrate.requiresRestart());
        config.applyUpdate(bitrate);
        assertEquals("b", config.getConfigId());
        // videoBitRate scales the stored 3000 by 1000, giving 3_000_000.
        assertEquals(3_000_000, SettingsUtils.videoBitRate(config));
        // Fields that are absent from the update keep their values, so fps stays 30.
        assertEquals(30, config.fps());

        // The map still holds the id and the bitrate, so adding the resolution is what makes the
        // update need a restart.
        fields.put("resolution", "1080p");
        StreamingConfigUpdate resolution = StreamingConfigUpdate.fromMap(fields);
        assertTrue(resolution.requiresRestart());
        config.applyUpdate(resolution);
        // Needing a restart does not stop applyUpdate from storing the new resolution.
        assertEquals("1080p", config.getResolution());
    }
}
