/*
 * Draws one dot per page of the attached ViewPager and fills the dot of the selected page.
 * setViewPager registers the indicator as a page change listener. Each selection is turned by
 * toRealPage into a dot index and redrawn, and then every callback is passed on to the listener
 * given to setOnPageChangeListener. The dot count comes from the pager's adapter at measure and
 * draw time, so there are no dots until a pager with an adapter is attached. With
 * setCyclicPager(true), the first and last positions count as copies of the last and first page.
 */
package com.zalsano.vanoord.widgets.vpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, the current page's dot filled. With a cyclic pager
 * (CyclicViewPagerAdapter) the padding pages at both ends are not counted, and each position is
 * shown as the real page it stands for.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels for 3 dp; at density 2 it is 6 px. Both the size and the spacing are
     * derived from it.
     */
    private final float radius;
    private ViewPager viewPager;
    /**
     * Gets each pager callback after the indicator has handled it, since the pager reports to this
     * view.
     */
    private ViewPager.OnPageChangeListener listener;
    private boolean cyclicPager;
    /**
     * A dot index, not a pager position.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.FILL);
        // Unselected dots are translocent black; the filled dot is white unless setFillColor
        // changes it.
        pagePaint.setColor(0x66000000);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Read now, because no selection callback comes for the page already showing.
        currentPage = toRealPage(viewPager.getCurrentItem());
        // The dot count may have changed, so the view is measured again as well as redrawn.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setCyclicPager(boolean cyclicPager) {
        this.cyclicPager = cyclicPager;
        if (viewPager != null) {
            // The same pager position maps to a different dot once the mode changes.
            currentPage = toRealPage(viewPager.getCurrentItem());
        }
        requestLayout();
        invalidate();
    }

    /**
     * Pages the dots stand for: a cyclic adapter of more than one page has two padding pages.
     */
    private int getRealCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return 0;
        }
        int count = adapter.getCount();
        // Example: a cyclic adapter with 5 positions gives 3 dots. Two pages or fewer are counted
        // as they are.
        return cyclicPager && count > 2 ? count - 2 : count;
    }

    /**
     * With 3 real pages a cyclic pager has positions 0 to 4: 0 shows page 3 (index 2), 4 shows
     * page 1 (index 0) and 1 to 3 are indexes 0 to 2.
     */
    private int toRealPage(int position) {
        int realCount = getRealCount();
        // No padding pages: positions are the pages themselves.
        if (realCount == 0 || realCount == viewPager.getAdapter().getCount()) {
            return position;
        }
        if (position == 0) {
            return realCount - 1;
        } else if (position == realCount + 1) {
            return 0;
        }
        return position - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        // Example: 3 dots of radius 6 give 36 for the dots plus 24 for the gaps plus 1, so 61 px
        // before padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize lets an exact or smaller size from the parent win over the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        // Dots are 2 radii wide with 2 radii between them, centred in the view.
        float step = 4 * radius;
        // Example: 3 dots of radius 6 need 60 px. In a 100 px view with no padding, left is 20 + 6
        // = 26, so the centres are at 26, 50 and 74.
        float rowWidth = count * 2 * radius + (count - 1) * 2 * radius;
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // A currentPage outside 0 to count - 1 fills no dot.
            canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dot index is worked out before the redraw.
        currentPage = toRealPage(position);
        invalidate();
        if (listener != null) {
            // The listener gets the pager position, not the dot index.
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
