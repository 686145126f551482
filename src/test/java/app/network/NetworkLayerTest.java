/*
 * Runs the request layer under Robolectric against the server held by the AppTestSupport rule. It
 * covers listener-based ApiTask calls, operations whose execute result is observed through
 * activity observers, error-code mapping, and a token refresh raced by two threads. Work finishes
 * off the test's control flow, so each test polls with await before asserting. A 401 shows up as a
 * recorded activity start that carries the logout and forceLogout extras.
 */
package app.network;

import static com.eldaza.android.stringr.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.model.async.framework.NoOpAsyncListener;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import api.ApiResult;
import api.ApiCall;
import app.api.ApiTask;
import app.auth.AuthToken;
import app.session.SessionStore;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private BackendServer.User user;

    @Before
    public void addUser() {
        // Each test gets a fresh user with known credentials, which the login body below matches.
        user = support.server.addUser("ann@b.example", "secret");
    }

    /**
     * A forced logout sets both flags, so both extras must be true.
     */
    private static void assertForcedLogout(Intent intent) {
        assertTrue(intent.getBooleanExtra("logout", false));
        assertTrue(intent.getBooleanExtra("forceLogout", false));
    }

    @Test
    public void aListenerOperationReachesTheServerAndHearsItsAnswer() throws Exception {
        List<ApiResult> answers = new ArrayList<>();
        ApiTask login = new ApiTask(application, ApiCall.create("/api/auth/login").post()
                .body("{\"email\":\"ann@b.example\",\"password\":\"secret\"}"));
        login.setListener(new NoOpAsyncListener() {
            @Override
            public void onSuccess(ApiResult response) {
                answers.add(response);
            }
        });

        login.executeInBackground();
        // executeInBackground returns at once, so the test polls until the listener has added an
        // answer.
        await(() -> !answers.isEmpty());

        assertEquals(200, answers.get(0).getStatusCode());
        // The login body must parse into a token that has an access token.
        assertNotEquals(null, new AuthToken(answers.get(0).getBody()).getAccessToken());
    }

    @Test
    public void aListenerOperationAnswered401ForcesTheLogout() throws Exception {
        // The server does not know this refresh token, so the call is answered 401. No listener is
        // set, so the only visible effect is the logout.
        new ApiTask(application, ApiCall.create("/account/refresh-token").post().body("unknown")).executeInBackground();

        // peek leaves the intent queued, so getNextStartedActivity can take it next.
        await(() -> shadowOf(application).peekNextStartedActivity() != null);

        assertForcedLogout(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void anObservedOperationReachesTheServerAndItsObserverGetsTheResult() throws Exception {
        // openSession gives the JSON of a valid session for the user, which AuthToken parses.
        AuthToken session = new AuthToken(support.server.openSession(user).toString());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ServerResult> results = new ArrayList<>();

        new RefreshTokenOperation(session).execute(activity).observeForever(new ActivityOperationObserver(activity) {
            @Override
            protected void onSuccess(ServerResult result) {
                results.add(result);
            }
        });
        await(() -> !results.isEmpty());

        // A successful refresh hands back a different access token from the one sent.
        assertNotEquals(session.getAccessToken(), new AuthToken(results.get(0).getBody()).getAccessToken());
    }

    @Test
    public void anObservedOperationsErrorWithANullMessageStillReachesItsObserver() throws Exception {
        // Replaces the refresh route with a 400 carrying the code token.invalid and a null
        // message, so the observer's onBadRequest branch is reached.
        support.server.route("POST", "/account/refresh-token", false, call -> BackendServer.Reply.error(400, "token.invalid", null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ServerResult> results = new ArrayList<>();

        new RefreshTokenOperation(new AuthToken(support.server.openSession(user).toString())).execute(activity)
                .observeForever(new ActivityOperationObserver(activity) {
                    @Override
                    protected void onBadRequest(ServerResult result) {
                        results.add(result);
                    }
                });
        await(() -> !results.isEmpty());

        // The code arrives prefixed, with its dot turned into an underscore, so token.invalid
        // becomes server_error_code_token_invalid. The null message is passed through as null.
        assertEquals("server_error_code_token_invalid", results.get(0).getErrorCode());
        assertNull(results.get(0).getErrorMessage());
    }

    @Test
    public void anObservedOperationAnswered401ForcesTheLogout() throws Exception {
        // Stores a session whose refresh token the server refuses. It is read back through
        // loadSession, so the operation uses the stored copy.
        SessionStore.saveSession(application, new AuthToken("{\"accessToken\":\"a\",\"refreshToken\":\"gone\"}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new RefreshTokenOperation(SessionStore.loadSession(application)).execute(activity)
                .observeForever(new NetworkOperationObserver(activity));
        // Here the logout is started from the activity, so the activity's shadow is polled, not
        // the application's.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertForcedLogout(shadowOf(activity).getNextStartedActivity());
        // The forced logout also clears the stored session.
        assertNull(SessionStore.loadSession(application));
    }

    @Test
    public void anExpiredSessionIsRefreshedBeforeTwoAuthorizedRequestsMadeAtOnce() throws Exception {
        JsonObject session = support.server.openSession(user);
        // An expiresAt of 1 puts the expiry far in the past, so the token counts as expired and
        // must be refreshed before use.
        session.addProperty("expiresAt", 1);
        SessionStore.saveSession(application, new AuthToken(session.toString()));
        // Both threads add to these lists, hence copy-on-write lists.
        List<Object> tokens = new CopyOnWriteArrayList<>();
        List<String> errors = new CopyOnWriteArrayList<>();
        // A barrier of 2 holds each caller until both have arrived, so the two getTokenIfNeeded
        // calls start as close together as possible.
        CyclicBarrier together = new CyclicBarrier(2);
        Runnable call = () -> {
            try {
                together.await();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a broken or interrupted barrier is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            new TokenRepository().getTokenIfNeeded(HttpRequest.create("/api/anything").get().withAuth(), application,
                    tokens::add, errors::add);
        };

        Thread other = new Thread(call);
        other.start();
        // The test thread acts as the second caller, and join waits for the other thread before
        // anything is checked.
        call.run();
        other.join();

        assertEquals(new ArrayList<String>(), errors);
        // Each caller gets a token and neither gets an error.
        assertEquals(2, tokens.size());
        AuthToken fresh = SessionStore.loadSession(application);
        assertFalse(fresh.isExpired());
        // The stored session is unexpired and matches the token that at least one caller received.
        assertTrue(fresh.getAccessToken().equals(((AuthToken) tokens.get(0)).getAccessToken())
                || fresh.getAccessToken().equals(((AuthToken) tokens.get(1)).getAccessToken()));
    }
}
