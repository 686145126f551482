/*
 * Panel that inflates its layout into itself, fills three text views with app-named strings, and
 * slides up from the bottom over a given container, sized to that container's current height.
 * Tapping OK plays a slide-down animation and, when it ends, detaches the panel from whatever
 * parent it has then. The constructor inflates and binds at once, and show is what adds the panel
 * to a container and animates it in.
 */
package ui.permission;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import com.eldaza.android.stringr.R;

public class LocationPermissionLearnMoreView extends LinearLayout {

    public LocationPermissionLearnMoreView(Context context){
        super(context);
        inflateLayout();
    }

    private void hideWithAnimation(Context context){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.hide_down);
        animation.setAnimationListener(new LocationPermissionView.AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The parent can be gone by the time the animation ends; returning then avoids a
                // cast on null.
                if (getParent() == null) return;
                ((ViewGroup)getParent()).removeView(LocationPermissionLearnMoreView.this);
            }
        });

        startAnimation(animation);
    }

    private void inflateLayout() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // returned view is this panel itself.
        View view = View.inflate(getContext(), R.layout.view_location_permission_learn_more, this);
        bindViews(view);
    }

    private void bindViews(View v){
        v.findViewById(R.id.tvBtnLocationPermissionLearnMoreOK)
                .setOnClickListener(this::onOkClicked);
        ((TextView)v.findViewById(R.id.tvLocationPermissionLearnMoreTitle1))
                .setText(AppUtils.getAppNamedString(getContext(), R.string.location_permission_learn_more_title1));
        ((TextView)v.findViewById(R.id.tvLocationPermissionLearnMoreTitle3))
                .setText(AppUtils.getAppNamedString(getContext(), R.string.location_permission_learn_more_title3));
        ((TextView)v.findViewById(R.id.tvLocationPermissionLearnMoreDescription3))
                .setText(AppUtils.formatAppNamedString(getContext(), R.string.location_permission_learn_more_description3));
    }

    private void onOkClicked(View view) {
        hideWithAnimation(view.getContext());
    }

    public static void show(ViewGroup contentLayout) {
        Context context = contentLayout.getContext();
        LocationPermissionLearnMoreView view = new LocationPermissionLearnMoreView(context);
        // The height is fixed to the container's height at call time, so a container not yet laid
        // out gives a panel of height 0.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                contentLayout.getHeight()
        );
        view.setLayoutParams(lp);
        contentLayout.addView(view);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.show_view_from_bottom_up);
        view.startAnimation(animation);
    }
}
