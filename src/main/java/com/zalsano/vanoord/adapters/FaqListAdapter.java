/*
 * Shows FAQ sections as a flat list and expands or collapses a section when its title or arrow is
 * tapped. Each row's views carry the section id from the "_id" column, and the click handler uses
 * that id to flip the section's stored open flag before asking the activity to refresh. Expand
 * state lives only in the "is_open" column and is read back on each bind. The context must
 * implement this class's own UpdateFragmentListener, which is a separate type from the one in
 * FaqExpandableListAdapter.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FaqListAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;

    private SectionModel section;

    private Context context;

    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView arrow;
    }

    /**
     * The open flag is read before closeAllSections and the toggled value is saved after it, so
     * this section's saved state is always the inverse of what was loaded. The scroll position is
     * saved before the write so the later refresh can return to it, and releaseHelper in finally
     * balances getHelper even when a step throws.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);
            try {
                updateFragmentListener.updateCurrentScrollPosition();
                section = helper.getSectionsDAO().queryForId(view.getId());
                boolean isOpened = section.isOpen();
                helper.closeAllSections();
                section.setOpen(!isOpened);
                helper.getSectionsDAO().createOrUpdate(section);
                updateFragmentListener.updateFragments();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public interface UpdateFragmentListener {
        public void updateFragments();
        public void updateCurrentScrollPosition();
    }

    /**
     * Throws IllegalArgumentException when the context does not implement UpdateFragmentListener,
     * because every row click calls it.
     */
    public FaqListAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        if(context instanceof UpdateFragmentListener)
            updateFragmentListener = (UpdateFragmentListener) context;
        else throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
    }



    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
       View view = inflater.inflate(R.layout.faq_list_row, parent, false);
       ViewHolder holder = new ViewHolder();
       view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        // The listener is attached once per inflated row; the section id it acts on comes from the
        // view id that bindView sets.
        holder.title.setOnClickListener(onClickListener);
        holder.title.setTag(holder);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        holder.arrow.setTag(holder);
        holder.arrow.setOnClickListener(onClickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        int nameColumnNumber = cursor.getColumnIndex("item_title");
        int idColumnNumber = cursor.getColumnIndex("_id");
        int itemId = cursor.getInt(idColumnNumber);

        String title = cursor.getString(nameColumnNumber);
        holder.title.setText(title);
        // Title and arrow both get the row's _id as their view id, and the click handler reads it
        // back as the section id.
        holder.title.setId(itemId);
        holder.arrow.setId(itemId);
        int desColumnNumber = cursor
                .getColumnIndex("localizedSectionDescription");
        String description = cursor.getString(desColumnNumber);
        holder.description.setText(description);

        int extendedIndex = cursor.getColumnIndex("is_open");
        final boolean extended = cursor.getInt(extendedIndex) == 1;

        // A value of 1 in is_open enables the description and sets the arrow background level to
        // 0; any other value disables it and uses level 1.
        if (extended) {
            holder.description.setEnabled(true);
            holder.arrow.getBackground().setLevel(0);
        } else {
            holder.description.setEnabled(false);
            holder.arrow.getBackground().setLevel(1);
        }
    }
}
