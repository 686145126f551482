/*
 * Works out the tint that Material theming draws over surfaces to show elevation. The constructor
 * reads the theme's enabled flag, overlay color and surface color, plus the screen density.
 * applyOverlay tints only colors that match the surface color, and only when the theme enables the
 * overlay.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Provides methods used to determine the overlay color shown on top of elevated surfaces.
 *
 * <p>Instances of this class are immutable after construction.
 */
public class ElevationOverlayProvider {
    private final float density;

    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        // An unresolved attribute leaves the overlay disabled and the colors at 0.
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, Boolean.FALSE);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int color){
        // The alpha is forced to opaque before comparing, so a translucent surface color still
        // counts as the surface.
        return ColorUtils.setAlphaComponent(color,255) == surfaceColor;
    }

    /** Returns the overlay alpha for the given elevation, between 0 and 1. */
    public float calculateOverlayAlpha(float elevation){
        if (this.density <= 0 || elevation <= 0){
            return 0;
        }
        // The alpha grows with the log of elevation in dp: with elevation 2 and density 2,
        // ln(2)·4.5 + 2 gives about 5.12, so the alpha is 0.0512. The result is capped at 1.
        float overlayAlphaPercentage = ((float) Math.log1p(elevation / density) * 4.5f + 2) / 100.0f;
        return Math.min(overlayAlphaPercentage,1);
    }

    public int compositeOverlay(int color, float elevation){
        float alpha = calculateOverlayAlpha(elevation);
        // The overlay is layered onto the opaque base color, and then the base's original alpha is
        // put back. This way the tint does not change how see-through the color is.
        int alphaSurface = Color.alpha(color);
        int colorOnSurface = ColorUtils.setAlphaComponent(color, 255);
        int compositeColor = MaterialColors.layer(colorOnSurface,overlayColor, alpha);

        return ColorUtils.setAlphaComponent(compositeColor,alphaSurface);
    }

    public int applyOverlay(int color, float elevation){
        // Colors other than the surface color are returned unchanged.
        if(enabled && isSurfaceColor(color)){
            return compositeOverlay(color, elevation);
        }else
            return color;
    }

    public boolean isEnabled(){
        return enabled;
    }
}
