/*
 * Builds and shows a custom alert dialog with a title, a message and up to two buttons, configured
 * through chained setters before showDialog. The static show is a shortcut for a permission
 * explanation. It sets the title and message resources, a positive button that opens the app's
 * settings screen, and a visible negative button with the given text. Each button runs its
 * listener, if any, and then dismisses the dialog.
 */
package ui.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppUtils;

import com.dorsara.streamer.R;

public class PermissionDialog {

    private int positiveTextRes = R.string.btn_ok;
    private int negativeTextRes = com.eldaza.android.stringr.R.string.btn_cancel;

    /**
     * A literal title or message string wins over its resource id; 0 means no resource.
     */
    private int titleRes = 0;
    private String title = null;

    private int messageRes = 0;
    private String message = null;
    private View.OnClickListener positiveListener = null;
    private View.OnClickListener negativeListener = null;
    /**
     * The negative button stays hidden unless enableNegativeButton is called.
     */
    private boolean negativeVisible = false;

    private boolean positiveDanger = false;

    private String titlePrefix = null;

    /**
     * The listener runs first, and the dialog is dismissed even when no listener is set.
     */
    private void onPositiveClicked(Dialog dialog, View view) {
        if(positiveListener != null)
            positiveListener.onClick(view);
        dialog.dismiss();
    }

    private void onNegativeClicked(Dialog dialog, View view) {
        if(negativeListener != null)
            negativeListener.onClick(view);
        dialog.dismiss();
    }

    //<-----PUBLIC----->
    public static void show(Activity activity, int title, int message, int negative){
        new PermissionDialog()
                .setTitleRes(title)
                .setMessageRes(message)
                .setPositiveButton(
                        R.string.permissions_goto_settings,
                        (view) -> openAppSettings(activity, view)
                ).enableNegativeButton(negative).showDialog(activity);
    }

    private static void openAppSettings(Activity activity, View view) {
        AppUtils.openAppSettings(activity);
    }

    public PermissionDialog setMessageRes(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public void showDialog(Context context){
        // Nothing is shown for a null context or for an activity that is finishing; the call just
        // returns.
        if(context == null || (context instanceof Activity && ((Activity) context).isFinishing())){
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        alert.setView(view);

        final Dialog dialog = alert.create();

        TextView tvTitle = view.findViewById(R.id.tvDialogTitle);
        TextView tvMessage = view.findViewById(R.id.tvDialogMessage);
        Button btnPositive = view.findViewById(R.id.btnPositive);
        Button btnNegative = view.findViewById(R.id.btnNegative);

        // The literal title comes first, then the resource if nonzero, else an empty string, and a
        // prefix is joined with a space. Example: prefix "Note" with no title gives "Note ".
        String title = this.title;
        if(title == null && titleRes != 0) title = context.getString(titleRes);
        if(title == null) title = "";
        if (titlePrefix != null) title = titlePrefix + " " + title;
        tvTitle.setText(title);

        // With neither message set, the layout's own text stays.
        if (message != null) {
            tvMessage.setText(message);
        } else if (messageRes != 0) {
            tvMessage.setText(messageRes);
        }

        btnPositive.setText(positiveTextRes);
        // The handlers capture the created dialog so a click can dismiss it.
        btnPositive.setOnClickListener((v) -> this.onPositiveClicked(dialog, v));
        if(positiveDanger){
            btnPositive.setTextColor(context.getResources().getColor(R.color.danger));
        }

        if (!negativeVisible) {
            btnNegative.setVisibility(View.GONE);
        } else {
            btnNegative.setText(negativeTextRes);
            btnNegative.setOnClickListener((v) -> this.onNegativeClicked(dialog, v));
        }

        dialog.show();
    }

    public PermissionDialog setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /**
     * Also replaces the default cancel text with the given resource.
     */
    public PermissionDialog enableNegativeButton(int negativeText) {
        negativeVisible = true;
        negativeTextRes = negativeText;
        return this;
    }

    public PermissionDialog setPositiveButton(int positiveText, View.OnClickListener listener) {
        this.positiveTextRes = positiveText;
        this.positiveListener = listener;
        return this;
    }

}
