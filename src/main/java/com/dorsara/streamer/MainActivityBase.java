package com.dorsara.streamer;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.camera.AudioConfig;
import app.camera.CameraConfig;
import app.camera.Encoder;
import app.camera.SrtConfig;
import camera.Streamer;
import com.dorsara.streamer.conditioner.StreamConditionerBase;

/**
 * The streaming screen's common part: it owns the streamer and its one SRT connection, and
 * receives the streamer's state. The streamer is released whenever the screen pauses.
 */
public abstract class MainActivityBase extends AppCompatActivity implements CameraConfig.StateCallback {
    private static final String TAG = "MainActivityBase";

    protected Streamer mStreamer;
    /**
     * Set by onVideoCaptureStateChanged and reset to STOPPED in releaseStreamer; onFlashClick
     * toggles the torch only while it is STARTED.
     */
    protected Streamer.SessionState mVideoCaptureState = Streamer.SessionState.STOPPED;
    protected StreamConditionerBase mConditioner;
    protected boolean mBroadcastOn;
    protected AspectFrameLayout mPreviewFrame;
    protected TextView mConnectionUrl;
    protected View mCaptureButton;
    /**
     * The broadcast's file in the app's movies folder, named after the stream, which the screen
     * hands to the media scanner when the broadcast stops. No recorder writes it yet.
     */
    protected File mp4File;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no connection, the same value the streamer returns when connecting fails.
     */
    private int mConnectionId = -1;
    /**
     * Kept so a new dialog or onDestroy can dismiss the one showing.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display stays on while this window is visible; a screen timeout would pause the
        // activity, and onPause releases the streamer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void findViews() {
        // Must run before createConnection or releaseConnections, which update these views.
        mPreviewFrame = findViewById(R.id.preview_afl);
        mConnectionUrl = findViewById(R.id.connection_url);
        mCaptureButton = findViewById(R.id.btn_capture);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen therefore ends any broadcast and drops the streamer, so a new
        // streamer is needed on return.
        releaseStreamer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void releaseStreamer() {
        // The connection goes first, while mStreamer is still set, since releaseConnection needs
        // it; without a broadcast the button and URL views are left as they are.
        if (mBroadcastOn) {
            releaseConnections();
        }
        if (mStreamer != null) {
            mStreamer.release();
            // Nulled so later clicks and createConnection see that no streamer exists.
            mStreamer = null;
        }
        mVideoCaptureState = Streamer.SessionState.STOPPED;
    }

    protected void startVideoCapture() {
        mStreamer.startVideoCapture();
    }

    protected void startAudioCapture() {
        mStreamer.startAudioCapture();
    }

    protected AudioConfig fillAudioConfig() {
        AudioConfig config = new AudioConfig();
        config.audioSource = SettingsUtils.audioSource();
        config.sampleRate = SettingsUtils.sampleRate();
        config.channelCount = SettingsUtils.channelCount();
        config.bitRate = SettingsUtils.audioBitRate();
        return config;
    }

    /**
     * Connects to serverUrl, srt://host:port, optionally with passphrase and pbkeylen query
     * parameters; streamName is sent as the SRT stream id. False when the URL is not usable or
     * the streamer cannot connect.
     */
    protected boolean createConnection(String serverUrl, String streamName, int latency, int bitrate) {
        if (mStreamer == null) {
            return false;
        }
        Uri uri = Uri.parse(serverUrl);
        if (!"srt".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() <= 0) {
            showToast(getString(R.string.connection_url_invalid, serverUrl));
            return false;
        }
        SrtConfig config = new SrtConfig();
        config.host = uri.getHost();
        config.port = uri.getPort();
        config.latency = latency;
        config.streamId = streamName;
        config.passphrase = uri.getQueryParameter("passphrase");
        // Without pbkeylen the config keeps the key length SrtConfig gives it; passphrase is null
        // when absent.
        String keyLength = uri.getQueryParameter("pbkeylen");
        if (keyLength != null) {
            config.pbkeyLength = Integer.parseInt(keyLength);
        }
        // Stored before the check, so a failed attempt leaves the id at -1.
        mConnectionId = mStreamer.createConnection(config);
        if (mConnectionId == -1) {
            return false;
        }
        mp4File = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), streamName + ".mp4");
        mConnectionUrl.setText(serverUrl);
        mConnectionUrl.setVisibility(View.VISIBLE);
        if (mConditioner != null) {
            // The conditioner starts from the requested bitrate only once the streamer has
            // accepted the connection.
            mConditioner.start(mStreamer, bitrate);
        }
        return true;
    }

    /**
     * Ends the broadcast: the connection closes and the capture button shows start again.
     */
    protected void releaseConnections() {
        if (mConnectionId != -1 && mStreamer != null) {
            mStreamer.releaseConnection(mConnectionId);
        }
        // The rest always runs, so a call with no connection just resets the same state again.
        mConnectionId = -1;
        if (mConditioner != null) {
            mConditioner.stop();
        }
        mBroadcastOn = false;
        mCaptureButton.setBackgroundResource(R.drawable.btn_start);
        mConnectionUrl.setVisibility(View.INVISIBLE);
    }

    protected void onFlashClick() {
        if (mStreamer != null && mVideoCaptureState == Streamer.SessionState.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    protected void onMuteClick() {
        if (mStreamer == null) {
            return;
        }
        // The current state is read from the streamer each time, so the button follows it rather
        // than a local flag.
        boolean mute = !mStreamer.isMuted();
        mStreamer.setMute(mute);
        findViewById(R.id.btn_mute).setSelected(mute);
        showToast(getString(mute ? R.string.mic_muted : R.string.mic_on));
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * One dialog at a time: a new one replaces the one shown.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        // A finishing activity gets no new dialog; the one shown stays until onDestroy dismisses
        // it.
        if (isFinishing()) {
            return;
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.show();
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.SessionState state) {
        mVideoCaptureState = state;
        // Only the two failure states show a toast; the others just update the stored state.
        if (state == Streamer.SessionState.FAILED || state == Streamer.SessionState.ENCODER_FAIL) {
            showToast(getString(R.string.video_capture_failed));
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.SessionState state) {
        if (state == Streamer.SessionState.FAILED || state == Streamer.SessionState.ENCODER_FAIL) {
            showToast(getString(R.string.audio_capture_failed));
        }
    }

    /**
     * A connection that drops while broadcasting ends the broadcast, and the reason is shown.
     */
    @Override
    public void onConnectionStateChanged(int connectionId, CameraConfig.SessionPhase phase, CameraConfig.ResultCode result) {
        Log.i(TAG, "connection " + connectionId + ": " + phase + " " + result);
        // Other connections' ids and every phase but DISCONNECTED are only logged; since
        // releaseConnections sets the id to -1, a repeated DISCONNECTED is ignored.
        if (connectionId != mConnectionId || phase != CameraConfig.SessionPhase.DISCONNECTED) {
            return;
        }
        // Released before the toast; SUCCESS marks a normal close and shows nothing.
        releaseConnections();
        if (result == CameraConfig.ResultCode.AUTH_FAIL) {
            showToast(getString(R.string.connection_auth_failed));
        } else if (result != CameraConfig.ResultCode.SUCCESS) {
            showToast(getString(R.string.connection_failed));
        }
    }

    /**
     * The screen takes no snapshots, so no snapshot state arrives.
     */
    @Override
    public void onSnapshotStateChanged(Encoder.SnapshotState state, Uri uri, Encoder.SnapshotTarget target) {
    }
}
