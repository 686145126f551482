/*
 * Hosts the log viewer from app.logs as a child fragment and lets the screen's refresh action
 * reload it. The child is added once the view exists, and a refresh finds it by looking it up in
 * its container.
 */
package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eldaza.android.stringr.R;

public class LogsFragment extends ScreenFragment {
    private int refreshCount=0;
    /**
     * Adds a new child to containerLogsFragment; onViewCreated calls it only when the container is
     * empty, so a recreated view does not stack two log lists.
     */
    private void showLogsFragment() {
        final app.logs.LogsFragment logsFragment = app.logs.LogsFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.containerLogsFragment, logsFragment).commit();
    }

    @Override
    public String getTitle(Context context) {
        return "LOGS";
    }

    @Override
    public View.OnClickListener getRightBarButtonListener() {
        // The screen's right bar button triggers onRefreshClick.
        return view -> onRefreshClick(view);
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(R.string.btn_refresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logs_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The container exists only once the view is created. A child that the child fragment
        // manager kept or restored is shown again instead of adding another.
        if (getChildFragmentManager().findFragmentById(R.id.containerLogsFragment) == null) {
            showLogsFragment();
        }
    }

    private void onRefreshClick(View view) {
        // Looks the child up on each click instead of keeping a reference, so a child restored by
        // the fragment manager is found too; the instanceof test also makes a click do nothing
        // while the container is empty.
        final Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.containerLogsFragment);
        if (fragment instanceof app.logs.LogsFragment) {
            final app.logs.LogsFragment logsFragment = (app.logs.LogsFragment) fragment;
            logsFragment.refreshLogs();
            refreshCount++;
            if(refreshCount >= 10) {
                throw new RuntimeException("JDOE Test Crash");
            }

        }
    }
}
