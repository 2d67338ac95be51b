/*
 * Measures an image view so that, with adjustViewBounds on, the image fills the offered width and
 * the height follows the aspect ratio, scaling small images up as well as down. Every other case
 * falls back to ImageView's own measuring.
 */
package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose adjustViewBounds also scales a small image up: with bounds adjusted it takes the
 * full width it is offered and the height that keeps the image's aspect ratio.
 */
public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Applies only when the width has a size to fill and the parent does not fix the height.
        // The positive intrinsic width also keeps the division below from dividing by zero.
        if (getAdjustViewBounds() && drawable != null && drawable.getIntrinsicWidth() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer arithmetic: a 300x200 image offered 600px of width gets a height of 600 *
            // 200 / 300 = 400px.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // Under AT_MOST the height is capped, so with a cap of 300 that image measures
                // 600x300 and no longer keeps its ratio.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
