/*
 * Checks the result contract of VideoPlayerActivity. It plays the Uri from the "video" extra,
 * returns that Uri with RESULT_OK when chosen, and finishes with RESULT_CANCELED on cancel or on a
 * playback error, which also shows a toast. The "streaming" extra hides the choose button.
 */
package com.eldaza.android.stringr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * The shadowed VideoView only records this URI; the test never plays it.
     */
    private static final Uri VIDEO = Uri.parse("http://127.0.0.1:9/files/clip");

    private static VideoPlayerActivity play(boolean streaming) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video", VIDEO).putExtra("streaming", streaming);
        // setup() takes the activity through creation, start and resume, so its views are ready.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void chooseReturnsTheClipAndCancelBackAndErrorsReturnNothing() {
        VideoPlayerActivity chosen = play(false);
        assertEquals(VIDEO.toString(), shadowOf((VideoView) chosen.findViewById(R.id.videoView)).getVideoURIString());
        // Choosing sets RESULT_OK with the played Uri as the result data, then finishes.
        chosen.findViewById(R.id.tvChoose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chosen).getResultCode());
        assertEquals(VIDEO, shadowOf(chosen).getResultIntent().getData());
        assertTrue(chosen.isFinishing());

        VideoPlayerActivity streamed = play(true);
        // With streaming true the choose button is INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, streamed.findViewById(R.id.tvChoose).getVisibility());
        streamed.findViewById(R.id.tvCancelVideo).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(streamed).getResultCode());
        assertTrue(streamed.isFinishing());

        VideoPlayerActivity failed = play(true);
        // Calls the registered error listener directly, as a player would, with what = 1 and extra
        // = 0 and no player.
        shadowOf((VideoView) failed.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertEquals("Can't play this file yet!", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
