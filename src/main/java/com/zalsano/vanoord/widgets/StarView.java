/*
 * Draws a filled five-pointed star in the padded content area, white by default, and then lets
 * ImageView draw any image on top of it. The star's size comes from the smaller content dimension,
 * and its vertices come from trigonometry on 18 and 72 degree angles. Measurement uses an exact
 * size as given. Otherwise it falls back to the size stored by the previous measure pass.
 */
package com.zalsano.vanoord.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class StarView extends ImageView {

    private Paint paint;
    private int color = 0;
    private int viewWidth;
    private int viewHeight;

    public StarView(Context context) {
        super(context);
        setup(null);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet attributeSet) {
        paint = new Paint();
        paint.setAntiAlias(true);
        setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        // Uses a software layer for this view, with the fill paint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * Changes the star colour and schedules a redraw. The null check skips the paint when it does
     * not exist yet.
     */
    public void setColor(int color) {
        if (paint != null) {
            paint.setColor(color);
        }
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        int contentLeft = getPaddingLeft();
        int contentTop = getPaddingTop();
        // These hold paddings, not edges: the right and bottom paddings are subtracted from the
        // view size below.
        int contentRight = getPaddingRight();
        int contentBottom = getPaddingBottom();
        int contentWidth = getWidth() - contentLeft - contentRight;
        int contentHeight = getHeight() - contentTop - contentBottom;

        Path path = new Path();
        path.reset();

        // Example for a 100 x 100 content area: height 100, side 105.15, half base 32.49, inner
        // half 105.15 / 2.618 = 40.16, which gives an inner side of 12.41 and an inner height of
        // 38.20.
        double triangleHeight = Math.min(contentWidth, contentHeight);
        double triangleSide = triangleHeight / Math.cos(Math.toRadians(18));
        double triangleHalfSide = (Math.tan(Math.toRadians(18))) * triangleHeight;
        double halfForATriangleInsideTheStar = triangleSide / (2 + (Math.cos(Math.toRadians(72))) + (Math.cos(Math.toRadians(72))));
        double sideForATriangleInsideTheStar = halfForATriangleInsideTheStar * (Math.cos(Math.toRadians(72)));
        double heightForATriangleInsideTheStar = halfForATriangleInsideTheStar * Math.sin(Math.toRadians(72));

        // Vertices are visited in pentagram order: top, lower right, left arm, right arm, lower
        // left. Under Path's default winding fill, the inner pentagon is filled as well. For the
        // example above, the arms sit 50.61 px either side of centre at 38.20 px down, and the
        // feet sit 32.49 px either side at 100 px down. Every coordinate is truncated to int.
        path.moveTo((int) (contentLeft + (contentWidth / 2)), contentTop);
        path.lineTo((int) (contentLeft + (contentWidth / 2) + triangleHalfSide), (int) (contentTop + triangleHeight));
        path.lineTo((int) (contentLeft + (contentWidth / 2) - sideForATriangleInsideTheStar - heightForATriangleInsideTheStar), (int) (contentTop + heightForATriangleInsideTheStar));
        path.lineTo((int) (contentLeft + (contentWidth / 2) + sideForATriangleInsideTheStar + heightForATriangleInsideTheStar), (int) (contentTop + heightForATriangleInsideTheStar));
        path.lineTo((int) (contentLeft + (contentWidth / 2) - triangleHalfSide), (int) (contentTop + triangleHeight));
        path.lineTo((int) (contentLeft + (contentWidth / 2)), contentTop);
        path.close();

        canvas.drawPath(path, paint);

        // Called after the star is drawn, so any drawable set on the view paints over it.
        super.onDraw(canvas);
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

        // An EXACTLY spec uses the given size. Any other spec uses the width stored by the last
        // pass, which is 0 on the first pass.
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
            // A non-exact spec returns the previously stored height plus 2, so the first such pass
            // yields 2.
            result = viewHeight + 2;
        }

        return result;
    }
}
