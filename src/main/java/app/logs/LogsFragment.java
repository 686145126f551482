/*
 * Screen that shows the log file's text and offers send and clear buttons. onCreateView inflates
 * the layout, fills the text view from StringrLogger and wires both buttons. sendLogs, resetLogs
 * and refreshLogs all use logView, which only onCreateView assigns, so they need the view to have
 * been created first.
 */
package app.logs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class LogsFragment extends Fragment {

    private TextView logView;

    private void sendLogs(View unused) {
        String textLogs = logView.getText().toString();
        Intent i = new Intent(Intent.ACTION_SEND);
        // The mail MIME type limits the chooser to apps that handle email-style sends, and the
        // recipient, subject and body are set as extras.
        i.setType("message/rfc822");
        String[] admins = new String[]{"support@mail.example"};
        i.putExtra(Intent.EXTRA_EMAIL, admins);
        i.putExtra(Intent.EXTRA_SUBJECT, "Logs From the Stringr Android App");
        i.putExtra(Intent.EXTRA_TEXT, textLogs);
        try {
            // When no installed app can handle the send, the ActivityNotFoundException is caught
            // and a short toast is shown instead of crashing.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void resetLogs(View unused) {
        // StringrLogger deletes and recreates the file with a creation header; the text shown is
        // what is read back afterward.
        logView.setText(StringrLogger.resetAndReadLog());
    }

    public static LogsFragment newInstance() {
        return new LogsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragment_logs, container, false);
        logView = root.findViewById(ViewIds.tvLogs);
        logView.setText(StringrLogger.getLogText());
        root.findViewById(ViewIds.tvBtnSend).setOnClickListener(this::sendLogs);
        root.findViewById(ViewIds.tvBtnClear).setOnClickListener(this::resetLogs);
        return root;
    }

    public void refreshLogs() {
        // Re-reads the whole file on each call; called before onCreateView, logView is still null
        // and this throws NullPointerException.
        logView.setText(StringrLogger.getLogText());
    }
}
