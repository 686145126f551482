/*
 * Runs the sign-up screen for either email and password or a Facebook account. onCreate creates
 * the Facebook CallbackManager. onCreateView then binds the views, optionally prefills from the
 * "extraPotentialUser" argument, attaches listeners and, while still in email mode, sets up the
 * Facebook login button; that order matters because prefill switches the mode to Facebook and
 * hides the password field. On submit, every field is packed into a LoginRequest and handed to
 * RegistrationSubmitter. Field problems come back to showValidationErrors, server errors to a
 * dialog, and success logs the user in through MainActivity. onActivityResult forwards results to
 * the CallbackManager so the Facebook SDK sees login outcomes.
 */
package app.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import api.ApiResult;
import api.ApiCall;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;
import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.entity.LoginType;

import app.core.AppConfig;

import java.util.List;

import app.common.DialogHelper;
import app.common.LoginRequest;
import app.common.RegistrationSubmitter;

public class RegisterFragment extends ScreenFragment {

	///////////////////////////////////////////////////////////////////////////
	// UI
	///////////////////////////////////////////////////////////////////////////
	private	EditText nameInput;
	private	EditText emailInput;
	private	EditText zipInput;
	private	EditText phoneInput;
	private	EditText passwordInput;
	private	EditText	referralCodeInput;
	private CheckBox agreeCheckBox;

	private	View orSeparator;
	private ScrollView scrollView;
    private CountryCodePicker ccp;

	///////////////////////////////////////////////////////////////////////////
	// Login data
	///////////////////////////////////////////////////////////////////////////
	private	LoginType loginType = LoginType.EMAIL_AND_PASSWORD;
	/**
	 * Stays null unless fillFromUser sets it, and is passed into every LoginRequest, so email
	 * sign-ups send a null token.
	 */
	private	String facebookAccessToken;
	private	LoginButton fbloginButton;

	/**
	 * Created in onCreate; setupFacebookLogin and onActivityResult both use it, so it must exist
	 * before the view is created.
	 */
	private CallbackManager callbackManager;

