/*
 * Lets the signed-in user edit name, email, phone, location and preferred language, saving each
 * one separately through ProfileUpdater, and also delete the account. The fields are filled from
 * the persisted User when the view is created. Text watchers and the language spinner then set one
 * dirty flag per field, and updateSaveButtons turns those flags into enabled, coloured save
 * buttons and an enabled right bar button. Each save observes a network call tied to the view
 * lifecycle; on success it writes the new value into the UserSession user, clears that field's
 * flag and refreshes the buttons. Location is chosen on the Places autocomplete screen through
 * placeLauncher, and the language list is fetched from the server and sorted by name before it
 * backs the spinner.
 */
package app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.hbb20.CountryCodePicker;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.Language;
import com.eldaza.android.stringr.model.entity.LoginType;
import com.eldaza.android.stringr.model.entity.User;

import app.contract.PlacePickerContract;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.NetworkOperationObserver;
import app.network.ServerResult;

import app.text.StringUtils;

import app.ui.ConfigurableForFragment;
import app.holder.FragmentHolder;
import app.holder.KeyboardHolder;
import app.holder.RightBarButtonHolder;

import app.common.DialogHelper;
import app.common.ProfileUpdater;
import app.common.UserSession;

import app.persistence.PersistenceManagerProvider;

import app.util.AppUtils;
import app.util.CollectionUtils;

/**
 * The hosting context must implement RightBarButtonHolder, KeyboardHolder, ConfigurableForFragment
 * and FragmentHolder, because onAttach throws for any one that is missing.
 */
public class ProfileEditFragment extends ScreenFragment {

    /**
     * Languages from the server, sorted by name. The list is null until loadLanguages succeeds,
     * and spinner positions index straight into it.
     */
    private List languages;
    /**
     * The language the spinner points at. It is compared against the user's preferred language id
     * and sent by saveLanguage.
     */
    private Language selectedLanguage;
    private RightBarButtonHolder rightBarHolder;
    private KeyboardHolder keyboardHolder;
    private FragmentHolder fragmentHolder;
    private ConfigurableForFragment configurableHolder;

    private PhoneNumberUtil phoneUtil;
    private AppCompatEditText nameInput;
    private AppCompatEditText emailInput;
    private AppCompatEditText phoneInput;
    private AppCompatEditText locationInput;
    private Spinner languageSpinner;
    private AppCompatTextView saveNameButton;
    private AppCompatTextView saveEmailButton;
    private AppCompatTextView savePhoneButton;
    private AppCompatTextView saveLocationButton;
    private AppCompatTextView saveLanguageButton;
    private AppCompatTextView deleteAccountButton;
    private CountryCodePicker countryPicker;

    /**
     * One dirty flag per editable field. Each is set by user input and cleared only by a
     * successful save or by resetEdits.
     */
    private boolean nameChanged = false;
    private boolean emailChanged = false;
    private boolean phoneChanged = false;
    private boolean locationChanged = false;
    private boolean languageChanged = false;
    /**
     * Text colours for save buttons: activeColor when the field has unsaved changes, inactiveColor
     * otherwise.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Server fields built from the last picked place, with keys such as location, latitude,
     * longitude, country, zip, state and city. It is null until a place is picked and again after
     * a successful location save.
     */
    private Map locationData;

    /**
     * Registered as a field initializer so that registration happens before the fragment is
     * started, as the Activity Result API requires.
     */
    final ActivityResultLauncher placeLauncher =
            registerForActivityResult(new PlacePickerContract(),
                    result -> onPlaceResult((ActivityResult) result));

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    static ProfileEditFragment newInstance() {
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Caches the host as each of its four holder roles. A host missing any role fails right here,
     * not later at first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RightBarButtonHolder) {
            rightBarHolder = (RightBarButtonHolder) context;
        } else {
            throw new RuntimeException(context + " must implement RightBarButtonHolder");
        }

        if (context instanceof KeyboardHolder) {
            keyboardHolder = (KeyboardHolder) context;
        } else {
            throw new RuntimeException(context + " must implement keyboardHolder");
        }

        if (context instanceof ConfigurableForFragment) {
            configurableHolder = (ConfigurableForFragment) context;
        } else {
            throw new RuntimeException(context + " must implement ConfigurableForFragment");
        }

