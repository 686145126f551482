/*
 * Drives MainActivity under Robolectric through the account screens and checks both the views and
 * the server's user records. The activity field is replaced by open and by awaitRestart, so the
 * view helpers always act on the newest instance. click idles the main looper after each click,
 * while work that goes through the server is awaited instead. A login or logout ends by starting
 * MainActivity again, which awaitRestart catches and relaunches with the same intent. The fb
 * sign-in reads its account from system properties, and the e-mail one is cleared after each test.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.eldaza.android.stringr.AppTestSupport.alertMessage;
import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.dialogText;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.launch;
import static com.eldaza.android.stringr.AppTestSupport.openFromMenu;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.UserSession;
import app.core.AppConfig;
import app.core.MenuItem;
import app.session.SessionStore;
import app.util.AppUtils;
import app.util.LocationUtils;
import backend.BackendServer;

/**
 * The account jobs from the drawer against the backend stand-in: log in by e-mail and by phone,
 * confirm the phone, register, Facebook sign-in, log out and the forced logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After
    public void clearFacebook() {
        // Without this, the property would carry into later tests, and the test that expects no
        // account to be set would find one.
        System.clearProperty("stringr.facebook.email");
    }

    private void open(String menuTitle) {
        // Each open starts a new activity and drops the previous one from the field.
        activity = launch().get();
        openFromMenu(activity, menuTitle);
    }

    private Object screen() {
        // Returns the fragment shown in the container, which is how tests tell which screen is up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the looper tasks the click posts, so synchronous results such as a validation
        // dialog are in place on return.
        idle();
    }

    /**
     * Waits for the restart that ends a login or a logout, then starts it as the launcher would.
     */
    private Intent awaitRestart() throws InterruptedException {
        // A one-element array is used because the lambda cannot assign a local. Once set, it stays
        // set across polls.
        Intent[] restart = new Intent[1];
        await(() -> {
            // Each poll takes the next recorded start. Starts with no component, or for another
            // class, are consumed and skipped.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                restart[0] = started;
            }
            return restart[0] != null;
        });
        // Relaunching with the captured intent lets extras such as logout and forceLogout reach
        // the new activity.
        activity = launch(restart[0]).get();
        return restart[0];
    }

    private BackendServer.User userWithPhone(String email, String phone) {
        BackendServer.User user = support.server.addUser(email, "secret");
        // The number is kept in full international form. The picker's country plus the typed
        // digits must give the same string: GB with 7700900123 matches +447700900123.
        user.phoneNumber = phone;
        return user;
    }

    private void typePhone(String country, String number) {
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForNameCode(country);
        type(R.id.etPhone, number);
    }

    /**
     * Fills the register screen for Ann Lee, ann@b.example, with the terms accepted.
     */
    private void fillRegistration() {
        type(R.id.etName, "Ann Lee");
        type(R.id.etZip, "10013");
        typePhone("US", "5555550100");
        type(R.id.etEmail, "ann@b.example");
        type(R.id.etPassword, "secret");
        ((CheckBox) activity.findViewById(R.id.cbAgree)).setChecked(true);
    }

    /**
     * Logs in by the number of a user that has it, as far as the confirmation screen.
     */
    private BackendServer.User logInByPhone() throws InterruptedException {
        BackendServer.User user = userWithPhone("ann@b.example", "+447700900123");
        open("Log in");
        typePhone("GB", "7700900123");
        click(R.id.tvLogin);
        // A login by number lands on the confirmation screen, where callers then enter the
        // server's code.
        await(() -> screen() instanceof PhoneConfirmationFragment);
        return user;
    }

    private void confirmCode(String code) throws InterruptedException {
        type(R.id.etCode, code);
        click(R.id.tvBtnGetStarted);
    }

    @Test
    public void anEmailLoginStoresTheSessionAndOpensTheLoggedInApp() throws Exception {
        support.server.addUser("ann@b.example", "secret");
        open("Log in");
        type(R.id.etEmail, "ann@b.example");
        type(R.id.etPassword, "secret");
        // With an e-mail typed, the password stays usable and the phone field is locked, which is
        // how the form picks the e-mail path.
        assertTrue(activity.findViewById(R.id.etPassword).isEnabled());
        assertFalse(activity.findViewById(R.id.etPhone).isEnabled());

        click(R.id.tvLogin);
        awaitRestart();

        assertEquals("ann@b.example", UserSession.getInstance().getUser(app).getEmail());
        assertNotNull(SessionStore.loadSession(app));
        // The password itself must not appear among the saved user preferences.
        assertFalse(app.getSharedPreferences("persistentClassUser", Context.MODE_PRIVATE).getAll().containsValue("secret"));
        assertTrue(screen() instanceof RequestListFragment);
        ListView menu = activity.findViewById(R.id.lvMenu);
        // Once logged in, the drawer lists Profile at position 3.
        assertEquals("Profile", ((MenuItem) menu.getItemAtPosition(3)).getTitle());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeTheServer() {
        open("Log in");
        type(R.id.etEmail, "ann@b.example");
        click(R.id.tvLogin);
        // No await is needed, because the empty password is caught before any request and the
        // dialog is up once click returns.
        assertEquals("Please enter your password.", dialogText(R.id.tvDialogMessage));
    }

    @Test
    public void theServersLoginCodesTakeTheirBranches() throws Exception {
        open("Log in");
        type(R.id.etEmail, "nobody@b.example");
        type(R.id.etPassword, "secret");
        click(R.id.tvLogin);
        await(() -> alertMessage().equals("No user has this e-mail address."));

        // Two accounts share one number, which sets up the multiple-accounts branch below.
        userWithPhone("a1@b.example", "+447700900123");
        userWithPhone("a2@b.example", "+447700900123");
        // Clearing the e-mail and password turns the form to the phone path.
        type(R.id.etEmail, "");
        type(R.id.etPassword, "");
        // +447700900999 matches nobody.
        typePhone("GB", "7700900999");
        click(R.id.tvLogin);
        await(() -> alertMessage().equals(app.getString(R.string.error_login_phone_number_not_found)));
        // Now the number is +447700900123, which both users above hold.
        type(R.id.etPhone, "7700900123");
        click(R.id.tvLogin);
        await(() -> alertMessage().equals(app.getString(R.string.error_login_phone_number_multiple_accounts)));

        BackendServer.User unconfirmed = userWithPhone("c@b.example", "+15555550100");
        // An e-mail login by a user whose phone is unconfirmed goes to the confirmation screen,
        // and the server sets a code.
        unconfirmed.phoneConfirmed = false;
        type(R.id.etPhone, "");
        type(R.id.etEmail, "c@b.example");
        type(R.id.etPassword, "secret");
        click(R.id.tvLogin);
        await(() -> screen() instanceof PhoneConfirmationFragment && unconfirmed.code != null);
    }

    @Test
    public void aPhoneLoginIsConfirmedByTheCodeTheServerSent() throws Exception {
        BackendServer.User user = logInByPhone();

        // One extra digit makes the code wrong; for example, 1234 becomes 12349.
        confirmCode(user.code + "9");
        await(() -> alertMessage().equals("The code is wrong."));

        confirmCode(user.code);
        awaitRestart();
        // The stored user carries the number that was just confirmed.
        assertEquals("+447700900123", UserSession.getInstance().getUser(app).getPhoneNumber());
        assertNotNull(SessionStore.loadSession(app));
    }

    @Test
    public void theConfirmationScreenResendsTheCodeAndChangesTheNumber() throws Exception {
        BackendServer.User user = logInByPhone();
        // The first code is kept so the test can see the resend replace it.
        String first = user.code;

        click(R.id.tvBtnResendCode);
        await(() -> !first.equals(user.code) && alertMessage().equals(app.getString(R.string.confirm_phone_message_resend_code)));

        click(R.id.tvBtnChangePhone);
        // The change dialog is the latest dialog shown.
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.etChangePhone)).setText("+447700900456");
        change.findViewById(R.id.btnChange).performClick();
        // The code info text shows the new number once the change has gone through, and the server
        // record reflects it as well.
        await(() -> ((TextView) activity.findViewById(R.id.tvCodeInfo)).getText().toString().contains("+447700900456"));
        assertEquals("+447700900456", user.phoneNumber);
        // The code sent for the new number confirms it.
        confirmCode(user.code);
        awaitRestart();
        assertTrue(user.phoneConfirmed);
    }

    @Test
    public void registeringByEmailCreatesTheUserAndLogsInAfterThePhoneIsConfirmed() throws Exception {
        // A saved location is set before the register screen opens, as in each register test here.
        LocationUtils.saveLocation(app, location());
        open("Register");
        // Submitting the empty form flags errors on the name and zip fields.
        click(R.id.tvBtnRegister);
        assertNotNull(((EditText) activity.findViewById(R.id.etName)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.etZip)).getError());

        fillRegistration();
        click(R.id.tvBtnRegister);
        await(() -> screen() instanceof PhoneConfirmationFragment);

        BackendServer.User user = support.server.findUserByEmail("ann@b.example");
        assertEquals("Ann Lee", user.name);
        // US plus 5555550100 is stored as +15555550100.
        assertEquals("+15555550100", user.phoneNumber);
        // The code may be set after the screen changes, so the test waits for it.
        await(() -> user.code != null);
        confirmCode(user.code);
        awaitRestart();
        assertEquals("ann@b.example", UserSession.getInstance().getUser(app).getEmail());
    }

    @Test
    public void registeringATakenEmailOffersTheLoginAndTheTermsOpen() throws Exception {
        support.server.addUser("ann@b.example", "other");
        LocationUtils.saveLocation(app, location());
        open("Register");
        click(R.id.tvAgree2Clickable);
        // The terms link starts an activity whose data is the website URL plus /terms.
        assertEquals(AppConfig.getWebsiteUrl() + "/terms", shadowOf(app).getNextStartedActivity().getDataString());
        fillRegistration();
        click(R.id.tvBtnRegister);
        // Waits for a dialog that has a title view, not just any dialog.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle) != null);

        assertEquals("E-mail already registered", dialogText(R.id.tvDialogTitle));
        // The negative button of the taken-e-mail dialog leads to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        idle();
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void anUnknownFacebookAccountRegistersPrefilled() throws Exception {
        // These properties supply the account that the fb button signs in with.
        System.setProperty("stringr.facebook.email", "fb@b.example");
        System.setProperty("stringr.facebook.name", "Fay Book");
        LocationUtils.saveLocation(app, location());
        open("Log in");
        click(R.id.fb_login_button);
        // An e-mail the server does not know sends the user to registration, with the name filled
        // in.
        await(() -> screen() instanceof RegisterFragment);

        assertEquals("Fay Book", ((EditText) activity.findViewById(R.id.etName)).getText().toString());
        // The password field is hidden for this kind of sign-in.
        assertEquals(View.GONE, activity.findViewById(R.id.etPassword).getVisibility());
        type(R.id.etZip, "10013");
        typePhone("US", "5555550101");
        ((CheckBox) activity.findViewById(R.id.cbAgree)).setChecked(true);
        click(R.id.tvBtnRegister);
        await(() -> screen() instanceof PhoneConfirmationFragment);
        // The server keeps the sign-in token, which starts with fb-.
        assertTrue(support.server.findUserByEmail("fb@b.example").facebookToken.startsWith("fb-"));
    }

    @Test
    public void facebookWithoutAnAccountShowsTheError() {
        open("Log in");
        click(R.id.fb_login_button);
        // With no account property set, the error appears straight after the click.
        assertEquals("No Facebook account is set.", alertMessage());
    }

    @Test
    public void loggingOutFromTheProfileOpensTheLogin() throws Exception {
        // support.logIn logs the user in before the launch, so Profile is in the menu.
        BackendServer.User user = support.logIn(support.server.addUser("ann@b.example", "secret"));
        open("Profile");
        click(R.id.tvLogout);
        // Confirms the logout in the dialog that the click shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        assertTrue(awaitRestart().getBooleanExtra("logout", false));
        assertTrue(screen() instanceof LoginFragment);
        // No user is kept after the logout.
        assertNull(UserSession.getInstance().getUser(app));
    }

    @Test
    public void aSessionTheServerRefusesForcesTheLogout() throws Exception {
        BackendServer.User user = support.logIn(support.server.addUser("ann@b.example", "secret"));
        // The stored session now belongs to no user, so the server refuses it on the next launch.
        support.server.removeUser(user);
        activity = launch().get();

        assertTrue(awaitRestart().getBooleanExtra("forceLogout", false));
        assertTrue(screen() instanceof LoginFragment);
        // The login screen tells the user that the session was invalid.
        assertEquals(app.getString(R.string.error_message_invalid_session), alertMessage());
    }

    @Test
    public void theLoginPrefillsTheLastEmailAndLinksToThePasswordReset() {
        // commit writes at once, so the login screen finds the last e-mail when it opens.
        AppUtils.getAppPreferences(app).edit().putString("e-mail", "ann@b.example").commit();
        open("Log in");
        assertEquals("ann@b.example", ((EditText) activity.findViewById(R.id.etEmail)).getText().toString());

        click(R.id.tvForgotPassword);
        // The forgot-password link starts an activity whose data is the configured URL.
        assertEquals(AppConfig.getForgotPasswordUrl(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * A fixed fix from the gps provider, used by the register tests.
     */
    private static Location location() {
        Location location = new Location("gps");
        location.setLatitude(40.72);
        location.setLongitude(-74.0);
        return location;
    }
}
