/*
 * Confirms a phone number with a code sent by SMS, for a pending login taken from the fragment
 * arguments. The screen shows where the code went and runs one of three background tasks:
 * confirming the typed code, resending it, or changing the number. After a successful
 * confirmation, phone-number logins hand the server response to
 * LoginController.handleLoginResponse, and other login types start a fresh login with the same
 * request. potentialUser is shared by all three paths, and changing the number updates it so later
 * sends and the info text use the new value.
 */
package app.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import api.ApiResult;
import api.ApiCall;

import com.eldaza.android.stringr.R;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;
import com.eldaza.android.stringr.model.async.framework.ProgressDialogListener;
import com.eldaza.android.stringr.model.entity.LoginType;

import app.common.DialogHelper;
import app.common.LoginController;
import app.common.LoginRequest;

import app.phone.ChangePhoneTask;
import app.phone.ConfirmPhoneTask;
import app.phone.SendCodeTask;

public class PhoneConfirmationFragment extends ScreenFragment {
    /**
     * Public flag that is read only in onCreateView. It must be set before the view is created to
     * send a code as soon as the screen opens.
     */
    public boolean sendOnStart = false;
    private EditText codeInput;
    private TextView codeInfoView;
    /**
     * The pending login, read from the "extraPotentialUser" argument in onCreateView and passed to
     * every task this screen starts.
     */
    private LoginRequest potentialUser;

    private void findViews(View view) {
        codeInfoView = (TextView) view.findViewById(R.id.tvCodeInfo);
        codeInput = (EditText) view.findViewById(R.id.etCode);
    }

    private void bindButtons(View view) {
        view.findViewById(R.id.tvBtnGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read when the button is pressed, so an empty field is sent as it
                // stands, with no local check.
                String code = codeInput.getText().toString();
                ProgressDialogListener listener = new ProgressDialogListener(getActivity(), R.string.progress_send_code) {
                    @Override
                    public void onSuccess(ApiResult errorDetail) {
                        super.onSuccess();
                        FragmentActivity activity = PhoneConfirmationFragment.this.getActivity();
                        // The activity is null once the fragment has detached while the task ran,
                        // and no login step can run without it.
                        if(activity == null) {
                            return;
                        }

                        LoginController manager = new LoginController();
                        // A phone-number login already has its answer in errorDetail and only
                        // needs it handled. Any other login type calls login again now that the
                        // phone is confirmed.
                        if(potentialUser.getLoginType() == LoginType.PHONE_NUMBER) {
                            LoginController.handleLoginResponse(activity, potentialUser, errorDetail, new LoginController.LoginDialogListener(activity));
                        } else {
                            manager.login(activity, potentialUser);
                        }
                    }

                    @Override
                    public void onError(String message, ApiResult errorDetail, ApiCall apiFailure) {
                        super.onError(message, errorDetail, apiFailure);
                    }
                };
                AsyncOperation task = new ConfirmPhoneTask(getActivity(), listener, potentialUser, code);
                task.executeInBackground();
            }
        });
        // Resend and change-number are wired through method references to the private handlers
        // below.
        view.findViewById(R.id.tvBtnResendCode).setOnClickListener(v -> PhoneConfirmationFragment.this.onResendClick(v));
        view.findViewById(R.id.tvBtnChangePhone).setOnClickListener(v -> PhoneConfirmationFragment.this.onChangePhoneClick(v));
    }

    private void showSentCodeInfo() {
        String number;
        // Falls back to a generic string when no full number is stored, so the sentence still
        // reads complete.
        if(potentialUser.getFullPhoneNumber() != null) {
            number = potentialUser.getFullPhoneNumber();
        } else  {
            number = getString(R.string.confirm_phone_provided);
        }
        // The number is put into the confirm_phone_text_sent format string, and the result
        // replaces the whole info line.
        String info = getString(R.string.confirm_phone_text_sent, number);
        codeInfoView.setText(info);
    }

    private void sendCode() {
        ProgressDialogListener listener = new ProgressDialogListener(getActivity(), R.string.progress_send_code) {
            @Override
            public void onSuccess() {
                // On success a confirmation dialog tells the user the code was sent again.
                new DialogHelper(getActivity()).showMessage(getString(R.string.confirm_phone_message_resend_code), getString(R.string.confirm_phone_btn_resend_code));
            }

            @Override
            public void onError(String shortMessage, ApiResult detailedMessage, ApiCall errLayer) {
                super.onError(shortMessage, detailedMessage, errLayer);
                // On failure the error text takes the place of the "code sent to" line until
                // showSentCodeInfo runs again.
                codeInfoView.setText(shortMessage);
            }
        };
        AsyncOperation task = new SendCodeTask(getActivity(), listener, potentialUser);
        task.executeInBackground();
    }

    private void onResendClick(View v) {
        sendCode();
    }

    private void onChangePhoneClick(View v) {
        showChangePhoneDialog();
    }

    private void showChangePhoneDialog() {
        final Dialog d = new Dialog(getActivity());
        d.setContentView(R.layout.dialog_change_phone);
        d.setTitle(getString(R.string.confirm_phone_title_change_phone));
        Button btnChange = (Button) d.findViewById(R.id.btnChange);
        Button btnCancel = (Button) d.findViewById(R.id.btnCancel);

        final EditText phoneInput = (EditText) d.findViewById(R.id.etChangePhone);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new number is read once, before the task starts, and the success callback
                // captures that same value.
                final String newPhone = phoneInput.getText().toString();

                ProgressDialogListener listener = new ProgressDialogListener(getActivity(), R.string.progress_change_phone) {
                    @Override
                    public void onSuccess() {
                        // potentialUser is updated only after the server accepts the change, so a
                        // failed change keeps the old number for later resends.
                        potentialUser.setFullPhoneNumber(newPhone);
                        showSentCodeInfo();
                    }

                    @Override
                    public void onError(String shortMessage, ApiResult detailedMessage, ApiCall errLayer) {
                        super.onError(shortMessage, detailedMessage, errLayer);
                        codeInfoView.setText(shortMessage);
                    }
                };
                // The dialog closes before the task starts, and progress and errors appear on the
                // fragment instead.
                d.dismiss();
                AsyncOperation task = new ChangePhoneTask(getActivity(), listener, potentialUser, newPhone);
                task.executeInBackground();
            }
        });
        // Cancel only dismisses, so the number is left unchanged.
        btnCancel.setOnClickListener((View view) -> {
            d.dismiss();
        });

        d.show();
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a serialized LoginRequest under this key, because every later
        // step dereferences potentialUser.
        potentialUser = (LoginRequest) getArguments().getSerializable("extraPotentialUser");
        View layout = inflater.inflate(R.layout.fragment_phone_confirmation, container, false);

        // The views are looked up before showSentCodeInfo, which writes into codeInfoView.
        findViews(layout);
        bindButtons(layout);
        showSentCodeInfo();
        // The send runs after the info text is set, so a send error can overwrite that text.
        if(sendOnStart) {
            sendCode();
        }
        return layout;
    }
}
