/*
 * Full-size overlay that explains a location permission before the system prompt. The permission
 * string picks one of two modes: fine location, or anything else, treated as the always case. The
 * mode chooses the title, description, button text and screenshot. show adds it over a container
 * and slides it up, dimming the backdrop only once the slide ends. Close slides it down and
 * removes it; the set button does the same and then, after removal, records the permission as
 * asked and calls the system permission request with the given request code. Learn more stacks the
 * explanation panel inside the overlay's content frame.
 */
package ui.permission;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.eldaza.android.stringr.R;

import app.logs.StringrLogger;

import app.persistence.PersistentProperties;

import app.util.AppUtils;

public class LocationPermissionView extends LinearLayout {
    /**
     * Empty start and repeat callbacks, so the anonymous listeners here and in the learn-more
     * panel override only what they use.
     */
    public static abstract class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    // 0 = fine location, 1 = any other (background) location permission
    private int permissionMode = 0;

    /**
     * The inflated root, which is this view itself because inflation attaches to it; its
     * background switches between dimmed and clear.
     */
    private View rootView;

    /**
     * The activity receives the permission result, and requestCode is passed through unchanged so
     * the result can be matched to this request.
     */
    private Activity activity;
    private String permission;
    private int requestCode;

    public LocationPermissionView(Context context, Activity activity, String forPermission, int requestCode){
        super(context);
        // Only an exact match to the fine-location string selects mode 0; coarse or background
        // strings both go to mode 1. A null permission throws here.
        if(!forPermission.equals("android.permission.ACCESS_FINE_LOCATION"))
            permissionMode = 1;
        StringrLogger.info("LocationPermissionView showFor:" + permissionMode +
                "; permissionToAskFor: " + forPermission + ";");
        this.activity = activity;
        this.permission = forPermission;
        this.requestCode = requestCode;
        inflateView();
    }

    //<-----PRIVATE----->
    private void hideAndRequest() {
        hideAnimated(activity, true);
    }
    private void hideAnimated(Context context, boolean withRequest) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.hide_down);
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Clearing the dim at the start makes the backdrop vanish at once while the panel
                // slides away.
                rootView.setBackgroundResource(R.color.clear);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(getParent() == null) return;
                ((ViewGroup)getParent()).removeView(LocationPermissionView.this);
                // The view is removed before the system dialog opens, and the permission is
                // recorded as asked before the request is made. From Android 12 on the system
                // ignores a request for fine location without coarse.
                if(withRequest) {
                    new PersistentProperties()
                            .setAskedForLocationPermission(activity, permission);
                    // Example: for fine location the array is {fine, coarse}; for any other
                    // permission it holds just that one entry.
                    ActivityCompat.requestPermissions(activity, isFineLocation() ? new String[] { permission, "android.permission.ACCESS_COARSE_LOCATION" } : new String[] { permission }, requestCode);
                }
            }
        });

        startAnimation(animation);
    }

    private void inflateView() {
        rootView = View.inflate(getContext(), R.layout.view_location_permission, this);
        bindViews(rootView);
    }

    private void bindViews(View view) {
        TextView tvTitle = view.findViewById(R.id.tvLocationPermissionViewTitle);
        TextView tvDescription = view.findViewById(R.id.tvLocationPermissionViewDescription);
        TextView tvBtnSet = view.findViewById(R.id.tvBtnLocationPermissionSet);
        // All four bindings choose by the same mode; the title and description use the app-named
        // helpers, except the fine-mode title, which is a plain string.
        tvTitle.setText(isFineLocation()?
                getContext().getString(R.string.location_permission_title_set_up) :
                AppUtils.getAppNamedString(getContext(), R.string.location_permission_title_need_always)
        );
        tvDescription.setText(isFineLocation() ?
                AppUtils.getAppNamedString(getContext(), R.string.location_permission_descr_set_up) :
                AppUtils.formatAppNamedString(getContext(), R.string.location_permission_descr_need_always)
        );
        tvBtnSet.setText(isFineLocation() ?
                R.string.location_permission_btn_action_set_up :
                R.string.location_permission_btn_action_need_always);
        ImageView ivScreen = view.findViewById(R.id.ivLocationPermissionScreenshot);
        ivScreen.setImageResource(isFineLocation()?
                R.drawable.location_permission_screenshot_set_up :
                R.drawable.location_permission_screenshot_always
        );
        ((ImageView) view.findViewById(R.id.ivBtnLocationPermissionViewClose))
                .setOnClickListener(this::onCloseClicked);
        tvBtnSet.setOnClickListener(this::onSetClicked);
        ((TextView) view.findViewById(R.id.tvBtnLocationPermissionLearnMore))
                .setOnClickListener(this::onLearnMoreClicked);
    }

    private boolean isFineLocation(){
        return permissionMode == 0;
    }

    //<-----LISTENERS----->
    private void onCloseClicked(View view) {
        hideAnimated(view.getContext(), false);
    }
    private void onSetClicked(View view) {
        hideAndRequest();
    }
    private void onLearnMoreClicked(View view) {
        showLearnMore();
    }

    private void showLearnMore() {
        // The learn-more panel is added inside this frame, so it takes the frame's height, and
        // removing the overlay takes it away too.
        FrameLayout contentLayout = rootView.findViewById(R.id.flLocationPermissionViewContent);
        LocationPermissionLearnMoreView.show(contentLayout);
    }

    //<-----PUBLIC----->
    public static void show(ViewGroup contentLayout, Activity activity, String forPermission, int requestCode) {
        Context context = contentLayout.getContext();
        final LocationPermissionView pView = new LocationPermissionView(context, activity, forPermission, requestCode);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        pView.setLayoutParams(layoutParams);
        contentLayout.addView(pView);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.show_view_from_bottom_up);
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The semi-transparent backdrop is set only after the slide-up ends, so the dim
                // appears once the panel is in place.
                pView.rootView.setBackgroundResource(com.dorsara.streamer.R.color.semitransparent_black);
            }
        });
        pView.startAnimation(animation);
    }

}
