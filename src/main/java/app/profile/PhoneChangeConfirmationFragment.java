/*
 * Second step of changing the user's phone number: shows which number the confirmation code went
 * to, lets the user enter it or ask for it again, and confirms it with the server. On success the
 * stored session user takes the new number and the app opens its home screen. The number arrives
 * through the fragment arguments, and the back button returns to the previous screen.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eldaza.android.stringr.MainActivity;
import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.entity.User;

import app.common.ProfileUpdater;
import app.common.UserSession;
import app.network.NetworkOperationObserver;
import app.network.ServerResult;
import app.ui.ConfigurableForFragment;

public class PhoneChangeConfirmationFragment extends ScreenFragment
{
    private ConfigurableForFragment configHolder;
    private TextView infoText;
    private EditText codeInput;
    private TextView continueButton;
    private TextView resendButton;
    private TextView changePhoneButton;
    /**
     * Read from the arguments in onCreateView. It is shown in the info text, used for resending,
     * and written to the user once the code is confirmed.
     */
    private String phoneNumber;

    /**
     * The change-phone button is hidden in populateViews and gets no listener. Changing the number
     * goes only through the back button.
     */
    private void bindClickListeners() {
        continueButton.setOnClickListener(this::onContinueClicked);
        resendButton.setOnClickListener(this::onResendClicked);
    }

    /**
     * Sends the entered code as typed. Only onSuccess updates the session copy of the user and
     * leaves the screen; the host activity must be MainActivity or the cast throws.
     */
    private void verifyCode() {
        new ProfileUpdater().confirmPhoneCode(codeInput.getText().toString(), requireContext())
                .observe(getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()){
                    @Override
                    protected void onSuccess(ServerResult result) {
                        User user = UserSession.getInstance().getUser(requireContext());
                        user.setPhoneNumber(phoneNumber);
                        UserSession.getInstance().setUser(requireContext(), user);
                        ((MainActivity) requireActivity()).openHome();
                    }
                });
    }

    private void bindViews(View view) {
        infoText = view.findViewById(R.id.tvCodeInfo);
        codeInput = view.findViewById(R.id.etCode);
        continueButton = view.findViewById(R.id.tvBtnGetStarted);
        resendButton = view.findViewById(R.id.tvBtnResendCode);
        changePhoneButton = view.findViewById(R.id.tvBtnChangePhone);
    }

    private void populateViews() {
        continueButton.setText(R.string.btn_continue);
        resendButton.setText(R.string.confirm_phone_btn_resend_code);
        changePhoneButton.setVisibility(View.GONE);
        infoText.setText(getString(R.string.confirm_phone_text_sent, phoneNumber));
    }

    /**
     * Reached only as the back-button listener set in onCreateView; it pops back to the screen
     * where the number was entered.
     */
    private void onChangePhoneClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void onContinueClicked(View view) {
        verifyCode();
    }

    private void onResendClicked(View view) {
        resendCode();
    }

    /**
     * The number is read back under the same key in onCreateView; without arguments it stays null.
     */
    public static PhoneChangeConfirmationFragment newInstance(String phoneNumber) {
        PhoneChangeConfirmationFragment fragment = new PhoneChangeConfirmationFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the server for a fresh code to the same number. The observer adds no success step, so
     * the screen stays as it is.
     */
    private void resendCode() {
        new ProfileUpdater().sendPhoneCode(phoneNumber, requireContext())
                .observe(getViewLifecycleOwner(), new NetworkOperationObserver(requireActivity()));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.screen_title_confirm_phone);
    }

    @Override
    public boolean showsBackButton()
    {
        return true;
    }

    /**
     * The activity must implement ConfigurableForFragment, since onCreateView registers the screen
     * and its back listener with it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ConfigurableForFragment) {
            configHolder = (ConfigurableForFragment) context;
        } else {
            throw new RuntimeException(context + " must implement ConfigurableForFragment");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            phoneNumber = arguments.getString("phoneNumber");
        }

        // Registered before the view is inflated, so the back button switches to
        // onChangePhoneClicked for this screen.
        configHolder.applyScreen(this);
        configHolder.setMenuClickListener(this::onChangePhoneClicked);

        View view = inflater.inflate(R.layout.fragment_phone_confirmation, container,false);

        /* Blocks the clicks from leaking to the fragment below */
        view.setClickable(true);

        bindViews(view);
        bindClickListeners();
        populateViews();

        return view;
    }
}
