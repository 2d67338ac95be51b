package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.widget.OverScroller;

/**
 * The OverScroller calls GalleryListView makes, in one place.
 */
public class OverScrollerCompat {

    private OverScroller mScroller;

    public OverScrollerCompat(Context context) {
        mScroller = new OverScroller(context);
    }

    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
                      int minX, int maxX, int minY, int maxY) {
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    public void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
    }

    public float getCurrVelocity() {
        return mScroller.getCurrVelocity();
    }

    public int getCurrX() {
        return mScroller.getCurrX();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public boolean isOverScrolled() {
        return mScroller.isOverScrolled();
    }

    public void startScroll(int startX, int startY, int dx, int dy) {
        mScroller.startScroll(startX, startY, dx, dy);
    }
}
