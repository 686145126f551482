/*
 * Builds and shows alert dialogs from plain strings or resource ids. Most public methods resolve
 * their resources and pass them to showDialog, which makes a stock dialog with one OK button and
 * an optional success or failure icon. showCustomDialog instead inflates a layout with a title, a
 * message and up to two buttons, each of which runs its listener and then dismisses the dialog.
 * Both paths first do nothing when the context is null or is a finishing activity. The dangerStyle
 * flag applies only to the custom dialog's positive button.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogHelper {
    private final Context context;
    /**
     * Stays set for later showCustomDialog calls on this helper until it is changed; showDialog
     * ignores it.
     */
    private boolean dangerStyle = false;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Stands in for a missing listener so the OK button still has a handler; a stock AlertDialog
     * button closes the dialog after its click.
     */
    private static void noOpClick(DialogInterface dialog, int which) {
    }

    /**
     * The caller's listener runs first, then the dialog closes, so it closes even when no listener
     * was given.
     */
    private static void runAndDismiss(View.OnClickListener l, Dialog dialog, View v) {
        if (l != null) {
            l.onClick(v);
        }
        dialog.dismiss();
    }

    private static void runAndDismissNegative(View.OnClickListener l, Dialog dialog, View v) {
        if (l != null) {
            l.onClick(v);
        }
        dialog.dismiss();
    }

    public void setDangerStyle(boolean dangerStyle) {
        this.dangerStyle = dangerStyle;
    }
    public void showDialogFromResources(int title, int message, Boolean success) {
        showDialog(
                context.getResources().getString(title),
                context.getResources().getString(message),
                success,
                null);
    }
    public void showDialogFromResourcesWithListener(int title, int message, Boolean success, DialogInterface.OnClickListener l) {
        showDialog(
                context.getResources().getString(title),
                context.getResources().getString(message),
                success,
                l);
    }
    public void showDialogWithResTitle(int title, String message, Boolean success) {
        showDialog(
                context.getResources().getString(title),
                message,
                success,
                null);
    }
    /**
     * success picks the icon: true gives the success drawable, false the failure one, and null
     * gives no icon. A null or finishing context returns silently, so no dialog is attached to an
     * activity that is going away.
     */
    public void showDialog(String title, String message, Boolean success, DialogInterface.OnClickListener l) {
        if (context == null) return;
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (success != null) {
            int iconRes = success ? DrawableIds.success : DrawableIds.fail;
            dialog.setIcon(iconRes);
        }
        DialogInterface.OnClickListener onClickListener = l != null ? l : (dialog1, which) -> noOpClick(dialog1, which);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(StringIds.btn_ok), onClickListener);
        dialog.show();
    }
    public void showErrorResource(int message) {
        showError(context.getResources().getString(message));
    }
    /**
     * Always uses the general error title and the failure icon.
     */
    public void showError(String message) {
        showDialog(context.getResources().getString(StringIds.error_title_general), message, false, null);
    }
    public void showFailure(String title, String message) {
        showDialog(title, message, false, null);
    }
    /**
     * Note the parameter order: message comes before title here, while showDialog takes title
     * first. No icon is set.
     */
    public void showMessage(String message, String title) {
        showMessageWithListener(message, title, null);
    }
    public void showMessageWithListener(String message, String title, DialogInterface.OnClickListener l) {
        showDialog(title, message, null, l);
    }
    /**
     * title, btnPositive and btnNegative are string resource ids, while message is plain text. The
     * same null-context and finishing-activity guard as showDialog applies.
     */
    public void showCustomDialog(int title, String message, int btnPositive, View.OnClickListener lPos, int btnNegative, View.OnClickListener lNeg) {
        if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View apply = LayoutInflater.from(context).inflate(LayoutIds.dialog_message, null);
            builder.setView(apply);

            Dialog dialog = builder.create();
            TextView tvTitle = apply.findViewById(ViewIds.tvDialogTitle);
            TextView tvMessage = apply.findViewById(ViewIds.tvDialogMessage);
            Button btnPos = apply.findViewById(ViewIds.btnPositive);
            Button btnNeg = apply.findViewById(ViewIds.btnNegative);

            tvTitle.setText(title);
            tvMessage.setText(message);
            btnPos.setText(btnPositive);
            // The lambda captures the dialog created above, so the button can close it after the
            // caller's action.
            btnPos.setOnClickListener(v -> runAndDismiss(lPos, dialog, v));

            if (dangerStyle) {
                // Only the positive button is recoloured; the negative button keeps the layout's
                // style.
                btnPos.setTextColor(context.getResources().getColor(ColorIds.danger));
            }

            // a zero negative text hides the negative button
            if (btnNegative == 0) {
                btnNeg.setVisibility(View.GONE);
            } else {
                btnNeg.setText(btnNegative);
                btnNeg.setOnClickListener(v -> runAndDismissNegative(lNeg, dialog, v));
            }

            dialog.show();
        }
    }
    /**
     * The title is passed as a resource id while the message is resolved to text, matching
     * showTitledError's parameters.
     */
    public void showNoNetwork() {
        int title = StringIds.error_title_no_network;
        String message = context.getString(StringIds.error_message_no_network);
        showTitledError(title, message);
    }
    public void showTitledError(int titleResource, String message) {
        // A negative text of 0 leaves a single OK button, and a null listener means OK only
        // dismisses.
        showCustomDialog(titleResource, message, StringIds.btn_ok, null, 0, null);
    }
}
