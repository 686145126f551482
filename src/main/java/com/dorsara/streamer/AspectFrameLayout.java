package com.dorsara.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout that resizes its content view to match the target aspect ratio.
 */
public final class AspectFrameLayout extends FrameLayout {
    private static final String TAG = "AFL";
    // desired aspect ratio (w/h) of the view's content
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the desired aspect ratio.
     *
     * @param aspectRatio width/height
     */
    public void setAspectRatio(double aspectRatio) {
        // Zero is accepted. Like the initial -1, it disables resizing in onMeasure.
        if (aspectRatio < 0.0) {
            throw new IllegalArgumentException();
        }

        // Setting an equal value skips requestLayout, which avoids a redundant layout pass.
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a positive target ratio resizes the view. Otherwise the specs pass through
        // unchanged.
        if (mTargetAspect > 0.0) {
            int initialWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // Measure the content area without padding.
            initialWidth -= getPaddingLeft() + getPaddingRight();
            initialHeight -= getPaddingTop() + getPaddingBottom();

            int width = initialWidth;
            int height = initialHeight;

            double viewAspectRatio = (double) initialWidth / initialHeight;
            // Example: a target of 16/9 (about 1.778) in a 1000x1000 content area gives 0.778.
            // That is positive, so height becomes (int)(1000 / 1.778) = 562.
            final double aspectDifference = mTargetAspect / viewAspectRatio - 1.0;

            if (Math.abs(aspectDifference) < 0.01) {
                // Already close enough; keep the incoming measure specs.
            } else {
                if (aspectDifference > 0.0) {
                    // limited by narrow width; reduce height
                    height = (int) (initialWidth / mTargetAspect);
                } else {
                    // limited by short height; restrict width
                    width = (int) (initialHeight * mTargetAspect);
                }
                // Padding is added back because measure specs cover the whole view. EXACTLY makes
                // FrameLayout use these sizes as they are.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(),
                        View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
                        View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
