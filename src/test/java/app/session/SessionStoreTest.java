/*
 * Checks that SessionStore returns a saved AuthToken, built from JSON, until it is cleared. Also
 * checks that PersistenceManagerProvider's two clearAll calls differ: the one without a Context
 * keeps both the session and the logged-in user, and the one with a Context removes both.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldaza.android.stringr.model.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthToken;
import app.common.UserSession;
import app.persistence.PersistenceManagerProvider;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedSessionComesBackUntilCleared() {
        // The token's expiresAt of 1 lies in the past, so isExpired must be true after reloading.
        SessionStore.saveSession(context, new AuthToken(
                "{\"accessToken\":\"a1\",\"refreshToken\":\"r1\",\"role\":\"provider\",\"expiresAt\":1}"));

        AuthToken token = SessionStore.loadSession(context);
        assertEquals("a1", token.getAccessToken());
        assertEquals("r1", token.getRefreshToken());
        assertEquals("provider", token.getRole());
        assertTrue(token.isExpired());

        SessionStore.clear(context);
        // After clear, loadSession gives null rather than an empty token.
        assertNull(SessionStore.loadSession(context));
    }

    @Test
    public void clearingTheCachesAfterALoginKeepsTheSessionAndTheUser() {
        // A token with only an access token is enough for loadSession to return non-null.
        SessionStore.saveSession(context, new AuthToken("{\"accessToken\":\"a1\"}"));
        UserSession.getInstance().setUser(context, new User("u1", "ann@b.example"));

        PersistenceManagerProvider.getManager().clearAll();

        assertNotNull(SessionStore.loadSession(context));
        assertFalse(UserSession.isLoggedOut(context));

        // Only the Context variant reaches the stored session and user, so both go here.
        PersistenceManagerProvider.getManager().clearAll(context);

        assertNull(SessionStore.loadSession(context));
        assertTrue(UserSession.isLoggedOut(context));
    }
}
