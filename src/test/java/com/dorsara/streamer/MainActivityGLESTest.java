package com.dorsara.streamer;

import static app.camera.SrtSessionTest.HOST;
import static app.camera.SrtSessionTest.freePort;
import static com.eldaza.android.stringr.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.auth2.ChatConfig;
import app.auth2.ChatFragment;
import app.camera.CapturePipelineTest;
import app.camera.SrtSessionTest;
import app.streaming.StreamingConfig;
import com.eldaza.android.stringr.AppTestSupport;

/**
 * The streaming screen as the request details screen starts it, on the host's camera, encoders
 * and microphone, against the backend stand-in and srt-live-transmit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGLESTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private Process ingest;
    private int ingestPort;

    @Before
    public void device() throws Exception {
        addDevice();
        ingestPort = freePort();
        ingest = SrtSessionTest.startListener(ingestPort, "", "udp://" + HOST + ":" + freePort());
    }

    /**
     * The host's camera, at 30 fps, encoders and microphone, with their permissions granted.
     */
    public static void addDevice() {
        new CapturePipelineTest().addDevice();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(30, 30)});
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", characteristics);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stop() {
        ingest.destroy();
    }

    /**
     * The extras RequestDetailsFragment.startStreaming puts, with the config the check-in stored.
     */
    private Intent intent() {
        StreamingConfig config = new Gson().fromJson("{\"apiHost\":\"" + support.server.getBaseUrl() + "\",\"accountId\":\"acc-1\","
                + "\"serverUrl\":\"srt://" + HOST + ":" + ingestPort + "\",\"streamName\":\"req-1-stream\",\"streamKey\":\"key\","
                + "\"latency\":120,\"resolution\":\"720p\",\"focusMode\":true,\"avcBitRate\":2000,\"fps\":30,\"configId\":\"c1\"}", StreamingConfig.class);
        return new Intent(RuntimeEnvironment.getApplication(), MainActivityGLES.class)
                .putExtra("extraStreamingConfig", config)
                .putExtra("packageId", RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(MainActivityGLES.EXTRA_CHAT_CONFIG, new ChatConfig("u1", "Ann", "req-1", "test", "firebase-token"))
                .putExtra("streamerHost", "eu.example.org");
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (JsonObject call : support.server.streamRoutes.received("acc-1")) {
            actions.add(call.get("action").getAsString());
        }
        return actions;
    }

    /**
     * The window shows the preview surface; the encoder describes its stream as it does on a
     * device once the camera draws into it, which the host cannot do.
     */
    public static void showSurface(MainActivityGLES screen) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        SrtSessionTest.describeStream(screen.mStreamerGL);
    }

    /**
     * Two seconds after the streamer is built the screen tells the server and goes live.
     */
    private void goLive(MainActivityGLES screen, int connects) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> actions().stream().filter("connect"::equals).count() == connects && screen.mBroadcastOn);
    }

    @Test
    public void goesLivePausesResumesChatsAndStops() throws Exception {
        ActivityController<MainActivityGLES> controller = Robolectric.buildActivity(MainActivityGLES.class, intent()).setup();
        MainActivityGLES screen = controller.get();
        showSurface(screen);
        goLive(screen, 1);
        JsonObject details = support.server.streamRoutes.received("acc-1").get(0).getAsJsonObject("body");
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, details.get("format").getAsString());
        assertEquals("1280x720", details.get("resolution").getAsString());
        assertEquals(2000, details.get("bitrate").getAsInt());
        assertEquals(R.drawable.btn_stop, shadowOf(screen.mCaptureButton.getBackground()).getCreatedFromResId());
        assertEquals("srt://" + HOST + ":" + ingestPort, screen.mConnectionUrl.getText().toString());

        // a config written with a new id changes the encoder's bitrate; one with the same id is ignored
        DocumentReference remote = FirebaseFirestore.getInstance().collection("streaming_config_test").document("acc-1");
        remote.set(Map.of("configId", "c2", "avcBitRate", 1200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bitrate 1200", ShadowToast.getTextOfLatestToast());
        remote.set(Map.of("configId", "c2", "avcBitRate", 900));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bitrate 1200", ShadowToast.getTextOfLatestToast());

        // the chat signed in on resume; its button opens it over the preview
        assertEquals(View.VISIBLE, screen.mChatButton.getVisibility());
        screen.mChatButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.containerChat) instanceof ChatFragment);

        // pausing ends the broadcast and tells the server; resuming builds the streamer and goes live again
        controller.pause();
        await(() -> actions().contains("pause"));
        assertFalse(screen.mBroadcastOn);
        controller.resume();
        SrtSessionTest.describeStream(screen.mStreamerGL);
        goLive(screen, 2);

        screen.mCaptureButton.performClick();
        await(() -> actions().contains("reconnect"));
        assertFalse(screen.mBroadcastOn);
        assertEquals(R.drawable.btn_start, shadowOf(screen.mCaptureButton.getBackground()).getCreatedFromResId());
        assertEquals(List.of("connect", "pause", "connect", "reconnect"), actions());
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingBeforeTheDelayedStartOrDuringARestartGoesLiveOnlyOnceBack() throws Exception {
        ActivityController<MainActivityGLES> controller = Robolectric.buildActivity(MainActivityGLES.class, intent()).setup();
        MainActivityGLES screen = controller.get();
        showSurface(screen);
        // left within the two seconds: the broadcast starts two seconds after coming back
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> actions().contains("pause"));
        assertFalse(actions().contains("connect"));
        controller.resume();
        SrtSessionTest.describeStream(screen.mStreamerGL);
        goLive(screen, 1);

        // a new frame rate restarts the stream; its reconnect answers after the surface is gone
        DocumentReference remote = FirebaseFirestore.getInstance().collection("streaming_config_test").document("acc-1");
        remote.set(Map.of("configId", "c3", "fps", 25));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        await(() -> actions().contains("reconnect") && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, screen.mStreamer);
        showSurface(screen);
        goLive(screen, 2);
        assertEquals(List.of("pause", "connect", "reconnect", "connect"), actions());
        controller.pause().stop().destroy();
        // the stored config stays, so the next screen starts on one that needs no restart
        remote.set(Map.of("configId", "c3"));
    }
}
