/*
 * Builds an authenticated POST of survey answers; submit is the entry point, passing the context
 * to the inherited execute and returning its LiveData for the caller to observe.
 */
package app.requests;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.eldaza.android.stringr.model.entity.profile.APAnswer;
import com.eldaza.android.stringr.model.entity.profile.APConfig;

import java.io.IOException;
import java.util.List;

import app.network.AsyncOperation;
import app.network.HttpRequest;

/**
 * Saves the advanced profile answers of the survey named by hash: POST
 * /api/survey/answers?hash=, body {"answers": [...]}.
 */
public class SubmitAnswersRequest extends AsyncOperation {
    private final String hash;
    private final List<APAnswer> answers;

    public SubmitAnswersRequest(String hash, List<APAnswer> answers) {
        this.hash = hash;
        this.answers = answers;
    }

    public LiveData submit(Context context) {
        return execute(context);
    }

    @Override
    protected HttpRequest buildRequest() throws IOException {
        // The body text comes from APConfig.writeAnswers, whose IOException buildRequest passes on
        // to its caller rather than handling.
        return HttpRequest.create("/api/survey/answers?hash=" + hash).post().withAuth()
                .withBody(APConfig.writeAnswers(answers));
    }
}
