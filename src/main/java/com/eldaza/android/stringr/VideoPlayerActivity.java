/*
 * Plays the video URI passed in the "video" extra with a media controller and reports a choice
 * back to the caller. Choose returns RESULT_OK with the same URI as data; cancel, back on the
 * controller, and playback errors return RESULT_CANCELED. The "streaming" extra hides the choose
 * button so the player can only be closed.
 */
package com.eldaza.android.stringr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {
    /**
     * Updated from onConfigurationChanged, which runs only for changes this activity is declared
     * to handle itself.
     */
    int currentOrientation = Configuration.ORIENTATION_UNDEFINED;
    VideoView videoView;
    TextView cancelButton;
    TextView chooseButton;




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(currentOrientation!=newConfig.orientation) {
            currentOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelButton = findViewById(R.id.tvCancelVideo);
        chooseButton = findViewById(R.id.tvChoose);


        videoView = findViewById(R.id.videoView);
        // Hidden with INVISIBLE, not GONE, so the button still takes its place in the layout.
        if(getIntent().getBooleanExtra("streaming",false)) {
            chooseButton.setVisibility(View.INVISIBLE);
        }

        final Uri file = getIntent().getParcelableExtra("video");

        videoView.setVideoURI(file);
        // While shown, the controller receives key events, so back is handled here to cancel and
        // finish; the event is still passed on.
        final MediaController controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    setResult(RESULT_CANCELED);
                    videoView.stopPlayback();
                    finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        controller.setAnchorView(videoView);


        videoView.setMediaController(controller);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setResult(RESULT_CANCELED);
                Toast toast = Toast.makeText(VideoPlayerActivity.this, "Can't play this file yet!", Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                controller.show(videoView.getDuration());
            }
        });
        videoView.requestFocus();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                videoView.stopPlayback();
                finish();
            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            // The chosen video is returned as the result data URI, the same one that was played.
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.setData(file);
                setResult(Activity.RESULT_OK,returnIntent);
                videoView.stopPlayback();
                finish();
            }
        });

    }
}
