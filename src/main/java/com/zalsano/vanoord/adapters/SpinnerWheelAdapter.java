/*
 * Supplies a string array to a spinner wheel, one wheel item per array element, using the
 * spinner_wheel_item layout.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.widgets.spinnerwheel.AbstractWheelTextAdapter;

/**
 * Adapter for spinner wheel
 */
public class SpinnerWheelAdapter extends AbstractWheelTextAdapter {

    /**
     * The data.
     */
    private String[] data;

    /**
     * Constructor
     */
    public SpinnerWheelAdapter(Context context, String[] data) {
        // No text view id is given to the base constructor; R.id.title is set as the item text
        // resource right after.
        super(context, R.layout.spinner_wheel_item, 0);
        this.data = data;
        setItemTextResource(R.id.title);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // The base class inflates or reuses the item view, and the label is then set from
        // data[index], so index must be below data.length.
        View view = super.getItem(index, cachedView, parent);
        TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(data[index]);
        return view;
    }

    @Override
    public int getItemsCount() {
        // A null array counts as zero items.
        return data != null ? data.length : 0;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return "";
    }
}
