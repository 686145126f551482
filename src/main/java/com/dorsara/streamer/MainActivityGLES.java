/*
 * Runs a live camera broadcast whose preview and encoding go through a GL FrameRenderer drawn on a
 * SurfaceView. The surface callbacks build the renderer when a surface appears and release it when
 * the surface goes; onResume rebuilds it if a surface is still held. createStreamer turns the
 * StreamingConfig intent extra into audio, video and camera specs, then schedules a delayed start
 * that first calls the server through PauseResumeController and opens the stream connection only
 * on success. Firestore config updates either change the bitrate live or stop the stream, show a
 * two-second restart dialog, reconnect and rebuild. Chat is optional: a Firebase sign-in reveals
 * the chat button and starts a message watcher that opens the chat fragment.
 */
package com.dorsara.streamer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.camera.CameraSpec;
import app.camera.CaptureSettings;
import app.camera.FrameRenderer;
import camera.FrameRendererBuilder;
import camera.Streamer;
import app.camera.VideoConfig;
import app.auth2.ChatConfig;
import app.auth2.ChatFragment;
import app.auth2.ChatRepository;
import app.auth2.FirebaseAuthHelper;
import app.common.DialogHelper;
import app.core.AppConfig;
import config.ConfigFirestoreService;
import app.base.AppComponent;
import app.logs.StringrLogger;
import pause.PauseResumeController;
import app.streaming.StreamingConfig;
import app.streaming.StreamingConfigUpdate;

import com.eldaza.android.stringr.model.async.framework.Callback;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogManager;
import com.dorsara.streamer.conditioner.StreamConditionerBase;

import java.util.Date;
import java.util.List;

public class MainActivityGLES extends MainActivityBase {

    /**
     * Intent extra key for the optional ChatConfig read in onCreate; the other extras are read
     * with literal keys.
     */
    public static final String EXTRA_CHAT_CONFIG = "EXTRA_CHAT_CONFIG";
    protected final String TAG = MainActivityGLES.class.getSimpleName();
    /**
     * Replaced on every createStreamer call and filled with codec, resolution, fps, bitrate and
     * capture labels; callServerAndStartBroadcast sends it with the server connect call.
     */
    VideoDetails videoDetails;
    /**
     * Defaults to false; only when true does createStreamer pass the SettingsUtils buffer limit to
     * the builder.
     */
    protected boolean mDeveloperMode = false;
    /**
     * When true, onConfigurationChanged leaves the video orientation as it is, and startBroadcast
     * locks the screen orientation for the broadcast.
     */
    protected boolean mLockOrientation = false;
    SurfaceView mSurfaceView;
    ProgressBar mIndicator;
    /**
     * Built once in onCreate from the server host, then shown by each ProgressDialogListener while
     * the server is being contacted.
     */
    String messageContactingServer = null;
    /**
     * Set only by surfaceCreated and cleared by surfaceDestroyed, so non-null means a live
     * surface; onResume and restartStreaming rebuild only when it is set.
     */
    protected SurfaceHolder mHolder;
    /**
     * After a successful build this is the same object as the base class's mStreamer, kept under
     * the FrameRenderer type for the GL-specific calls.
     */
    protected FrameRenderer mStreamerGL;
    ImageButton mFlipButton;
    ImageButton mChatButton;
    /**
     * Created on each build and handed to the builder; the gesture handlers change its fields and
     * apply it again.
     */
    protected CaptureSettings mCaptureSettings;
    protected GestureDetectorCompat mDetector;
    /**
     * The restart progress dialog; it is non-null while showRestartMessage's delay is pending, and
     * the delayed callback runs only if it is still set.
     */
    ProgressDialogManager showProgress;
    StreamingConfig streamingConfig;
    ChatConfig chatConfig;
    PauseResumeController mPauseResumeLiveVideo;
    ChatRepository chatFirestoreService;
    ConfigFirestoreService configFirestoreService;
    String streamerRegionHost;
    /**
     * Holds the delayed broadcast start; releaseStreamer drops it, and the next createStreamer
     * posts it again.
     */
    private final Handler broadcastHandler = new Handler();
    /**
     * Ties the renderer's lifetime to the preview surface: creation builds it, a size change
     * resizes its preview, destruction releases it.
     */
    protected SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // A null streamer means there is no renderer yet or the build failed, so there is
            // nothing to resize.
            if (mStreamer == null) {
                return;
            }
            mStreamerGL.setPreviewSize(new Streamer.Size(width, height));
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A second create while a holder is held is ignored, so createStreamer runs once per
            // surface.
            if (mHolder != null) {
                return;
            }
            mHolder = holder;
            createStreamer(mHolder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The holder is cleared before release, so a later restartStreaming success sees no
            // surface and skips the rebuild.
            mHolder = null;
            releaseStreamer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_gles);
        findViews();
        initViews();
        setClickListeners();
        // The first createStreamer call comes from surfaceCreated once this callback is
        // registered.
        mSurfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        mSurfaceView.setOnTouchListener(new MyOnTouchListener());


