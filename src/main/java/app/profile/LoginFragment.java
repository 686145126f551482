/*
 * Builds the sign-in screen and turns its fields into a LoginRequest handed to LoginController.
 * onCreate creates the Facebook CallbackManager and logs out any current Facebook session.
 * onCreateView then inflates the layout, caches the views, wires the listeners and registers
 * Facebook login. When AppConstants.debugMode is set, it hides the Facebook, phone and sign-up
 * controls. Enter on the password or phone field and a click on the login text both end in
 * submitLogin, while a text watcher keeps the password and phone fields from being filled at once.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;

import app.constants.AppConstants;
import app.core.AppConfig;
import app.common.LoginController;
import app.common.LoginRequest;
import app.util.AppUtils;
import app.text.StringUtils;

public class LoginFragment extends ScreenFragment {

    private EditText emailField;
    private EditText passwordField;
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreate, which runs before onCreateView reaches setupFacebookLogin, and fed
     * every activity result by onActivityResult; it is created even in debug mode, where no
     * callback is registered with it.
     */
    private CallbackManager callbackManager;
    private ScrollView scrollView;
    private EditText phoneField;
    private CountryCodePicker countryCodePicker;

    /**
     * Shared by the password and phone fields only; the email field gets no key listener, so Enter
     * there does not submit.
     */
    private View.OnKeyListener keyListener = (view, keyCode, event) -> onKeyPressed(view, keyCode, event);

    /**
     * Scrolls only when a field gains focus, and posts the scroll to run 500 ms later instead of
     * at once; losing focus does nothing.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        private void scrollToBottom() {
            scrollView.smoothScrollTo(0, scrollView.getBottom());
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                scrollView.postDelayed(() -> scrollToBottom(), 500);
            }
        }
    };

    /**
     * Covers taps on a password field that already has focus, which raise no focus change; this
     * variant jumps to the bottom instead of animating.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        private void scrollToBottom() {
            scrollView.scrollTo(0, scrollView.getBottom());
        }

        @Override
        public void onClick(View view) {
            scrollView.postDelayed(() -> scrollToBottom(), 500);
        }
    };

    /**
     * Needs bindViews to have run, since it uses passwordField and phoneField. Outside debug mode
     * the tvSignUp text opens registration; in debug mode it and tvNotAMember are hidden and no
     * sign-up listener is attached.
     */
    private void bindListeners(final View viewRoot) {
        viewRoot.findViewById(R.id.tvLogin).setOnClickListener(view -> onLoginClick(view));

        viewRoot.findViewById(R.id.tvForgotPassword).setOnClickListener(view -> openForgotPassword(view));
        final View view = viewRoot.findViewById(R.id.tvSignUp);
        if (!AppConstants.debugMode) {
            view.setOnClickListener(view1 -> openSignUp(view1));
        } else {
            view.setVisibility(View.GONE);
            viewRoot.findViewById(R.id.tvNotAMember).setVisibility(View.INVISIBLE);
        }

        passwordField.setOnFocusChangeListener(focusListener);
        passwordField.setOnClickListener(clickListener);
        passwordField.setOnKeyListener(keyListener);
        // Each field gets its own watcher, but every watcher re-checks both fields, so the outcome
        // does not depend on which field changed.
        passwordField.addTextChangedListener(new LoginTextWatcher());

        phoneField.setOnKeyListener(keyListener);
        phoneField.addTextChangedListener(new LoginTextWatcher());
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * E-mail and phone logins exclude each other: a filled password disables the phone field,
         * and while the password is empty a filled phone disables the password field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing "5551" into an empty form's phone field leaves the password empty,
            // so the password field is disabled; clearing the phone re-enables it, and typing a
            // password then disables the phone field.
            if (StringUtils.isFilled(passwordField.getText())) {
                phoneField.setEnabled(false);
            } else {
                phoneField.setEnabled(true);
                if (StringUtils.isFilled(phoneField.getText())) {
                    passwordField.setEnabled(false);
                } else {
                    passwordField.setEnabled(true);
                }
            }
        }
    }

    private void bindViews(View view) {
        emailField = view.findViewById(R.id.etEmail);
        // Prefills the email from the app preferences under the key "e-mail", or leaves it empty
        // when nothing is stored.
        emailField.setText(AppUtils.getAppPreferences(requireActivity()).getString("e-mail", ""));
        passwordField = view.findViewById(R.id.etPassword);
        facebookLoginButton = view.findViewById(R.id.fb_login_button);
        scrollView = view.findViewById(R.id.svLogin);
        phoneField = view.findViewById(R.id.etPhone);
        countryCodePicker = view.findViewById(R.id.ccp);
    }

    /**
     * Runs after setupFacebookLogin; in debug mode it leaves only the email and password fields
     * for signing in.
     */
    private void hideSocialLogin(View viewRoot) {
        if (AppConstants.debugMode) {
            facebookLoginButton.setVisibility(View.INVISIBLE);
            viewRoot.findViewById(R.id.tvOr).setVisibility(View.GONE);
            viewRoot.findViewById(R.id.tvOr2).setVisibility(View.GONE);
            viewRoot.findViewById(R.id.clPhone).setVisibility(View.GONE);
            countryCodePicker.setVisibility(View.GONE);
            phoneField.setVisibility(View.GONE);
        }
    }


    /**
     * Skipped in debug mode, where the button is hidden. It asks only for the email permission and
     * ties the button to this fragment, whose onActivityResult forwards results to
     * callbackManager; MainActivity registers the callback with that manager.
     */
    private void setupFacebookLogin() {
        if (!AppConstants.debugMode) {
            facebookLoginButton.setPermissions("email");
            facebookLoginButton.setFragment(this);
            ((MainActivity)requireActivity()).registerFacebookCallback(callbackManager, facebookLoginButton);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the CallbackManager never receives the Facebook login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    private void openForgotPassword(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getForgotPasswordUrl())));
    }

    private void openSignUp(View view) {
        final MainActivity activity = (MainActivity) requireActivity();
        activity.selectFragmentClass(RegisterFragment.class);
    }

    /**
     * Reacts only to the ACTION_DOWN of Enter, so one key press submits once; the matching
     * ACTION_UP and every other key return false and keep their default handling.
     */
    private boolean onKeyPressed(View view, int keyCode, KeyEvent event) {
        boolean eventHandled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    submitLogin();
                    eventHandled = true;
                    break;
            }
        }
        return eventHandled;
    }

    private void onLoginClick(View view) {
        submitLogin();
    }

    /**
     * Reads all four inputs as they are, empty strings included, with no checks here; the country
     * code carries its leading plus, for example "+44", and the phone digits are passed
     * separately.
     */
    private void submitLogin() {
        String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
        String phoneNumber = phoneField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        LoginRequest loginRequest = new LoginRequest(email, password, countryCode,phoneNumber);
        new LoginController().login(getContext(), loginRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        // Signs out any Facebook session left from earlier, so each creation of this fragment
        // starts without a current Facebook token.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindViews must run first because every later step reads the fields it sets.
        View viewRoot = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(viewRoot);
        bindListeners(viewRoot);
        setupFacebookLogin();
        hideSocialLogin(viewRoot);

        return viewRoot;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