        if (context instanceof FragmentHolder) {
            fragmentHolder = (FragmentHolder) context;
        } else {
            throw new RuntimeException(context + " must implement FragmentHolder");
        }
    }

    /**
     * Called from onResume, so it runs after onCreateView has filled the fields. The initial
     * setText calls therefore do not mark anything as changed.
     */
    private void attachListeners() {
        nameInput.addTextChangedListener(new TextChangeWatcher(() -> markNameChanged()));
        emailInput.addTextChangedListener(new TextChangeWatcher(() -> markEmailChanged()));
        phoneInput.addTextChangedListener(new TextChangeWatcher(() -> markPhoneChanged()));
        locationInput.addTextChangedListener(new TextChangeWatcher(() -> markLocationChanged()));

        locationInput.setOnClickListener(view -> onLocationClick(view));
        saveNameButton.setOnClickListener(view -> onSaveNameClick(view));
        saveEmailButton.setOnClickListener(view -> onSaveEmailClick(view));
        savePhoneButton.setOnClickListener(view -> onSavePhoneClick(view));
        saveLocationButton.setOnClickListener(view -> onSaveLocationClick(view));
        saveLanguageButton.setOnClickListener(view -> onSaveLanguageClick(view));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                onLanguageSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
        deleteAccountButton.setOnClickListener(view -> onDeleteClick(view));
    }

    /**
     * RESULT_OK with data goes to handlePlaceResult. RESULT_ERROR shows the Places status message
     * when there is a context. Any other code, such as a cancel, is ignored and locationData stays
     * as it was.
     */
    private void onPlaceResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent intent = result.getData();

        if (result.getResultCode() == Activity.RESULT_OK) {
            if (intent == null) {
                return;
            }
            handlePlaceResult(intent);
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Context context = getContext();
            if (intent != null && context != null) {
                Status status = Autocomplete.getStatusFromIntent(intent);
                new DialogHelper(context).showError(status.getStatusMessage());
            }
        }
    }

    /**
     * Bound to the right bar button; it discards all unsaved edits.
     */
    private void onCancelClick(View view) {
        resetEdits();
    }

    private void onSaveLocationClick(View view) {
        saveLocation();
    }

    private void onSaveLanguageClick(View view) {
        saveLanguage();
    }

    private void onDeleteClick(View view) {
        showDeleteAccountConfirm();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.profile_edit_title_fragment);
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    /**
     * The cancel label is used as the subtitle, which pairs with the right bar listener below.
     */
    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.btn_cancel);
    }

    /**
     * The button is enabled only while some field is dirty, as decided in updateSaveButtons.
     */
    @Override
    public View.OnClickListener getRightBarButtonListener() {
        return view -> onCancelClick(view);
    }

    private void markNameChanged() {
        nameChanged = true;
    }

    private void markEmailChanged() {
        emailChanged = true;
    }

    private void markPhoneChanged() {
        phoneChanged = true;
    }

    private void markLocationChanged() {
        locationChanged = true;
    }

    private void onLocationClick(View locationInput) {
        openPlacePicker();
    }

    private void onSaveNameClick(View button) {
        saveName();
    }

    private void onSaveEmailClick(View button) {
        saveEmail();
    }

    private void onSavePhoneClick(View button) {
        savePhone();
    }

    /**
     * The name is captured before the request, so the value written to the session is exactly what
     * was sent even if the user keeps typing.
     */
    private void saveName() {
        if (nameInput.getText() == null) {
            return;
        }

        String name = nameInput.getText().toString();
        Context context = requireContext();

        new ProfileUpdater().updateName(name, context).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        // Session update first, then the flag is cleared and the buttons are
                        // refreshed, so the save button greys out only once the change is stored.
                        updateUser(context, user -> applyName(name, user));
                        nameChanged = false;
                        updateSaveButtons();
                    }

                    @Override
                    protected void onGeneralError(ServerResult result) {
                        super.onGeneralError(result);
                    }

                    private void applyName(String name, User user) {
                        user.setName(name);
                    }
                });
    }

    /**
     * Follows the same flow as saveName, but for the email field. No general error override is
     * added here.
     */
    private void saveEmail() {
        if (emailInput.getText() == null) {
            return;
        }

        String email = emailInput.getText().toString();
        Context context = requireContext();

        new ProfileUpdater().updateEmail(email, context).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        updateUser(context, user -> applyEmail(email, user));
                        emailChanged = false;
                        updateSaveButtons();
                    }

                    private void applyEmail(String email, User user) {
                        user.setEmail(email);
                    }
                });
    }

    /**
     * The phone number is sent with the picker's country prefix. For example, "+49" and " 301234 "
     * become "+49301234". An empty input is sent as an empty string with no prefix.
     */
    private void savePhone() {
        if (phoneInput.getText() == null) {
            return;
        }
        String country = countryPicker.getSelectedCountryCodeWithPlus();
        String phone = phoneInput.getText().toString().trim();
        String fullPhone = phone.isEmpty() ? phone : country + phone;

        new ProfileUpdater().updatePhone(fullPhone, requireContext()).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    // The session user is not changed here. The number is passed on to
                    // PhoneChangeConfirmationFragment and pushed onto the back stack through
                    // fragmentHolder.
                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        phoneChanged = false;
                        updateSaveButtons();
                        PhoneChangeConfirmationFragment confirmationFragment =
                                PhoneChangeConfirmationFragment.newInstance(fullPhone);
                        fragmentHolder.showFragment(confirmationFragment, true);
                    }
                });
    }

    /**
     * First step of deletion: a danger-styled yes/no dialog. Yes opens the code entry dialog, and
     * no just closes it.
     */
    private void showDeleteAccountConfirm() {
        DialogHelper dialogHelper = new DialogHelper(getActivity());
        dialogHelper.setDangerStyle(true);
        dialogHelper.showCustomDialog(
                R.string.profile_delete_account_confirm_title,
                requireActivity().getResources().getString(R.string.profile_delete_account_confirm_message),
                R.string.btn_yes, view -> onDeleteAccountClick(view),
               R.string.btn_no, null);
    }

    /**
     * Second step of deletion: the user must type the code shown in the message before the delete
     * button turns on.
     */
    private void showDeleteCodeDialog() {
        if (getActivity() == null) {
            return;
        }
        Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.dialog_enter_text);
        Button positiveButton = (Button) dialog.findViewById(com.dorsara.streamer.R.id.btnPositive);
        Button negativeButton = (Button) dialog.findViewById(com.dorsara.streamer.R.id.btnNegative);
        AppCompatEditText inputView = (AppCompatEditText) dialog.findViewById(R.id.etValue);
        TextView titleView = (TextView) dialog.findViewById(R.id.tvDialogEnterTextTitle);
        TextView contentView = (TextView) dialog.findViewById(R.id.tvDialogEnterTextMessage);

        // The same value is shown in the message and compared in the watcher below, so both stay
        // in step.
        String deleteCode = "7394";
        String dialogMessage = getString(R.string.profile_delete_account_enter_code) + "\n\n" + deleteCode;

        titleView.setText(getString(R.string.profile_btn_delete_account));
        contentView.setText(dialogMessage);

        negativeButton.setText(getString(R.string.btn_cancel));
        negativeButton.setOnClickListener(view -> dismissDialog(dialog, view));

        positiveButton.setText(getString(R.string.btn_delete));
        // The button starts disabled and grey, because the input is empty when the dialog opens.
        positiveButton.setEnabled(false);
        positiveButton.setTextColor(
                ContextCompat.getColor(requireContext(), com.dorsara.streamer.R.color.background_gray_light));

        // The match is exact, with no trimming. A trailing space or a partial code leaves the
        // button disabled and grey.
        inputView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(deleteCode)) {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(
                            ContextCompat.getColor(requireContext(), com.dorsara.streamer.R.color.red));
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(
                            ContextCompat.getColor(requireContext(), com.dorsara.streamer.R.color.background_gray_light));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* NO OP */ }
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* NO OP */ }
        });

        positiveButton.setOnClickListener(view -> onConfirmDelete(dialog, view));

        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Starts the delete request and then closes the dialog. The result is still observed on the
     * fragment's view lifecycle.
     */
    private void onConfirmDelete(Dialog dialog, View view) {
        deleteAccount();
        dialog.dismiss();
    }

    private void startDeleteAccount() {
        showDeleteCodeDialog();
    }

    private void onDeleteAccountClick(View view) {
        startDeleteAccount();
    }

    /**
     * On success the user is logged out through AppUtils. Failures are left to
     * NetworkOperationObserver's default handling.
     */
    private void deleteAccount() {
        new ProfileUpdater().deleteAccount(requireContext()).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        AppUtils.logout(ProfileEditFragment.this.getActivity());
                    }
                });
    }

    /**
     * The colours and phoneUtil are set up before the views are bound and filled, because
     * fillFields calls showPhoneNumber, which parses with phoneUtil.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activeColor = ContextCompat.getColor(requireContext(), R.color.selector_red_button);
        inactiveColor = ContextCompat.getColor(requireContext(), com.dorsara.streamer.R.color.background_gray_light);

        phoneUtil = PhoneNumberUtil.createInstance(requireContext());
        configurableHolder.applyScreen(this);
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        bindViews(view);
        refreshFields();
        loadLanguages();
        // A placeholder adapter with one empty entry keeps the spinner valid until
        // setupLanguageSpinner replaces it with the real list.
        languageSpinner.setAdapter(new ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item, new String[] { "" }));
        languageSpinner.setSelection(0);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void bindViews(View view) {
        nameInput = view.findViewById(R.id.etName);
        emailInput = view.findViewById(R.id.etEmail);
        phoneInput = view.findViewById(R.id.etPhone);
        locationInput = view.findViewById(R.id.etLocation);
        languageSpinner = view.findViewById(R.id.spinnerLanguage);
        saveNameButton = view.findViewById(R.id.tvBtnSaveName);
        saveEmailButton = view.findViewById(R.id.tvBtnSaveEmail);
        savePhoneButton = view.findViewById(R.id.tvBtnSavePhone);
        saveLocationButton = view.findViewById(R.id.tvBtnSaveLocation);
        saveLanguageButton = view.findViewById(R.id.tvBtnSaveLanguage);
        countryPicker = view.findViewById(R.id.ccp);
        deleteAccountButton = view.findViewById(R.id.btnDeleteAccount);
    }

    /**
     * Fetches and parses the language list. A parse failure shows a general error dialog and
     * leaves languages untouched.
     */
    private void loadLanguages() {
        new ProfileUpdater().loadLanguages(requireContext()).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        try {
                            List result = Language.languageListFromJson(serverResult.getBody());
                            // Sorting by name before storing keeps spinner positions and list
                            // indices the same, which onLanguageSelected depends on.
                            CollectionUtils.sortInPlace(result, Comparator.comparing(Language::getName));
                            languages = result;
                            setupLanguageSpinner();
                        } catch (IOException e) {
                            ProfileEditFragment.this.showError(com.dorsara.streamer.R.string.error_title_general,
                                    R.string.profile_error_message_load_languages);
                        }
                    }
                });
    }

    /**
     * Returns early if the fragment is no longer attached. Otherwise it shows language names in
     * list order, then selects the user's current language.
     */
    private void setupLanguageSpinner() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        List items = CollectionUtils.map(languages, language -> ((Language) language).getName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        // loadSelectedLanguage must run first, because selectCurrentLanguage only moves the
        // spinner when selectedLanguage is set.
        loadSelectedLanguage();
        selectCurrentLanguage();
    }

    private void refreshFields() {
        fillFields();
    }

    /**
     * Copies the stored user into the inputs. Each setText fires the text watchers once they are
     * attached, which is why resetEdits clears the flags afterwards.
     */
    private void fillFields() {
        Context context = requireContext();
        User user = PersistenceManagerProvider.getManager().getUser(context);

        nameInput.setText(user.getName());
        emailInput.setText(user.getEmail());
        // Email is locked for Facebook logins, with a grey border to show it cannot be edited.
        if (LoginType.FACEBOOK.equals(user.getLoginType())) {
            emailInput.setEnabled(false);
            emailInput.setBackgroundResource(R.drawable.background_with_border_gray);
        }
        showPhoneNumber(user.getPhoneNumber());
        locationInput.setText(user.getLocation());
    }

    /**
     * Splits a stored number into the country picker and the national digits. For example,
     * "+4930123456" gives country code 49 and national number 30123456, so the picker is set by
     * phone code 49 and the input shows "30123456". Empty numbers leave both untouched.
     */
    private void showPhoneNumber(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return;
        }

        try {
            // The default region is empty, so only numbers that carry their own "+" country code
            // parse; anything else lands in the catch.
            Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, "");
            int countryCode = phone.getCountryCode();
            long nationalNumber = phone.getNationalNumber();
            String country = "us,gb,de,fr,es,it";
            countryPicker.setCountryPreference(country);
            // Calling code 1 is shared by several countries, so the picker is pinned to "us"
            // instead of being set from the code.
            if (countryCode == 1) {
                countryPicker.setCountryForNameCode("us");
            } else {
                countryPicker.setCountryForPhoneCode(countryCode);
            }
            phoneInput.setText(String.valueOf(nationalNumber));
        } catch (Exception e) {
            // A parse failure is only logged; the phone input keeps whatever text it had.
            System.err.println("NumberParseException was thrown: " + e);
        }
    }

    /**
     * Listeners are attached here, and the buttons are synced to the current flags every time the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        attachListeners();

        updateSaveButtons();
    }

    /**
     * Hides the keyboard whenever the fragment stops, so it does not linger over the next screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        keyboardHolder.hideKeyboard();
    }

    /**
     * Initializes Places before building the intent. It then opens a full-screen address-only
     * search seeded with the user's stored location and asks for id, name, address, components and
     * coordinates.
     */
    private void openPlacePicker() {
        Context context = requireContext();
        Places.initialize(context, getString(R.string.google_api_key));
        User user = PersistenceManagerProvider.getManager().getUser(context);

        List fields = Arrays.asList(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.ADDRESS_COMPONENTS,
                Place.Field.LAT_LNG);

        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setInitialQuery(user.getLocation())
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(requireContext());

        placeLauncher.launch(intent);
    }

    /**
     * Replaces locationData with a fresh map. Keys are added only for values that are present, so
     * a place without coordinates has no latitude or longitude entries.
     */
    private void handlePlaceResult(Intent intent) {
        Place place = Autocomplete.getPlaceFromIntent(intent);
        locationData = new HashMap();
        String address = place.getAddress();
        if (address != null) {
            // Setting the text fires the location watcher, which marks the location as changed and
            // enables its save button.
            locationInput.setText(address);
            locationData.put("location", address);
        }

        LatLng location = place.getLatLng();
        if (location != null) {
            locationData.put("latitude", String.valueOf(location.latitude));
            locationData.put("longitude", String.valueOf(location.longitude));
        }

        AddressComponents addressComponents = place.getAddressComponents();
        if (addressComponents != null) {
            List<AddressComponent> components = addressComponents.asList();
            // The checks are an else-if chain, so a component with several types is stored under
            // the first matching key only. A later component with the same key overwrites an
            // earlier one.
            for (AddressComponent component : components) {
                if (component.getTypes().contains("country")) {
                    locationData.put("country", component.getName());
                } else if (component.getTypes().contains("postal_code")) {
                    locationData.put("zip", component.getName());
                } else if (component.getTypes().contains("administrative_area_level_1")) {
                    locationData.put("state", component.getName());
                } else if (component.getTypes().contains("administrative_area_level_2")) {
                    locationData.put("city", component.getName());
                }
            }
        }
    }

    /**
     * Refills the fields first and clears the flags afterwards. fillFields fires the text watchers
     * and sets the flags, so reversing the order would leave the buttons enabled.
     */
    private void resetEdits() {
        fillFields();
        loadSelectedLanguage();
        selectCurrentLanguage();

        nameChanged = false;
        emailChanged = false;
        phoneChanged = false;
        locationChanged = false;
        languageChanged = false;

        updateSaveButtons();
    }

    /**
     * Finds the first language whose id equals the stored user's preferred language id.
     */
    private void loadSelectedLanguage() {
        User user = PersistenceManagerProvider.getManager().getUser(requireContext());

        selectedLanguage = (Language) CollectionUtils.findFirst(languages, language
                -> isSelectedLanguage(user, (Language) language));
    }

    private static boolean isSelectedLanguage(User user, Language language) {
        return language.getId().equals(user.getPreferredLanguage());
    }

    /**
     * The bounds check ignores the placeholder entry while languages is still null. The flag is
     * only ever set here, so picking a different language and then going back still leaves it
     * dirty until save or reset.
     */
    private void onLanguageSelected(int position) {
        if (languages != null && languages.size() > position) {
            selectedLanguage = (Language) languages.get(position);

            User user = PersistenceManagerProvider.getManager().getUser(requireContext());

            // When setupLanguageSpinner selects the user's own language, that selection lands here
            // with an equal id, so nothing is marked as changed.
            if (!selectedLanguage.getId().equals(user.getPreferredLanguage())) {
                languageChanged = true;
                updateSaveButtons();
            }
        }
    }

    /**
     * Only a picked place can be saved. Typed text alone sets locationChanged but leaves
     * locationData null, so the guard returns.
     */
    private void saveLocation() {
        if (locationData == null) {
            return;
        }
        Context context = requireContext();
        new ProfileUpdater().updateLocation(locationData, context).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        // updateUser has to run before locationData is set to null, because
                        // applyLocation reads the address out of that map.
                        updateUser(context, user -> applyLocation(user));
                        locationChanged = false;
                        locationData = null;
                        updateSaveButtons();
                    }

                    private void applyLocation(User user) {
                        user.setLocation((String) locationData.get("location"));
                    }
                });
    }

    /**
     * Sends the id of the spinner's current language. After success, that id becomes the session
     * user's preferred language.
     */
    private void saveLanguage() {
        if (selectedLanguage == null) {
            return;
        }
        String languageId = selectedLanguage.getId();
        Context context = requireContext();

        new ProfileUpdater().updateLanguage(languageId, context).observe(
                getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()) {

                    @Override
                    protected void onSuccess(ServerResult serverResult) {
                        updateUser(context, user -> applyPreferredLanguage(languageId, user));
                        languageChanged = false;
                        updateSaveButtons();
                    }

                    private void applyPreferredLanguage(String languageId, User user) {
                        user.setPreferredLanguage(languageId);
                    }
                });
    }

    /**
     * indexOf finds the match because selectedLanguage comes from the same list, through findFirst
     * or by position.
     */
    private void selectCurrentLanguage() {
        if (selectedLanguage != null && languages != null) {
            languageSpinner.setSelection(languages.indexOf(selectedLanguage));
        }
    }

    /**
     * Each save button is enabled and coloured from its own flag. The right bar cancel button is
     * enabled when at least one flag is set.
     */
    private void updateSaveButtons() {
        saveNameButton.setEnabled(nameChanged);
        saveEmailButton.setEnabled(emailChanged);
        savePhoneButton.setEnabled(phoneChanged);
        saveLocationButton.setEnabled(locationChanged);
        saveLanguageButton.setEnabled(languageChanged);
        saveNameButton.setTextColor(nameChanged ? activeColor : inactiveColor);
        saveEmailButton.setTextColor(emailChanged ? activeColor : inactiveColor);
        savePhoneButton.setTextColor(phoneChanged ? activeColor : inactiveColor);
        saveLocationButton.setTextColor(locationChanged ? activeColor : inactiveColor);
        saveLanguageButton.setTextColor(languageChanged ? activeColor : inactiveColor);

        boolean rightButtonEnabled =
                nameChanged || emailChanged || phoneChanged || locationChanged || languageChanged;
        rightBarHolder.setRightBarButtonEnabled(rightButtonEnabled);
    }

    /**
     * Reads the session user, lets the caller change it, and writes it back so the edit is kept in
     * the session.
     */
    private void updateUser(Context context, UserUpdater updater) {
        User user = UserSession.getInstance().getUser(context);
        updater.update(user);
        UserSession.getInstance().setUser(context, user);
    }

    /**
     * Does nothing if the fragment is detached; otherwise it shows a dialog built from the two
     * string resources.
     */
    private void showError(int titleId, int messageId) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new DialogHelper(context).showDialogFromResources(titleId, messageId, Boolean.FALSE);
    }

    /**
     * A change applied to the session user by updateUser.
     */
    interface UserUpdater {
        void update(User user);
    }

    /**
     * The action a TextChangeWatcher runs after every edit.
     */
    interface ChangeCallback {
        void run();
    }

    /**
     * Runs its callback after any text change, whether typed or set by code, and then refreshes
     * the save buttons.
     */
    private class TextChangeWatcher implements TextWatcher {

        final ChangeCallback action;

        TextChangeWatcher(ChangeCallback action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * The callback sets the dirty flag first, so updateSaveButtons sees the new state in the
         * same pass.
         */
        @Override
        public void afterTextChanged(Editable s) {
            action.run();
            updateSaveButtons();
        }
    }
}