        Intent intent = getIntent();
        // The intent must carry this extra, because it is dereferenced two lines below; the chat
        // extra may be absent.
        streamingConfig = (StreamingConfig) intent.getSerializableExtra("extraStreamingConfig");
        chatConfig = (ChatConfig) intent.getSerializableExtra(EXTRA_CHAT_CONFIG);
        streamerRegionHost = intent.getStringExtra("streamerHost");
        mPauseResumeLiveVideo = new PauseResumeController(streamingConfig.getApiHost(), streamingConfig.getAccountId());
        mConnectionUrl.setVisibility(View.INVISIBLE);
        messageContactingServer = String.format(getString(R.string.progress_contacting_server), AppComponent.getInstance().getServerHost());
    }

    /**
     * Dismissing and clearing the restart dialog here also makes showRestartMessage's pending
     * callback skip the restart.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (showProgress != null) {
            showProgress.dismiss();
            showProgress = null;
        }
    }

    protected void findViews() {
        super.findViews();
        mSurfaceView = findViewById(R.id.surface_view);
        mFlipButton = findViewById(R.id.btn_flip);
        mChatButton = findViewById(R.id.btn_chat);
        mIndicator = findViewById(R.id.indicator);
    }

    protected void initViews() {
        findViewById(R.id.btn_shoot).setVisibility(View.GONE);
    }

    /**
     * Returns early until the renderer reports a preview size; callers reach it only after a build
     * or behind a streamer check, because it dereferences mStreamerGL.
     */
    protected void updatePreviewRatio() {
        Streamer.Size previewSize = mStreamerGL.getPreviewSize();
        if (previewSize == null) {
            return;
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Un-rotate size to landscape
            mPreviewFrame.setAspectRatio(previewSize.getLandscapeAspectRatio());
        } else {
            // Un-rotate size to portrait
            mPreviewFrame.setAspectRatio(previewSize.getPortraitAspectRatio());
        }
    }

    /**
     * The capture button toggles the broadcast through broadcastClick, not a local recording.
     */
    protected void setClickListeners() {
        findViewById(R.id.btn_capture).setOnClickListener(v -> broadcastClick());
        findViewById(R.id.btn_flash).setOnClickListener(v -> onFlashClick());
        findViewById(R.id.btn_mute).setOnClickListener(v -> onMuteClick());
        mFlipButton.setOnClickListener(v -> onFlipClick());
        mChatButton.setOnClickListener(v -> onChatClick());
    }

    /**
     * Without a streamer there is nothing to update; otherwise the renderer gets the new display
     * rotation and the preview frame is resized to match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mStreamer == null) {
            return;
        }
        if (shouldUpdateVideoOrientation()) {
            mStreamerGL.setVideoOrientation(videoOrientation());
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        mStreamerGL.setDisplayRotation(rotation);
        updatePreviewRatio();
    }

    /**
     * Subclasses can override this; by default the orientation is updated unless mLockOrientation
     * is set.
     */
    protected boolean shouldUpdateVideoOrientation() {
        return !mLockOrientation;
    }

    /**
     * showChat adds to the back stack and is the only method in this class that does, so a
     * non-empty back stack means chat is already open, and repeated message notifications do not
     * stack fragments.
     */
    private void showChat() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ChatFragment chatFragment = ChatFragment.newInstance(chatConfig);
        // show_up animates the fragment in; hide_down animates it out when the back stack is
        // popped.
        ft.setCustomAnimations(R.anim.show_up, 0, 0, R.anim.hide_down);
        ft.add(R.id.containerChat, chatFragment);
        ft.addToBackStack(chatFragment.getClass().getSimpleName());
        ft.commit();
    }

    /**
     * Called on every resume: the button stays hidden until a fresh sign-in succeeds, and each
     * success starts a new message watcher that onPause stops again.
     */
    private void handleChat() {
        // Hide chatButton in case we can't sign in to firebase
        mChatButton.setVisibility(View.GONE);
        // The chat config is an optional extra; without it there is no chat.
        if (chatConfig == null) {
            return;
        }

        FirebaseAuthHelper firebaseAuthHelper = new FirebaseAuthHelper();
        firebaseAuthHelper.signIn(this, chatConfig.getFirebaseToken(),
                () -> {
                    mChatButton.setVisibility(View.VISIBLE);
                    startListenForChatMessages();
                },
                error -> {
                    new DialogHelper(this).showError(error);
                    StringrLogger.info("Error! MainActivityGles.handleChat: " + error);
                });
    }

    /**
     * Works only while capture is STARTED; the conditioner is paused before the switch, and
     * updateFpsRanges loads the new camera's fps ranges and resumes it only if broadcasting.
     */
    protected void onFlipClick() {
        if (mStreamer != null && mVideoCaptureState == Streamer.SessionState.STARTED) {
            if (mConditioner != null) {
                mConditioner.pause();
            }
            mStreamerGL.switchCamera();
            SettingsUtils.changeCamera();
            updatePreviewRatio();
            updateFpsRanges();
        }
    }

    protected void onChatClick() {
        showChat();
    }

    /**
     * Focus shortcuts on the preview: long press sets manual focus at distance 0, double tap
     * returns to continuous video autofocus; both need a started capture and existing capture
     * settings.
     */
    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent ev) {
            if (mStreamer != null && mVideoCaptureState == Streamer.SessionState.STARTED) {
                if (mCaptureSettings != null) {
                    // mCaptureSettings is the same instance passed to the builder, so these changes
                    // persist. Long press also resets focusDistance; double tap below changes only
                    // afMode.
                    mCaptureSettings.afMode = CameraCharacteristics.CONTROL_AF_MODE_OFF;
                    mCaptureSettings.focusDistance = 0;
                    mStreamerGL.applyCaptureSettings(mCaptureSettings);
                    showToast(getString(R.string.new_focus_infinity));
                }
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            if (mStreamer != null && mVideoCaptureState == Streamer.SessionState.STARTED) {
                if (mCaptureSettings != null) {
                    mCaptureSettings.afMode = CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                    mStreamerGL.applyCaptureSettings(mCaptureSettings);
                    showToast(getString(R.string.new_focus_continuous_video));
                }
            }
            // Returning true marks the double tap as handled.
            return true;
        }
    }

    /**
     * Passes every touch to the gesture detector and returns true, so the surface keeps getting
     * the later events of each gesture.
     */
    protected class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mDetector.onTouchEvent(event);
            v.performClick();
            return true;
        }
    }

    /**
     * Pauses the server-side stream and detaches the chat and config listeners; on resume
     * handleChat and createStreamer attach them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPauseResumeLiveVideo.pause();
        stopListenForChatMessages();
        stopListenForConfigUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is forced to landscape on every resume, on top of any orientation the
        // manifest sets.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Stays visible until the first capture state change hides it.
        mIndicator.setVisibility(View.VISIBLE);

        // If the surface outlived the pause it is rebuilt here; otherwise surfaceCreated does the
        // rebuild.
        if (mHolder != null) {
            createStreamer(mHolder);
        }

        handleChat();
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.SessionState captureState) {
        super.onVideoCaptureStateChanged(captureState);
        // Any capture state report, success or failure, hides the progress indicator.
        mIndicator.setVisibility(View.GONE);
    }

    /**
     * Builds and starts the renderer, then sets up the config listener, info toast, delayed
     * broadcast and stream conditioner. With no cameras it returns before any of these are set up.
     */
    protected void createStreamer(SurfaceHolder holder) {
        videoDetails = new VideoDetails();
        FrameRendererBuilder builder = new FrameRendererBuilder();
        List<CameraInfo> cameraList = new CameraManager().getCameraList(this);
        if (cameraList.size() == 0) {
            showToast(getString(R.string.no_camera_found));
            return;
        }
        builder.setContext(this);
        builder.setStateListener(this);
        builder.setUserAgent("Relaycast/" + AppConfig.getVersionName());
        if (mDeveloperMode) {
            builder.setMaxBufferItems(SettingsUtils.maxBufferItems());
        }
        builder.setAudioConfig(fillAudioConfig());
        builder.setAudioEnabled(true);
        // update AV settings
        mCaptureSettings = SettingsUtils.createCaptureSettings(streamingConfig.getFocusMode());
        // These three labels are fixed strings, not read from mCaptureSettings.
        videoDetails.focusMode = "CONTINUOUS_VIDEO";
        videoDetails.whiteBalance = "AUTO";
        videoDetails.antiFlicker = "OFF";
        videoDetails.exposureValue = mCaptureSettings.exposureCompensation;
        builder.setCaptureSettings(mCaptureSettings);

        VideoConfig videoConfig = new VideoConfig();
        videoConfig.codec = SettingsUtils.videoCodec(streamingConfig);
        videoDetails.format = videoConfig.codec;
        String resolution = streamingConfig.getResolution();
        CameraInfo activeCameraInfo = SettingsUtils.getActiveCameraInfo(cameraList);
        // The finder picks a supported size for the requested resolution and codec; when it is not
        // an exact match a dialog explains the change, but the build goes on with the substitute
        // size.
        VideoResolutionFinder videoResolutionFinder = new VideoResolutionFinder(resolution, videoConfig.codec);
        Streamer.Size videoSize = videoResolutionFinder.findSupportedResolution();
        if (!videoResolutionFinder.isExactMatch(videoSize)) {
            showInfoForDifferentVideoSize(resolution, videoSize);
        }
        videoConfig.size = videoSize;
        videoDetails.resolution = videoSize.toString();
        videoConfig.fps = SettingsUtils.fps(this, streamingConfig);
        videoDetails.fps = videoConfig.fps;
        videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval();

        int bitRate = SettingsUtils.videoBitRate(streamingConfig);
        videoConfig.bitRate = bitRate;
        videoDetails.bitrate = bitRate;
        builder.setVideoConfig(videoConfig);

        builder.setPreviewSurface(holder.getSurface());
        // Uses the view's current dimensions, which are already laid out because a surface exists.
        builder.setSurfaceSize(new Streamer.Size(mSurfaceView.getWidth(), mSurfaceView.getHeight()));
        builder.setVideoOrientation(videoOrientation());
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        builder.setDisplayRotation(displayRotation);
        CameraSpec cameraConfig = new CameraSpec();
        cameraConfig.cameraId = activeCameraInfo.cameraId;
        cameraConfig.videoSize = videoSize;
        builder.addCamera(cameraConfig);
        StringrLogger.info("Camera #" + cameraConfig.cameraId + " resolution: " + cameraConfig.videoSize);
        // The camera chosen by SettingsUtils starts active; every other camera is added as a flip
        // target, with a size chosen by getFlipSize.
        builder.setActiveCameraId(activeCameraInfo.cameraId);

        if (cameraList.size() > 1) {
            for (CameraInfo info : cameraList) {
                if (info.cameraId.equals(activeCameraInfo.cameraId)) {
                    // skip active camera
                    continue;
                }
                CameraSpec flipConfig = new CameraSpec();
                flipConfig.cameraId = info.cameraId;
                flipConfig.videoSize = getFlipSize(info, videoSize);
                builder.addCamera(flipConfig);
                StringrLogger.info("Camera #" + flipConfig.cameraId + " resolution: " + flipConfig.videoSize);
            }
            // The flip button is shown only when there is more than one camera to switch to.
            mFlipButton.setVisibility(View.VISIBLE);
        } else {
            mFlipButton.setVisibility(View.INVISIBLE);
        }
        mStreamerGL = builder.build();
        // When build returns null no capture starts, yet the listener, toast and delayed broadcast
        // below are still set up.
        if (mStreamerGL != null) {
            mStreamer = mStreamerGL;
            startVideoCapture();
            startAudioCapture();
            updatePreviewRatio();
        }

        // Each call makes a new listener; releaseStreamer and onPause stop the previous one.
        startListenForConfigUpdates();

        showVideoInfo(bitRate, videoConfig);

        // Start the broadcast after a short delay unless it is already on
        startBroadcastAfterDelay();

        // The config may yield no conditioner; when one exists it starts with the active camera's
        // fps ranges.
        mConditioner = StreamConditionerBase.newInstance(streamingConfig);
        if (mConditioner != null) {
           mConditioner.setFpsRanges(activeCameraInfo.fpsRanges);
        }
    }

    /**
     * After 2000 ms the broadcast starts unless it is already on, so a tap that started it first
     * is not repeated. Posting on broadcastHandler lets releaseStreamer cancel it.
     */
    private void startBroadcastAfterDelay() {

        broadcastHandler.postDelayed(() -> {
            if (!mBroadcastOn) {
                // in case the broadcast has not been started yet
                callServerAndStartBroadcast();
            }
        }, 2_000);
    }

    /**
     * Picks a size for a non-active camera in four steps, each taking the first match in
     * recordSizes order: equal size, then a strictly narrower size within 1% of the aspect ratio,
     * then any size that fits inside, then the first entry, which needs a non-empty array. For
     * 1920x1080 with [4032x3024, 1280x720] the aspect step skips 4032 and takes 1280x720.
     */
    protected Streamer.Size getFlipSize(CameraInfo cameraInfo, Streamer.Size videoSize) {
        // check for same resolution
        Streamer.Size result = null;
        for (Streamer.Size size : cameraInfo.recordSizes) {
            if (size.equals(videoSize)) {
                result = size;
                break;
            }
        }
        if (result == null) {
            // check for same aspect ratio
            double ar = videoSize.width / (double) videoSize.height;
            for (Streamer.Size size : cameraInfo.recordSizes) {
                if (size.width >= videoSize.width) {
                    continue;
                }
                double size_ar = size.width / (double) size.height;
                // For example, 1920x1080 against 1280x720 gives 1.7778 / 1.7778 - 1 = 0, which
                // matches; against 640x480 it gives 0.333, which does not.
                if (Math.abs(ar / size_ar - 1) < 0.01) {
                    result = size;
                    break;
                }
            }
        }
        if (result == null) {
            // return any smaller resolution
            for (Streamer.Size size : cameraInfo.recordSizes) {
                // With 1920x1080 and [4032x3024, 640x480], 640x480 fails the aspect step but fits
                // here and is chosen.
                if (size.height > videoSize.height || size.width > videoSize.width) {
                    continue;
                }
                result = size;
                break;
            }
        }
        if (result == null) {
            // return 1st one
            result = cameraInfo.recordSizes[0];
        }
        return result;
    }

    /**
     * Besides the base release, this stops the config listener and clears every pending post on
     * broadcastHandler, including the delayed broadcast start.
     */
    @Override
    protected void releaseStreamer() {
        super.releaseStreamer();
        stopListenForConfigUpdates();
        broadcastHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The environment comes from the chat config when present, else from AppConfig. An update with
     * the same configId is ignored; if either id is null only lastUpdated is touched and nothing
     * restarts.
     */
    private void startListenForConfigUpdates() {
        String environment = chatConfig != null ? chatConfig.getEnvironmentName() : AppConfig.getEnvironmentName(this);
        configFirestoreService = new ConfigFirestoreService(environment, streamingConfig.getAccountId());
        configFirestoreService.listenForUpdates(
                updatedConfig -> {
                    if (streamingConfig.getConfigId() != null && updatedConfig != null) {
                        if (streamingConfig.getConfigId().equals(updatedConfig.getConfigId())) {
                            // Same config as the current one, nothing to update
                            return;
                        }
                        autoUpdateStreamingConfig(updatedConfig);
                    } else {
                        streamingConfig.setLastUpdated(new Date());
                    }
                }, error -> {
                    new DialogHelper(this).showError(error);
                    StringrLogger.info("Error! MainActivityGles.startListenForConfigUpdates: " + error);
                });
    }

    private void stopListenForConfigUpdates() {
        if (configFirestoreService != null) {
            configFirestoreService.stopListening();
            configFirestoreService = null;
        }
    }

    /**
     * Called only after handleChat has checked chatConfig for null; missing user, request or
     * environment ids stop it before a watcher is created. Each new message opens the chat.
     */
    private void startListenForChatMessages() {

        if (chatConfig.getUserId() == null || chatConfig.getRequestId() == null || chatConfig.getEnvironmentName() == null) {
            StringrLogger.info("Error! Invalid chatConfig: " + chatConfig);
            return;
        }
        chatFirestoreService = new ChatRepository(chatConfig);
        chatFirestoreService.watchNewMessages(
                () -> showChat(),
                error -> {
                    StringrLogger.error("Error! MainActivityGles.startListenForChatMessages: " + error);
                });
    }

    private void stopListenForChatMessages() {
        if (chatFirestoreService != null) {
            chatFirestoreService.stopListening();
            chatFirestoreService = null;
        }
    }

    /**
     * applyUpdate changes streamingConfig in place, so later bitrate reads and a rebuild in
     * createStreamer use the new values.
     */
    void autoUpdateStreamingConfig(StreamingConfigUpdate newConfig) {
        streamingConfig.applyUpdate(newConfig);

        streamingConfigDidUpdate(newConfig);
    }

    // Assess the necessity of reconnection based on streaming data updates
    void streamingConfigDidUpdate(StreamingConfigUpdate updatedSettings) {
        // A restart means stopping, reconnecting to the server and rebuilding the renderer;
        // otherwise only the encoder bitrate changes live.
        if (updatedSettings.requiresRestart()) {
            stopAndRestartStream();
        } else {
            updateBitrate();
        }
    }

    /**
     * Toggles the broadcast: off starts the server call and connection; on releases the
     * connection, then calls reconnect on the controller while showing the progress dialog.
     */
    protected void broadcastClick() {

        // Skip the click event if the streamer is still setting things up
        if (mStreamer == null) {
            return;
        }

        if (!mBroadcastOn) {
            callServerAndStartBroadcast();
        } else {
            stopBroadcast();
            mPauseResumeLiveVideo.reconnect(this, new ProgressDialogListener(this, messageContactingServer) {
                @Override
                protected boolean shouldDismiss() {
                    // The dialog is dismissed only if one is actually shown.
                    return progressDialog != null;
                }
            });
        }
    }

    /**
     * The server is called with videoDetails first; the stream connection opens only in onSuccess.
     */
    private void callServerAndStartBroadcast() {
        mPauseResumeLiveVideo.connect(this, videoDetails, new ProgressDialogListener(this, messageContactingServer) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                // Start the broadcast after a successful server call
                startBroadcast();
            }

            @Override
            protected boolean shouldDismiss() {
                return progressDialog != null;
            }
        });
    }

    /**
     * If createConnection fails nothing changes: the flag stays off and the button keeps its start
     * image.
     */
    private void startBroadcast() {
        boolean result = createConnection(streamingConfig.getServerUrl(),
                streamingConfig.getStreamName(), streamingConfig.getLatency(), getBitrateToUse());
        if (result) {
            mBroadcastOn = true;
            mCaptureButton.setBackgroundResource(R.drawable.btn_stop);
            int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            mStreamerGL.setDisplayRotation(displayRotation);
            if (mLockOrientation) {
                // Keep the current orientation while broadcasting
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            // The video orientation is set after any lock, so it matches the orientation kept for
            // the broadcast.
            mStreamerGL.setVideoOrientation(videoOrientation());
        }
    }

    /**
     * Releases the connections, refreshes the display rotation and passes the recorded mp4File to
     * the media scanner.
     */
    private void stopBroadcast() {
        releaseConnections();
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        mStreamerGL.setDisplayRotation(displayRotation);
        addFileToMedia();
    }

    /**
     * Asks the server to reconnect, then rebuilds the renderer on the current surface, so the
     * rebuild uses the updated config.
     */
    private void restartStreaming() {
        mPauseResumeLiveVideo.reconnect(this, new ProgressDialogListener(this, messageContactingServer) {
            @Override
            public void onSuccess() {

                // This runs asynchronously, so the activity may be finishing, or its surface gone,
                // by now; a new surface builds the streamer again.
                if (isFinishing() || mHolder == null) {
                    // The activity is closing, nothing to restart
                    return;
                }

                releaseStreamer();
                createStreamer(mHolder);
            }

            @Override
            protected boolean shouldDismiss() {
                return progressDialog != null;
            }
        });
    }

    /**
     * Order: stop any broadcast, show the restart dialog for 2000 ms, then reconnect and rebuild,
     * unless the activity is finishing by then.
     */
    private void stopAndRestartStream() {

        // Stop the broadcast if it is on
        if (mBroadcastOn) {
            stopBroadcast();
        }

        showRestartMessage(() -> {
            if (isFinishing()) {
                // The activity is closing, nothing to restart
                return;
            }
            restartStreaming();
        });
    }

    /**
     * Reads the bitrate again from the updated streamingConfig and applies it to the running
     * streamer without reconnecting, which needs a non-null mStreamer.
     */
    private void updateBitrate() {
        int bitrate = getBitrateToUse();
        mStreamer.setBitrate(bitrate);
        showBitrateInfo(bitrate);
    }

    /**
     * Any open dialog is dismissed first; the callback runs only if showProgress is still set
     * after 2000 ms, so clearing it in onDestroy cancels the restart.
     */
    private void showRestartMessage(Callback callback) {
        if (showProgress != null) {
            // dismiss current progress dialog before opening new one
            showProgress.dismiss();
        }

        showProgress = ProgressDialogManager.getInstance();
        showProgress.show(this, "Restarting stream...");
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (showProgress != null) {
                showProgress.dismiss();
                showProgress = null;
                callback.execute();
            }
        }, 2_000);
    }

    /**
     * After a switch the camera list is scanned for the renderer's new active id to load its fps
     * ranges; the conditioner paused by onFlipClick resumes only if broadcasting, so a flip while
     * off air leaves it paused.
     */
    private void updateFpsRanges() {
        if (mConditioner == null) {
            return;
        }
        List<CameraInfo> cameraList = new CameraManager().getCameraList(this);
        String activeCameraId = mStreamerGL.getActiveCameraId();
        for (CameraInfo info : cameraList) {
            if (info.cameraId.equals(activeCameraId)) {
                mConditioner.setFpsRanges(info.fpsRanges);
                break;
            }
        }
        if (mBroadcastOn) {
            mConditioner.resume();
        }
    }

    void showBitrateInfo(int bitrate) {
        // Integer division: 2500000 gives "Bitrate 2500".
        String msg = "Bitrate " + bitrate / 1000;
        showToast(msg);
    }

    /**
     * Shows the codec name and size from the string resource, plus bitrate divided by 1000 and the
     * configured latency.
     */
    void showVideoInfo(int bitrate, VideoConfig videoConfig) {
        int latency = streamingConfig.getLatency();
        String msg = String.format(getString(R.string.video_info),
                SettingsUtils.codecDisplayName(videoConfig.codec), videoConfig.size);
        msg += "\nBitrate " + bitrate / 1000 + "\nLatency " + latency;
        showToast(msg);
    }

    private void showInfoForDifferentVideoSize(String resolution, Streamer.Size videoSize) {
        // A null requested resolution is shown as the text "null" in the dialog.
        if (resolution == null) {
            resolution = "null";
        }
        String msg = String.format(getString(R.string.unsupported_resolution), resolution, videoSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.unsupported_resolution_title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog.Builder alert = builder.setCancelable(true);
        showDialog(alert);
    }

    /**
     * Recomputed from the current streamingConfig each time, so applied updates take effect.
     */
    private int getBitrateToUse() {
        return SettingsUtils.videoBitRate(streamingConfig);
    }

    private void addFileToMedia() {
        // The completion callback is empty; the scan is only requested.
        MediaScannerConnection.scanFile(this, new String[]{mp4File.getAbsolutePath()}, null,
                (path, uri) -> {
                });
    }

    /**
     * Subclasses can override this; the base mode is what the builder and the orientation updates
     * use.
     */
    protected int videoOrientation() {
        return FrameRenderer.OrientationMode.DEFAULT;
    }
}
