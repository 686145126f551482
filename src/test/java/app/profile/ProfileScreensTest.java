/*
 * Drives the profile-related screens of MainActivity under Robolectric. Each test starts logged in
 * on the profile screen, clicks views by id, lets the main looper run, and then checks both what
 * the screen shows and what reached the server's user record or routes. The view, text, type and
 * click helpers look up an id first in the fragment that currently fills R.id.container and then
 * in the activity, so the same calls keep working as navigation swaps screens. Server round trips
 * finish asynchronously, so tests wait on a condition with await instead of fixed delays.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.eldaza.android.stringr.AppTestSupport.await;
import static com.eldaza.android.stringr.AppTestSupport.idle;
import static com.eldaza.android.stringr.AppTestSupport.launch;
import static com.eldaza.android.stringr.AppTestSupport.openFromMenu;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldaza.android.stringr.AppTestSupport;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.profile.APAnswer;
import com.eldaza.android.stringr.model.entity.profile.APConfig;
import com.eldaza.android.stringr.model.entity.profile.APQuestion;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import app.logs.StringrLogger;
import app.persistence.PersistenceManagerProvider;
import app.persistence.PersistentProperties;
import backend.BackendServer;
import backend.ProfileRoutes;

/**
 * The profile, edit profile, phone change, survey, info and logs screens, from MainActivity's menu,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private final Application application = RuntimeEnvironment.getApplication();
    private ProfileRoutes routes;
    private BackendServer.User user;
    private MainActivity activity;

    @Before
    public void logInAndOpenProfile() throws Exception {
        routes = support.server.profileRoutes;
        // The name and phone are set on the server record after login but before launch, so the
        // profile screen loads these values on its first fetch.
        user = support.logIn(support.server.addUser("ann@b.example", "secret"));
        user.name = "Ann Lee";
        user.phoneNumber = "+447700900123";
        activity = launch().get();
        // Drains every activity started during launch, so that later getNextStartedActivity and
        // peekNextStartedActivity calls see only starts caused by the test's own clicks.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        openFromMenu(activity, "Profile");
        // Profile details arrive asynchronously; waiting for the name guarantees that each test
        // begins on a filled profile screen.
        await(() -> "Ann Lee".equals(text(R.id.lblName)));
    }

    /**
     * In the screen on top, or else in the activity (its bar).
     */
    private View view(int id) {
        // Looks in the current screen first, so an id present both there and in the activity bar
        // resolves to the screen's view; requireView throws if that fragment has no view yet.
        View found = ((Fragment) screen()).requireView().findViewById(id);
        return found != null ? found : activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        // The idle call runs the work posted by the click, so the next read sees its effect.
        view(id).performClick();
        idle();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private Object screen() {
        // Tests follow navigation by checking the type of whatever fragment holds the container at
        // that moment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theProfileShowsTheServersDetailsAndKeepsTheRadius() throws Exception {
        assertEquals("+447700900123", text(R.id.lblPhone));
        // The shown code is the first eight characters of the server user id in upper case: an id
        // starting "abcdef12" gives "ABCDEF12".
        assertEquals(user.id.substring(0, 8).toUpperCase(), text(R.id.lblCode));
        // The app configuration text loads later than the name, so the test waits for it
        // separately.
        await(() -> text(R.id.tvAppConfig).startsWith("Backend stand-in"));

        ((Spinner) view(R.id.spinnerRequestRadius)).setSelection(4);
        idle();

        // The radius is stored as soon as the spinner selection changes, with no save button;
        // index 4 is expected to store 9999, and the label keeps its fixed resource text.
        assertEquals(9999, PersistentProperties.getInstance().getUserSettings(application).getRadius());
        assertEquals(activity.getString(R.string.profile_text_request_radius), text(R.id.tvRequestRadius));
    }

    @Test
    public void nameAndEmailChangesAreCheckedStoredAndShown() throws Exception {
        // tvAction in the bar moves from the profile to the edit screen; pressed again later, it
        // reloads that screen.
        click(R.id.tvAction);
        type(R.id.etName, "Ann");
        click(R.id.tvBtnSaveName);
        // Saving the one-word name leaves the save button enabled, which shows the name was not
        // accepted.
        assertTrue(view(R.id.tvBtnSaveName).isEnabled());
        type(R.id.etEmail, "ann.c.example");
        click(R.id.tvBtnSaveEmail);
        // An email without "@" is rejected locally with the invalid-email alert before any server
        // call.
        assertEquals(activity.getString(R.string.profile_error_title_invalid_email), alertTitle());

        type(R.id.etName, "Ann Smith");
        click(R.id.tvBtnSaveName);
        type(R.id.etEmail, "ann@c.example");
        click(R.id.tvBtnSaveEmail);
        // Each save is a separate server call; the wait lasts until the user record holds both new
        // values.
        await(() -> "ann@c.example".equals(user.email) && "Ann Smith".equals(user.name));
        type(R.id.etName, "Ann Jones");
        click(R.id.tvAction);
        // Pressing tvAction with an unsaved name discards the edit: the field shows the stored
        // name again and its save button is disabled.
        assertEquals("Ann Smith", text(R.id.etName));
        assertFalse(view(R.id.tvBtnSaveName).isEnabled());

        // ivMenu leaves the edit screen; the profile header must then reflect both saved changes.
        click(R.id.ivMenu);
        await(() -> "Ann Smith".equals(text(R.id.lblName)) && "ann@c.example".equals(text(R.id.lblEmail)));
    }

    @Test
    public void aNewPhoneIsConfirmedWithTheCodeSentToIt() throws Exception {
        click(R.id.tvAction);
        // The field holds only the national number; the +44 prefix lives in the country picker.
        assertEquals("7700900123", text(R.id.etPhone));
        type(R.id.etPhone, "");
        click(R.id.tvBtnSavePhone);
        // An empty number is refused locally with the no-phone alert.
        assertEquals(activity.getString(R.string.confirm_phone_error_title_no_phone), alertTitle());

        ((CountryCodePicker) view(R.id.ccp)).setCountryForPhoneCode(44);
        type(R.id.etPhone, "7700900999");
        click(R.id.tvBtnSavePhone);
        // Saving a new number sends a code through the server and moves to the confirmation
        // screen; the test waits for both.
        await(() -> screen() instanceof PhoneChangeConfirmationFragment && routes.sentCode(user) != null);
        assertTrue(text(R.id.tvCodeInfo).contains("+447700900999"));
        // Picks a code that surely differs from the sent one: "1111" when the sent code is "0000",
        // otherwise "0000".
        type(R.id.etCode, routes.sentCode(user).equals("0000") ? "1111" : "0000");
        click(R.id.tvBtnGetStarted);
        await(() -> activity.getString(R.string.confirm_phone_error_title_incorrect_code).equals(alertTitle()));

        type(R.id.etCode, routes.sentCode(user));
        click(R.id.tvBtnGetStarted);

        // Only the matching code changes the server's number, and the app then moves to the
        // request list.
        await(() -> "+447700900999".equals(user.phoneNumber) && screen() instanceof RequestListFragment);
        // The locally persisted user must carry the new number as well.
        assertEquals("+447700900999", PersistenceManagerProvider.getManager().getUser(application).getPhoneNumber());
    }

    @Test
    public void theLanguageIsChosenFromTheServersList() throws Exception {
        click(R.id.tvAction);
        Spinner languages = (Spinner) view(R.id.spinnerLanguage);
        // The language list is filled from the server, so the test waits until it holds three
        // entries.
        await(() -> languages.getCount() == 3);
        assertEquals("German", languages.getItemAtPosition(1));

        languages.setSelection(1);
        idle();
        click(R.id.tvBtnSaveLanguage);

        // Choosing "German" saves the code "de" on the server.
        await(() -> "de".equals(user.preferredLanguage));
    }

    /**
     * The search screen is the Places stand-in; the Geocoder there answers what a test gives it.
     */
    private void pickPlace(Address... found) {
        // Clicking the location field starts the search activity for a result; the captured intent
        // is used to build that activity.
        click(R.id.etLocation);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search.intent).setup().get();
        // The search screen's Geocoder is reached by reflection so each test can set which
        // addresses a lookup returns; calling with no arguments yields no match.
        shadowOf((Geocoder) ReflectionHelpers.getField(places, "geocoder")).setFromLocation(Arrays.asList(found));
        ((EditText) places.findViewById(android.R.id.edit)).setText("10 Downing Street");
        // button1 submits the typed text to the Geocoder.
        places.findViewById(android.R.id.button1).performClick();
        idle();
        // Hands the search screen's result code and intent back to MainActivity as if that
        // activity had finished.
        shadowOf(activity).receiveResult(search.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
    }

    @Test
    public void theLocationIsPickedBySearchAndSaved() throws Exception {
        click(R.id.tvAction);
        pickPlace();
        // With no address found, the app shows an alert that names the searched text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("10 Downing Street"));

        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "10 Downing Street, London SW1A 2AA, UK");
        address.setLatitude(51.5034);
        address.setLongitude(-0.1276);
        address.setCountryName("United Kingdom");
        address.setPostalCode("SW1A 2AA");
        address.setSubAdminArea("Greater London");
        // With one full address, its first address line fills the location field.
        pickPlace(address);
        assertEquals("10 Downing Street, London SW1A 2AA, UK", text(R.id.etLocation));
        click(R.id.tvBtnSaveLocation);

        await(() -> "10 Downing Street, London SW1A 2AA, UK".equals(user.location));
        // The saved "local" object is built from the Address parts: the postal code becomes zip,
        // the sub-admin area becomes city, and the latitude is sent as the string "51.5034".
        JsonObject place = routes.details(user).getAsJsonObject("local");
        assertEquals("SW1A 2AA", place.get("zip").getAsString());
        assertEquals("Greater London", place.get("city").getAsString());
        assertEquals("51.5034", place.get("latitude").getAsString());
    }

    @Test
    public void deletingTheAccountNeedsTheShownCode() throws Exception {
        click(R.id.tvAction);
        click(R.id.btnDeleteAccount);
        // The first dialog asks for confirmation; only its positive button leads to the code
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        idle();
        android.app.Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.etValue)).setText("7349");
        // With "7349" the positive button stays disabled; only "7394" enables it here.
        assertFalse(codeDialog.findViewById(R.id.btnPositive).isEnabled());

        ((EditText) codeDialog.findViewById(R.id.etValue)).setText("7394");
        codeDialog.findViewById(R.id.btnPositive).performClick();

        // Deletion removes the user from the server, and the app then starts an activity whose
        // logout extra is true.
        await(() -> support.server.findUser(user.id) == null && shadowOf(application).peekNextStartedActivity() != null);
        assertTrue(shadowOf(application).getNextStartedActivity().getBooleanExtra("logout", false));
    }

    @Test
    public void logoutIsConfirmedFirst() {
        click(R.id.tvLogout);
        // A click alone starts nothing; the logout happens only after confirmation.
        assertNull(shadowOf(application).peekNextStartedActivity());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        assertTrue(shadowOf(application).getNextStartedActivity().getBooleanExtra("logout", false));
    }

    @Test
    public void moreInfoMailsFeedbackAndFiveVersionTapsOpenTheLogs() {
        openFromMenu(activity, "Info");
        assertEquals(app.core.AppConfig.getVersionName(), text(R.id.tvVersion));
        click(R.id.tvBtnSendFeedback);
        // The feedback button starts a chooser; the mail intent sits in its EXTRA_INTENT and must
        // carry the version name in its text.
        Intent mail = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.core.AppConfig.getVersionName()));

        // Four taps on the version leave the Info screen in place; the fifth opens the logs.
        for (int i = 0; i < 4; i++) {
            click(R.id.tvVersion);
        }
        assertTrue(screen() instanceof MoreInfoFragment);
        click(R.id.tvVersion);
        assertTrue(screen() instanceof LogsFragment);

        StringrLogger.info("logs screen marker");
        // tvAction reloads the logs, so a line logged after the screen opened appears.
        click(R.id.tvAction);
        assertTrue(text(R.id.tvLogs).contains("logs screen marker"));
        click(R.id.tvBtnSend);
        Intent sent = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("logs screen marker"));
        // Clear empties the log, so the marker no longer appears.
        click(R.id.tvBtnClear);
        assertFalse(text(R.id.tvLogs).contains("logs screen marker"));

        Fragment logs = (Fragment) screen();
        // Detaching and reattaching rebuilds the view; the child manager must still hold exactly
        // one fragment, so reattaching adds no second child.
        activity.getSupportFragmentManager().beginTransaction().detach(logs).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(logs).commitNow();
        assertEquals(1, logs.getChildFragmentManager().getFragments().size());
    }

    private ViewGroup questions() {
        // Null while the current screen has no question list, which lets tests wait for the survey
        // page to appear.
        return (ViewGroup) view(R.id.llAdvancedProfileQuestions);
    }

    @Test
    public void theSurveyIsAnsweredPageByPageAndShownAgain() throws Exception {
        click(R.id.tvAdvancedProfile);
        await(() -> questions() != null);
        assertEquals(activity.getString(R.string.advanced_profile_title_page_cameras), text(R.id.tvTitle));
        // The first page covers cameras, and there is one dot for each of the five pages.
        assertEquals(5, ((ViewGroup) view(R.id.llDots)).getChildCount());
        // From the first page, ivMenu leaves the survey for the profile without saving.
        click(R.id.ivMenu);
        assertTrue(screen() instanceof ProfileFragment);

        click(R.id.tvAdvancedProfile);
        await(() -> questions() != null);
        // Checking the first option reveals its follow-up text field right after it.
        questions().getChildAt(0).performClick();
        assertEquals(View.VISIBLE, questions().getChildAt(1).getVisibility());
        ((EditText) questions().getChildAt(1)).setText("Pixel 8");
        goToNextPage("About you");
        ((EditText) questions().getChildAt(0)).setText("I film news.");
        goToNextPage("Can you travel?");
        // Yes, no, then yes: only the last choice counts, so travel is saved as true.
        click(R.id.rbYes);
        click(R.id.rbNo);
        click(R.id.rbYes);
        goToNextPage("Social media");
        ((EditText) questions().getChildAt(1)).setText("@ann");
        goToNextPage("Experience");
        // On the last page, the next button reads Done.
        assertEquals(activity.getString(R.string.advanced_profile_btn_done), text(R.id.tvBtnNext));
        ((Spinner) questions().getChildAt(0)).setSelection(1);
        idle();
        click(R.id.tvBtnNext);
        await(() -> screen() instanceof ProfileFragment);

        JsonArray saved = routes.answers(user);
        // One answer for each of the five pages reaches the server.
        assertEquals(5, saved.size());
        assertEquals("Pixel 8", answerTo(saved, "cameras").get("subInfo").getAsString());
        assertTrue(answerTo(saved, "travel").get("answerValue").getAsBoolean());
        assertEquals("o-pro", answerTo(saved, "experience").get("answerId").getAsString());

        click(R.id.tvAdvancedProfile);
        await(() -> questions() != null);
        // Reopening the survey fills each page from the saved answers.
        assertTrue(((CheckBox) questions().getChildAt(0)).isChecked());
        assertEquals("Pixel 8", ((EditText) questions().getChildAt(1)).getText().toString());
        goToNextPage("About you");
        assertEquals("I film news.", ((EditText) questions().getChildAt(0)).getText().toString());
        // From the second page, ivMenu goes back one page instead of leaving.
        click(R.id.ivMenu);
        await(() -> activity.getString(R.string.advanced_profile_title_page_cameras).equals(text(R.id.tvTitle)));
    }

    @Test
    public void theSurveyKeepsOnlyWhatTheUserChose() throws Exception {
        // Edits the routes' JSON in place before the survey loads; with no options, the first
        // equipment question shows as a TextView reading "multiple".
        JsonObject survey = ((JsonObject) ReflectionHelpers.getField(routes, "data")).getAsJsonObject("survey");
        survey.getAsJsonArray("equipmentQuestions").get(0).getAsJsonObject().remove("options");
        click(R.id.tvAdvancedProfile);
        await(() -> questions() != null);
        assertEquals("multiple", ((TextView) questions().getChildAt(0)).getText().toString());
        goToNextPage("About you");
        goToNextPage("Can you travel?");
        click(R.id.rbNo);
        goToNextPage("Social media");
        goToNextPage("Experience");
        click(R.id.tvBtnNext);
        await(() -> screen() instanceof ProfileFragment);

        JsonArray saved = routes.answers(user);
        // Pages left untouched add nothing, so only the travel answer is saved, with "no" stored
        // as false.
        assertEquals(1, saved.size());
        assertFalse(answerTo(saved, "travel").get("answerValue").getAsBoolean());
    }

    private void goToNextPage(String title) throws InterruptedException {
        click(R.id.tvBtnNext);
        // A page change may finish after the click, so the helper waits for the expected title.
        await(() -> title.equals(text(R.id.tvTitle)));
    }

    /**
     * Linear search by questionKeyword; a missing answer fails with the whole array in the
     * message.
     */
    private static JsonObject answerTo(JsonArray answers, String keyword) {
        for (int i = 0; i < answers.size(); i++) {
            if (keyword.equals(answers.get(i).getAsJsonObject().get("questionKeyword").getAsString())) {
                return answers.get(i).getAsJsonObject();
            }
        }
        throw new AssertionError("no answer to " + keyword + " in " + answers);
    }

    @Test
    public void aSavedAnswerWithoutItsQuestionKeywordMatchesNoQuestion() {
        APQuestion question = new APQuestion("q-about", "About you", "survey.about", null, "open-ended", "about", null);
        APConfig config = new APConfig(Collections.emptyList(), Collections.singletonList(question), Collections.emptyList(), "p");
        config.setAnswers(new ArrayList<>(Collections.singletonList(
                new APAnswer("q-about", null, "open-ended", "p", null, null, null, "text", null))));

        // The answer carries the same id "q-about" as the question, yet findAnswerForQuestion
        // returns null, so a match does not rest on that id alone.
        assertNull(config.findAnswerForQuestion(question));
    }
}
