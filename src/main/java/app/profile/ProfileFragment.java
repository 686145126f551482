/*
 * Shows the signed-in user's profile with name, email, referral code, phone, a request-radius
 * picker and app config text, and lets the user edit, log out or open an advanced-profile survey.
 * onCreateView binds the views, reads the cached user and settings, fills the labels and spinner,
 * wires listeners, then starts network loads that refresh the user and config. The host activity
 * must implement both holder interfaces, which onAttach checks before any view exists. Spinner
 * positions index UserSettings.availableRadiusValuesInMiles both for labels and for saving. The
 * survey path chains three requests, each started from the previous success callback and sharing
 * one hash.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.User;
import com.eldaza.android.stringr.model.entity.UserSettings;
import com.eldaza.android.stringr.model.entity.profile.APConfig;

import app.constants.AppConstants;
import app.common.DialogHelper;
import app.common.UserSession;
import app.logs.StringrLogger;
import app.network.ActivityOperationObserver;
import app.network.NetworkOperationObserver;
import app.network.ServerResult;
import app.persistence.PersistenceManagerProvider;
import app.persistence.PersistentProperties;
import app.util.AppUtils;
import app.util.CollectionUtils;

import app.results.ResultStatus;

import app.operations.GetRequestOperation;
import app.operations.GetAdvancedProfileUrlOperation;
import app.operations.GetAppConfigOperation;
import app.operations.GetUserDetailsOperation;

import app.holder.FragmentHolder;
import app.holder.RightBarButtonHolder;

import app.codec.JsonBodyCodec;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends ScreenFragment {
    private TextView nameLabel;
    private TextView phoneLabel;
    private TextView emailLabel;
    private TextView codeLabel;
    private TextView appConfigLabel;

    private TextView radiusLabel;
    private Spinner radiusSpinner;

    private TextView advancedProfileLabel;
    private RightBarButtonHolder rightBarButtonHolder;
    private FragmentHolder fragmentHolder;

    /**
     * Loaded in onCreateView and changed in place by the spinner listener; showUser and
     * populateRadiusSpinner both read its radius, so it must be set before either runs.
     */
    private UserSettings userSettings;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.screen_title_profile);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.profile_go_to_edit_button);
    }

    @Override
    public View.OnClickListener getRightBarButtonListener() {
        // The edit button is disabled while loadProfileData's user request is in flight and
        // re-enabled when it completes.
        return this::onEditClicked;
    }

    @Override
    public void onAttach(Context context) {
        // The host is cast once here and kept; a host missing either interface fails at attach
        // time instead of later, when a button is pressed.
        super.onAttach(context);
        if (context instanceof RightBarButtonHolder) {
            rightBarButtonHolder = (RightBarButtonHolder) context;
        } else {
            throw new RuntimeException(context + " must implement RightBarButtonHolder");
        }
        if (context instanceof FragmentHolder) {
            fragmentHolder = (FragmentHolder) context;
        } else {
            throw new RuntimeException(context + " must implement ConfigurableForFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        bindViews(view);
        // The cached user is shown at once; loadProfileData later replaces it with fresh server
        // data.
        final User user = PersistenceManagerProvider.getManager().getUser(getActivity());

        // Must come before showUser, because updateRadiusText reads the radius from these
        // settings.
        userSettings = PersistentProperties.getInstance().getUserSettings(requireContext());

        showUser(user);

        populateRadiusSpinner();

        // Listeners are attached only after the adapter and the initial selection are in place.
        bindListeners(view);
        loadProfileData();
        hideReferralViews(view);
        return view;
    }

    private void bindViews(View view) {
        nameLabel = view.findViewById(R.id.lblName);
        phoneLabel = view.findViewById(R.id.lblPhone);
        emailLabel = view.findViewById(R.id.lblEmail);
        codeLabel = view.findViewById(R.id.lblCode);
        appConfigLabel = view.findViewById(R.id.tvAppConfig);

        radiusLabel = view.findViewById(R.id.tvRequestRadius);
        radiusSpinner = view.findViewById(R.id.spinnerRequestRadius);
        advancedProfileLabel = view.findViewById(R.id.tvAdvancedProfile);
    }

    /**
     * Adds the survey above this screen instead of replacing it, and records the transaction on
     * the back stack so Back returns here. The four animations are, in order, enter, exit,
     * pop-enter and pop-exit.
     */
    final void showSurvey(String hash, final APConfig answerConfig) {
        final AdvancedProfileFragment fragment = AdvancedProfileFragment.newInstance(hash, answerConfig, 0);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_out_left, R.anim.slide_right, R.anim.slide_out_right);
        transaction.add(com.dorsara.streamer.R.id.container, fragment, getClass().getName());
        transaction.addToBackStack("AAA1");
        transaction.commit();
    }

    private void openProfileEdit() {
        final ProfileEditFragment profileEditFragment = ProfileEditFragment.newInstance();
        fragmentHolder.showFragment(profileEditFragment, true);
    }

    private void populateRadiusSpinner() {
        // Labels keep the same order as the values, so spinner position i always maps back to
        // availableRadiusValuesInMiles[i].
        List<Integer> options = Arrays.asList(UserSettings.availableRadiusValuesInMiles);
        List<String> labels = CollectionUtils.map(options, this::formatRadius);
        ArrayAdapter<String> radiusAdapter;
        radiusAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, labels);
        radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radiusSpinner.setAdapter(radiusAdapter);

        // The stored radius is boxed and matched by equals. A radius that is not among the options
        // gives -1.
        int index = options.indexOf(userSettings.getRadius());
        radiusSpinner.setSelection(index);
    }

    private void showUser(User user) {
        nameLabel.setText(user.getName());
        emailLabel.setText(user.getEmail());
        codeLabel.setText(user.getReferralCode());
        phoneLabel.setText(user.getPhoneNumber());

        updateRadiusText();
    }

    /**
     * Only the wording changes here, picked by comparing against the worldwide value; the number
     * itself is shown by the spinner.
     */
    private void updateRadiusText() {
        String radiusString;
        if (userSettings.getRadius() == UserSettings.radiusWorldwide) {
            radiusString = requireContext().getString(R.string.profile_text_request_radius);
        } else {
            radiusString = requireContext().getString(R.string.profile_text_request_radius_within);
        }
        radiusLabel.setText(radiusString);
    }

    private void onLogoutConfirmed(View view) {
        logout();
    }

    private void onEditClicked(View view) {
        openProfileEdit();
    }

    private void onLogoutClicked(View view) {
        showLogoutDialog();
    }

    // Loads the survey link, then its questions and the saved answers, and opens the survey
    private void onAdvancedProfileClicked(View view) {
        new GetAdvancedProfileUrlOperation()
                .execute(getContext())
                .observe(getViewLifecycleOwner(), new NetworkOperationObserver(getActivity()) {
                    // Returning false keeps the progress indicator up across all three chained
                    // requests, so each failure branch must hide it itself.
                    @Override
                    protected boolean shouldDismissProgress() {
                        return false;
                    }

                    @Override
                    protected void onSuccess(ServerResult result) {
                        final String hash;
                        try {
                            // A null decode result is turned into an IOException so that it
                            // reaches the same catch as a parse failure; catching Exception also
                            // covers the URISyntaxException that extractHash can throw.
                            String url = JsonBodyCodec.decode(result.getResponseBody());
                            if (url == null) {
                                throw new IOException();
                            }
                            hash = extractHash(url);
                        } catch (Exception e) {
                            super.showErrorDialog(getResources().getString(R.string.profile_error_loading_url));
                            super.hideProgress();
                            return;
                        }

                        // The hash is appended to the query string as it is, without further
                        // encoding.
                        final GetRequestOperation q = new GetRequestOperation("/api/survey/question?hash=" + hash);
                        q.execute(getContext()).observe(getViewLifecycleOwner(),
                                new NetworkOperationObserver(getActivity()) {

                                    // The empty body means the nested request adds no loading
                                    // handling of its own; the outer progress indicator stays
                                    // shown.
                                    @Override
                                    protected void onLoading() {
                                    }

                                    @Override
                                    protected void onSuccess(ServerResult result) {
                                        final APConfig answerConfig;
                                        try {
                                            // answerConfig is final so the third callback can
                                            // capture it and fill in the answers before the survey
                                            // opens.
                                            answerConfig = APConfig.initWithJson(result.getResponseBody());
                                        } catch (IOException e) {
                                            super.hideProgress();
                                            super.showErrorDialog(e.getMessage());
                                            return;
                                        }

                                        // The answers request reuses the same hash as the question
                                        // request, so both replies describe one survey.
                                        final GetRequestOperation q = new GetRequestOperation("/api/survey/answers?hash=" + hash);
                                        q.execute(getContext()).observe(getViewLifecycleOwner(),
                                                new NetworkOperationObserver(getActivity()) {
                                                    @Override
                                                    protected void onLoading() {
                                                    }

                                                    @Override
                                                    protected void onSuccess(ServerResult result) {
                                                        try {
                                                            // Answers are attached to the question config before
                                                            // showSurvey, so the survey opens with saved
                                                            // responses filled in.
                                                            answerConfig.setAnswers(APConfig.readAnswers(result.getResponseBody()));
                                                        } catch (IOException e) {
                                                            super.showErrorDialog("Failed to read the advanced profile answers.");
                                                            return;
                                                        }
                                                        showSurvey(hash, answerConfig);
                                                    }
                                                });
                                    }
                                    @Override
                                    protected boolean shouldDismissProgress() {
                                        return false;
                                    }
                                });

                    }
                });
    }

    private void loadProfileData() {
        // Disabled before the request starts and enabled again only in onComplete, so the edit
        // screen cannot open while the user is being refreshed.
        rightBarButtonHolder.setRightBarButtonEnabled(false);

        final GetUserDetailsOperation operation = new GetUserDetailsOperation(getContext());
        operation.execute(getActivity()).observe(getViewLifecycleOwner(), new NetworkOperationObserver(getActivity()) {
            @Override
            protected void onLoading() {
                rightBarButtonHolder.setRightBarButtonEnabled(false);
            }

            @Override
            protected void onComplete() {
                rightBarButtonHolder.setRightBarButtonEnabled(true);
            }

            @Override
            protected void onSuccess(ServerResult result) {
                try {
                    // updateUserDetails stores the response body; the user is then re-read from
                    // persistence and shown, so the labels reflect whatever was saved.
                    UserSession.getInstance().updateUserDetails(getContext(), result.getResponseBody());
                    final User user = PersistenceManagerProvider.getManager().getUser(getActivity());
                    showUser(user);
                } catch (IOException exception) {
                    StringrLogger.errorWithCause("RequestFragment.GetUserDetailsOperation.onSuccess: cannot update the user.", exception);
                    // When the response cannot be read, the result is rewritten as an error with
                    // the general title and the fetch-user-details message so that logAndShowError
                    // reports it.
                    result.setStatus(ResultStatus.ERROR);
                    result.setCodes(com.dorsara.streamer.R.string.error_title_general, R.string.error_message_fetch_user_details_read_response);
                    super.logAndShowError(result);
                }
            }
        });

        // The app config is fetched only outside debug mode, which matches hideReferralViews
        // hiding its label in debug mode.
        if (!AppConstants.debugMode) {
            GetAppConfigOperation configOperation = new GetAppConfigOperation();
            configOperation.execute(getActivity()).observe(getViewLifecycleOwner(),

                    new ActivityOperationObserver(getActivity()) {
                        @Override
                        protected void onSuccess(ServerResult result) {
                            // The text comes from the persisted config, not from the result body,
                            // so it depends on the operation having saved it first.
                            appConfigLabel.setText(PersistenceManagerProvider.getManager().getAppConfig());
                        }
                    });
        }
    }

    private void logout() {
        AppUtils.logout(getActivity());
    }

    private void showLogoutDialog() {
        // If the fragment is no longer attached, nothing is shown.
        if (getActivity() == null) {
            return;
        }
        final DialogHelper dialog = new DialogHelper(getActivity());
        dialog.setDangerStyle(true);
        // The confirm button routes to onLogoutConfirmed; the No button has a null listener.
        dialog.showCustomDialog(R.string.profile_logout_confirm_title,
                getActivity().getResources().getString(R.string.profile_logout_confirm_message),
                R.string.btn_yes, this::onLogoutConfirmed, R.string.btn_no, null);
    }

    private void hideReferralViews(View view) {
        // In debug mode the advanced profile, app config and refer-a-friend views are hidden.
        // bindListeners also skips the advanced profile click listener in that mode.
        if (AppConstants.debugMode) {
            advancedProfileLabel.setVisibility(View.GONE);
            appConfigLabel.setVisibility(View.GONE);
            view.findViewById(R.id.tvAdvancedProfileTitle).setVisibility(View.GONE);
            view.findViewById(R.id.tvReferAFriendTitle).setVisibility(View.GONE);
            view.findViewById(R.id.llReferAFriend).setVisibility(View.GONE);
        }
    }

    private void bindListeners(View view) {
        view.findViewById(R.id.tvLogout).setOnClickListener(this::onLogoutClicked);
        if (!AppConstants.debugMode) {
            advancedProfileLabel.setOnClickListener(this::onAdvancedProfileClicked);
        }
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is used directly as an index into the same array that built the
                // labels.
                int radius = UserSettings.availableRadiusValuesInMiles[i];
                userSettings.setRadius(radius);
                // Each selection is saved at once, and the label wording is refreshed to match.
                PersistentProperties.getInstance().setUserSettings(requireContext(), userSettings);
                updateRadiusText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Returns the value of the first query parameter named exactly hash. For example,
     * "/s?a=1&hash=abc" has the query "a=1&hash=abc", which splits into "a=1" and "hash=abc" and
     * yields "abc".
     */
    final String extractHash(String url) throws IOException, URISyntaxException {
        URI uri = new URI(url);
        String query = uri.getQuery();
        // A URL with no query string at all fails the same way as one with no hash parameter.
        if (query == null) {
            throw new IOException("Missing 'hash' query parameter: " + url);
        }
        String[] params = query.split("&");
        for (String param : params) {
            // Only well-formed pairs count. "hash=" splits to one element because trailing empty
            // strings are dropped, and "hash=a=b" splits to three, so both are skipped.
            String[] pair = param.split("=");
            if (pair.length == 2 && pair[0].equals("hash")) {
                return pair[1];
            }
        }
        // Reached when no parameter matched; the caller turns this into the URL-loading error
        // dialog.
        throw new IOException("Missing 'hash' query parameter: " + url);
    }

    // 9999 stands for no radius limit
    public String formatRadius(int radiusInMiles) {
        if (radiusInMiles == UserSettings.radiusWorldwide) {
            return "worldwide";
        } else {
            // Units follow the device's default locale country, not the user settings: US gives
            // miles and every other country gives km.
            String regionCode = Locale.getDefault().getCountry();
            String units;
            if ("US".equals(regionCode)) {
                units = "miles";
            } else {
                units = "km";
            }
            int radius = radiusInMiles;
            if (units.equals("km")) {
                // The compound assignment narrows the double product back to int, so 25 miles
                // shows as 40 km (40.2 truncated). Only the label is converted; the stored value
                // stays in miles.
                radius *= 1.609;
            }
            // For example, 10 miles shows as "10 miles" in the US and elsewhere as "16 km",
            // because 16.09 is truncated.
            return radius + " " + units;
        }
    }
}