	/**
	 * When the password field gains focus, waits 500 ms and then smooth-scrolls to y =
	 * scrollView.getBottom(); the ScrollView clamps that to its maximum scroll.
	 */
	View.OnFocusChangeListener onFocusChangeListener =
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						scrollView.postDelayed(new Runnable() {
							@Override
							public void run() {
								 scrollView.smoothScrollTo(0, scrollView.getBottom());
							}
						}, 500);
					}
				}
			};

	/**
	 * Does the same jump without animation on a tap, which covers taps on a field that is already
	 * focused, since those raise no focus change.
	 */
	View.OnClickListener onClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, scrollView.getBottom());
						}
					}, 500);
				}
			};

	/**
	 * Reads every field as typed, without trimming. Validation results come back through
	 * onValidationErrors, while request failures come back through onError.
	 */
	private void submit() {
		String fullName = nameInput.getText().toString();
		String zipCode = zipInput.getText().toString();
		// The country code comes from the picker with its leading plus and is sent apart from the
		// typed phone number.
		String countryCode = ccp.getSelectedCountryCodeWithPlus();
		String phoneNumber = phoneInput.getText().toString();
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		String referralCode = referralCodeInput.getText().toString();
		boolean agreedWithServiceAgreement = agreeCheckBox.isChecked();

		// Declared final so the anonymous listener's onSuccess can hand this same request to
		// onRegistered.
		final LoginRequest request =
				new LoginRequest(
						fullName,
						zipCode,
					 	countryCode,
					 	phoneNumber,
						email,
						facebookAccessToken,
						password,
						loginType,
						referralCode,
						agreedWithServiceAgreement
				);

		ProgressDialogListener progressDialogListener =
				new ProgressDialogListener(
						getActivity(),
						R.string.lbl_registration_progress) {

			// Serves as the "log in" button action in the email-exists dialog; the clicked view is
			// ignored.
			private void navigateToLogin(View v) {
				MainActivity mainActivity = ((MainActivity) RegisterFragment.this.getActivity());
				mainActivity.selectFragmentClass(LoginFragment.class);
			}

			@Override public void onError(String errorString,
										  ApiResult errorDetail,
										  ApiCall failure) {
				// Only the "EmailAlreadyExists" code gets the two-button dialog: cancel just
				// closes it (null action) and log in switches to LoginFragment. Every other error
				// shows errorString in a plain error dialog.
				if ("EmailAlreadyExists".equals(errorDetail.getErrorCode())) {
					String errorText = RegisterFragment.this.getString(R.string.login_email_exists);
					new DialogHelper(RegisterFragment.this.getActivity())
							.showCustomDialog(
									R.string.title_email_exists,
									errorText,
									R.string.btn_cancel,
									null,
									R.string.btn_log_in,
									this::navigateToLogin);
				} else {
					new DialogHelper(RegisterFragment.this.getActivity()).showError(errorString);
				}
			}

			@Override public void onSuccess() {
				// The base handling runs first, and only then is the user logged in with the
				// request that was submitted.
				super.onSuccess();
				onRegistered(request);
			}
		};

		// Validation results come back through the callback below, and the request outcome through
		// progressDialogListener.
		RegistrationSubmitter submitter = new RegistrationSubmitter(
				getContext(),
				progressDialogListener,
				new RegistrationSubmitter.ValidationCallback() {

					@Override
					public void onValidationErrors(List errors) {
						showValidationErrors(errors);
					}
				});

		submitter.submit(request);
	}

	/**
	 * The serialized LoginRequest under "extraPotentialUser" is applied through fillFromUser,
	 * which switches the screen to Facebook mode.
	 */
	private void prefillFromArguments(Bundle arguments) {
		LoginRequest potentialUser =
				(LoginRequest) arguments.getSerializable("extraPotentialUser");
		fillFromUser(potentialUser);
	}

	private void bindListeners(View contentView) {
		View goToLogin = contentView.findViewById(R.id.tvGoToLogin);
		goToLogin.setOnClickListener(this::onLoginClick);

		View agree = contentView.findViewById(R.id.tvAgree2Clickable);
		agree.setOnClickListener(this::onTermsClick);

		View registerButton = contentView.findViewById(R.id.tvBtnRegister);
		registerButton.setOnClickListener(this::onRegisterClick);

		// Because this runs after prefill, a Facebook prefill has already hidden the password
		// field, and the scroll listeners are then not attached.
		if(passwordInput.getVisibility() == View.VISIBLE) {
			passwordInput.setOnFocusChangeListener(this.onFocusChangeListener);
			passwordInput.setOnClickListener(this.onClickListener);
		}
	}

	/**
	 * Each field's error is either set or cleared, so errors from an earlier attempt disappear.
	 * Focus goes to the first failing field in the order name, zip, phone, email, password. For
	 * example, with {ZIP_EMPTY, EMAIL_INVALID}, name is cleared, zip gets its error and focus,
	 * email gets its error without focus, and password is cleared.
	 */
	private void showValidationErrors(List errors) {
		boolean isError = false;

		if (errors.contains(LoginRequest.RegistrationError.ERROR_NAME_EMPTY)) {
			nameInput.setError(getString(R.string.error_empty_name));
			nameInput.requestFocus();
			isError = true;
		} else {
			nameInput.setError(null);
		}

		if (errors.contains(LoginRequest.RegistrationError.ERROR_ZIP_EMPTY)) {
			zipInput.setError(getString(R.string.error_empty_zip));
			if (!isError) {
				zipInput.requestFocus();
			}
			isError = true;
		} else {
			zipInput.setError(null);
		}

		if (errors.contains(LoginRequest.RegistrationError.ERROR_PHONE_EMPTY)) {
			phoneInput.setError(getString(R.string.error_empty_phone));
			if (!isError) {
				phoneInput.requestFocus();
			}
			isError = true;
		} else {
			phoneInput.setError(null);
		}

		if (errors.contains(LoginRequest.RegistrationError.ERROR_EMAIL_INVALID)) {
			emailInput.setError(getString(R.string.error_email_invalid));
			if (!isError) {
				emailInput.requestFocus();
			}
			isError = true;
		} else {
			emailInput.setError(null);
		}

		if (errors.contains(LoginRequest.RegistrationError.ERROR_PASSWORD_EMPTY)) {
			passwordInput.setError(getString(R.string.error_empty_password));
			if (!isError) {
				passwordInput.requestFocus();
			}
			isError = true;
		} else {
			passwordInput.setError(null);
		}

		// The terms-agreement dialog appears only when every field passed, so the user fixes
		// fields before being asked to agree.
		if (!isError) {
			if (errors.contains(LoginRequest.RegistrationError.ERROR_AGREE_WITH_SERVICE)) {
				String message = "Please review and agree to the terms and conditions.";

				new DialogHelper(getActivity()).showCustomDialog(
						R.string.error_title_agree,
						message,
						com.dorsara.streamer.R.string.btn_ok, null, 0, null);
			}
		}
	}

	/**
	 * Must run before prefillFromArguments, bindListeners or fillFromUser, since all of them read
	 * these fields.
	 */
	private void bindViews(View contentView) {
		nameInput = (EditText) contentView.findViewById(R.id.etName);
		zipInput = (EditText) contentView.findViewById(R.id.etZip);
		phoneInput = (EditText) contentView.findViewById(R.id.etPhone);
		emailInput = (EditText) contentView.findViewById(R.id.etEmail);
		passwordInput = (EditText) contentView.findViewById(R.id.etPassword);
		referralCodeInput = (EditText) contentView.findViewById(R.id.etReferralCode);
		fbloginButton = (LoginButton) contentView.findViewById(R.id.fb_login_button);
		orSeparator = contentView.findViewById(R.id.tvOr);
 		agreeCheckBox = (CheckBox) contentView.findViewById(R.id.cbAgree);
		scrollView = (ScrollView) contentView.findViewById(R.id.svRegister);
		ccp = (CountryCodePicker) contentView.findViewById(R.id.ccp);
	}

	private void onRegistered(LoginRequest user) {
		MainActivity mainActivity = ((MainActivity) getActivity());
		// Logs in through the host activity with the submitted request, not with anything returned
		// by the server.
		mainActivity.logIn(user, false);
	}

	/**
	 * Requests the email and public_profile permissions, ties the button to this fragment so its
	 * result arrives in onActivityResult, and has MainActivity register the login callback on
	 * callbackManager.
	 */
	private void setupFacebookLogin() {
		fbloginButton.setPermissions("email", "public_profile");
		fbloginButton.setFragment(this);
		((MainActivity) getActivity()).registerFacebookCallback(callbackManager, fbloginButton);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register, container, false);
		bindViews(v);
		Bundle arguments = getArguments();
		if(arguments != null) {
			prefillFromArguments(arguments);
		}
		bindListeners(v);
		// After a Facebook prefill, loginType is FACEBOOK and the button is hidden, so this setup
		// is skipped.
		if(loginType == LoginType.EMAIL_AND_PASSWORD) {
			fbloginButton = (LoginButton) v.findViewById(R.id.fb_login_button);
			setupFacebookLogin();
		}
		return v;
	}

	private void onLoginClick(View v) {
		// Returns when the fragment is detached, because the cast and the navigation need a host
		// activity.
		if(getActivity() == null) {
			return;
		}
		MainActivity mainActivity = ((MainActivity) getActivity());
		mainActivity.selectFragmentClass(LoginFragment.class);
	}

	private void onTermsClick(View v) {
		// Opens the website's /terms page in whatever app handles ACTION_VIEW for that URL.
		Intent myIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(AppConfig.getWebsiteUrl() + "/terms"));
		startActivity(myIntent);
	}

	private void onRegisterClick(View v) {
		submit();
	}

	/**
	 * Switches the screen to Facebook sign-up: it takes the token, name and email from the given
	 * request and hides the password field, the Facebook button and the "or" separator. bindViews
	 * must already have run.
	 */
	public void fillFromUser(LoginRequest user) {
		loginType = LoginType.FACEBOOK;
		facebookAccessToken = user.getAccessToken();
		nameInput.setText(user.getFullName());
		emailInput.setText(user.getEmail());
		passwordInput.setVisibility(View.GONE);
		fbloginButton.setVisibility(View.GONE);
		orSeparator.setVisibility(View.GONE);
		passwordInput.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here lets the Facebook SDK finish a login started by fbloginButton.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Created once per fragment instance, ahead of onCreateView, which passes it to MainActivity.
    callbackManager = CallbackManager.Factory.create();
  }

}
