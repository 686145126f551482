/*
 * Decides what happens around the camera and microphone runtime permissions for the live-video
 * flow of RequestDetailsFragment. requestCameraPermissions starts streaming at once when both are
 * held, or asks for them under request code 0. The fragment sends the outcome back to
 * handlePermissionResult.
 */
package app.profile;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import app.permissions.PermissionUtils;

abstract class PermissionHelper {
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    // Request code 0 is the camera and microphone request started by requestCameraPermissions.
    static void handlePermissionResult(RequestDetailsFragment fragment, int requestCode, int[] grantResults) {
        if(requestCode != 0) {
            return;
        }

        // A denial with no rationale to show leads to the settings prompt, because the system
        // dialog will not appear again. Otherwise the rationale dialog offers a retry.
        if (PermissionUtils.isGranted(grantResults)) {
            fragment.startStreaming();
        } else if (!PermissionUtils.shouldShowRationale(fragment, REQUIRED_PERMISSIONS)) {
            fragment.showSettingsPrompt();
        } else {
            fragment.showPermissionRationale();
        }
    }

    static void requestCameraPermissions(RequestDetailsFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        String[] permissions = REQUIRED_PERMISSIONS;
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            fragment.startStreaming();
        } else {
            // This uses the same code 0 that handlePermissionResult accepts, so the result is
            // routed back to it.
            fragment.requestPermissions(permissions, 0);
        }
    }
}
