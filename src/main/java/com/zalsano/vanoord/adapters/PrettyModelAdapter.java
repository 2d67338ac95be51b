/*
 * Feeds an Android list from a list of BaseLocalizableModel items, drawing each item as one
 * simple_list_item_1 row that shows its title. The list is held by reference, so the adapter
 * always reads the caller's current contents.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.vanoord.models.BaseLocalizableModel;

import java.util.List;

/**
 * One row with the title per item, for lists that mix items of several modules.
 */
public class PrettyModelAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<BaseLocalizableModel> models;

    public PrettyModelAdapter(Context context, List<BaseLocalizableModel> models) {
        this.inflater = LayoutInflater.from(context);
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public BaseLocalizableModel getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the model's own getId value, so a click listener receives the model id
        // rather than the row position.
        return models.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. This works only because every row uses the same
        // built-in layout.
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }
}
