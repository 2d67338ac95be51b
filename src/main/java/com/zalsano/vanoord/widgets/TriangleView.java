/*
 * Draws a filled right triangle, white by default, anchored at the view's top-left corner, with
 * legs as long as the measured width. A boolean, read from layout attributes or set in code,
 * chooses which half of that square it fills. Measurement uses exact specs as given. Other specs
 * fall back to the size from the previous pass, plus 2 for the height.
 */
package com.zalsano.vanoord.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.vanoord.R;

public class TriangleView extends ImageView {

    private Paint paint;
    private int color = 0;
    private int viewWidth;
    private int viewHeight;

    /**
     * True fills the upper-right half and false the upper-left half. The value can also come from
     * the first styleable attribute.
     */
    private boolean positionLeft = true;

    public TriangleView(Context context) {
        super(context);
        setup(null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.TriangleView);

            // Reads index 0 of the TriangleView styleable, defaulting to true when it is absent.
            // The value must be read before recycle, which releases the array.
            positionLeft = styledAttributes.getBoolean(0, true);
            styledAttributes.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        setPaintColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    public void setPaintColor(int color) {
        if (paint != null) {
            paint.setColor(color);
        }
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Both axes use viewWidth, which onMeasure sets, and padding is ignored. Example with
        // width 40: left gives (0,0), (40,40), (40,0); otherwise (0,0), (40,0), (0,40).
        // super.onDraw is not called, so only the triangle appears.
        Path path = new Path();
        path.reset();

        path.moveTo(0, 0);
        if (positionLeft) {
            path.lineTo(viewWidth, viewWidth);
            path.lineTo(viewWidth, 0);
        } else {
            path.lineTo(viewWidth, 0);
            path.lineTo(0, viewWidth);
        }
        path.lineTo(0, 0);

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

        viewWidth = width;
        viewHeight = height;

        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = viewWidth;
        }

        return result;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = viewHeight + 2;
        }

        return result;
    }

    public boolean isPositionLeft() {
        return positionLeft;
    }

    /**
     * Takes effect at the next draw; this setter does not request one.
     */
    public void setPositionLeft(boolean positionLeft) {
        this.positionLeft = positionLeft;
    }
}
