package captcha;

import android.app.Application;

import com.eldaza.android.stringr.model.async.framework.StringCallback;
import com.eldaza.android.stringr.model.async.framework.SuccessCallback;

/**
 * Stand-in for the reCAPTCHA client (Google's service, absent here): it answers every request with
 * no token, which the callers accept by sending the body unchanged.
 */
public final class CaptchaManager {

    private CaptchaManager() {
    }

    public static void init(Application application) {
    }

    public static String getSiteKey() {
        return null;
    }

    /**
     * Answers at once, on the calling thread.
     */
    public static void requestToken(String url, SuccessCallback onToken, StringCallback onError) {
        onToken.onSuccess(null);
    }
}
