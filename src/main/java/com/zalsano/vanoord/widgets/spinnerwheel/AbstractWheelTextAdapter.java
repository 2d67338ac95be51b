/*
 * Turns an item index into a view for a spinner wheel: getItem inflates the item layout when no
 * cached view is given, finds the text view inside it and fills it from the subclass's
 * getItemText. The inflater is fetched once in the constructor, so the context must supply the
 * layout inflater service.
 */
package com.zalsano.vanoord.widgets.spinnerwheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base adapter of a spinner wheel whose items are inflated from a layout with a text view in it.
 * Subclasses give the item count and each item's text.
 */
public abstract class AbstractWheelTextAdapter {

    protected Context context;
    protected LayoutInflater inflater;

    /** Layout of an item. */
    protected int itemResourceId;
    /** Id of the text view in the item layout; 0 when the item itself is the text view. */
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Returns the view of the item at index, reusing cachedView when given, with its text set.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Passing parent with attachToRoot false lets the layout's root attributes resolve against
        // it without adding the view; the caller adds it. A cached view is used as it is, so it
        // must already have the itemResourceId layout.
        View view = cachedView != null ? cachedView : inflater.inflate(itemResourceId, parent, false);
        // When the id is 0 and the root is a TextView, the root holds the text. Otherwise the view
        // is looked up by id, and a missing id gives null, which leaves the view without text.
        TextView textView = itemTextResourceId == 0 && view instanceof TextView
                ? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            // Text is always set here, so a reused view never keeps the text of the item it showed
            // before.
            textView.setText(text != null ? text : "");
        }
        return view;
    }
}
