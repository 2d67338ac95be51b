/*
 * Shows a window of three adapter items with the current item in the middle. Every change of the
 * current item goes through setCurrentItem, which clamps the index and calls rebuild. Rebuild
 * throws away all child views and makes fresh ones around the new item, so no views are reused.
 * Touches pass first through onInterceptTouchEvent, which lets taps reach the items' click
 * listeners and takes over once a move passes a quarter of an item's height. onTouchEvent then
 * adds the movement into dragged and turns each full item height into one step.
 */
package com.zalsano.vanoord.widgets.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical spinner wheel: the items of an {@link AbstractWheelTextAdapter} with the current one in
 * the middle between its neighbours. Dragging up or down by one item's height moves the current
 * item by one; tapping a neighbour selects it.
 */
public class WheelVerticalView extends LinearLayout {

    /** Items shown on each side of the current one. */
    private static final int SIDE_ITEMS = 1;

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    /**
     * Y of the last touch event handled; the next move's distance is measured from it.
     */
    private float lastY;
    /**
     * Upward movement in pixels not yet turned into steps. It is positive when the finger moves up
     * and stays smaller than one item height after each step.
     */
    private float dragged;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        // Goes back to the first item, because the old index may not exist in the new adapter.
        currentItem = 0;
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes are clamped to the first or last item.
     */
    public void setCurrentItem(int index) {
        // An absent or empty adapter leaves currentItem unchanged and the views as they are.
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Example: with 5 items, index 7 becomes 4 and -2 becomes 0.
        currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        // With SIDE_ITEMS 1 and current item 0, indexes -1, 0 and 1 are built, so there are always
        // three children and child 0 is the top slot.
        for (int index = currentItem - SIDE_ITEMS; index <= currentItem + SIDE_ITEMS; index++) {
            View item;
            if (index < 0 || index >= adapter.getItemsCount()) {
                // Empty slot above the first or below the last item keeps the current one centred.
                item = adapter.getItem(0, null, this);
                // The placeholder uses item 0's layout so it is as tall as a real item. INVISIBLE
                // keeps its space, which GONE would not.
                item.setVisibility(INVISIBLE);
            } else {
                item = adapter.getItem(index, null, this);
                // The current item is fully opaque and its neighbours are dimmed.
                item.setAlpha(index == currentItem ? 1f : 0.4f);
                final int target = index;
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the current item selects it again, which only rebuilds the
                        // views.
                        setCurrentItem(target);
                    }
                });
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Vertical drags belong to the wheel, taps to the items.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragged = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // lastY is not updated here, so the distance is measured from the down point. Shorter
            // moves stay with the child, so a tap still reaches its click listener.
            return Math.abs(event.getY() - lastY) > itemHeight() / 4;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up lowers y and makes dragged grow, which moves toward higher
                // indexes.
                dragged += lastY - event.getY();
                lastY = event.getY();
                int height = itemHeight();
                // Height is 0 before layout; the check also keeps the division below from dividing
                // by zero.
                if (height > 0 && Math.abs(dragged) >= height) {
                    // The int cast truncates toward zero. Example: with height 40, dragged 95
                    // gives 2 steps and leaves 15, and dragged -50 gives -1 step and leaves -10.
                    int steps = (int) (dragged / height);
                    dragged -= steps * height;
                    setCurrentItem(currentItem + steps);
                }
                return true;
            default:
                // Up, cancel and other actions go to the default handling.
                return super.onTouchEvent(event);
        }
    }

    private int itemHeight() {
        // Every slot, visible or not, comes from the same adapter layout, so the first child's
        // height stands for all of them. It is 0 with no children or before layout.
        View child = getChildAt(0);
        return child != null ? child.getHeight() : 0;
    }
}
