/*
 * Shows FAQ sections grouped under category headers in an expandable list, with group rows coming
 * from the adapter's cursor and child rows from a cursor that ChildrenCursorListener supplies for
 * each group. Tapping a child's title or arrow finds the section by the view id that bindChildView
 * set, flips its stored open flag through the ORM helper, and asks the hosting activity to save
 * the scroll position and then refresh. Each child's open flag is read back from the "is_open"
 * column on the next bind, so the database is the only store of expand state. The activity passed
 * as context must implement UpdateFragmentListener.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

public class FaqExpandableListAdapter extends CursorTreeAdapter {

    private LayoutInflater inflater;
    private ChildrenCursorListener listener;
    private UpdateFragmentListener updateFragmentListener;
    private final int categoryBarColor;

    private SectionModel section;
    private final int categoryTitleIndex;

    private final HashMap<Integer, ChildHolder> childMap = new HashMap<>();

    private Context context;

    private class ParentHolder {
        TextView title;
        ImageView arrow;
    }

    private class ChildHolder {
        TextView title;
        TextView description;
        ImageView arrow;
    }

    /**
     * Shared by every child title and arrow; the clicked view's id is the section id because
     * bindChildView copies "_id" into both views' ids. The open flag is read before
     * closeAllSections runs, and the toggled value is saved after it, so this section ends up with
     * the inverse of its earlier state whatever closeAllSections did to it. The scroll position is
     * saved before any write so the refresh can return to it. The helper from getHelper is paired
     * with releaseHelper in finally, which keeps OrmLite's reference count balanced even if the
     * query or the save throws.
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

    public interface ChildrenCursorListener {
        public Cursor getChildrenFacilitiesCursor(Cursor currentGroup);
    }

    public interface UpdateFragmentListener {
        public void updateFragments();

        public void updateCurrentScrollPosition();
    }

    /**
     * Fails fast with IllegalArgumentException unless the context also implements
     * UpdateFragmentListener, because every click depends on it. The category title column index
     * is resolved once from the first cursor, so any later group cursor must use the same column
     * layout. The bar colour is read once through a short-lived helper and used for every group
     * view this adapter creates.
     */
    public FaqExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener) {
        super(cursor, context, true);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        categoryTitleIndex = cursor.getColumnIndex("localizedCategoryTitle");
        if(context instanceof UpdateFragmentListener)
        updateFragmentListener = (UpdateFragmentListener) context;
        else throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        SQLiteDataHelper helper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            categoryBarColor = LFUtils.getCategoryBarColor(helper);

        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = inflater.inflate(R.layout.faq_header, parent, false);
        ParentHolder holder = new ParentHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.category_header);
        holder.arrow = (ImageView) view.findViewById(R.id.imageView);
        view.setBackgroundColor(categoryBarColor);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ParentHolder holder = (ParentHolder) view.getTag();
        String categoryName = cursor.getString(categoryTitleIndex);
        holder.title.setText(categoryName);
        // The arrow's enabled state mirrors whether the group is expanded, so its drawable can
        // show the two states.
        holder.arrow.setEnabled(isExpanded);

    }

    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        if (listener != null) {
            return listener.getChildrenFacilitiesCursor(cursor);
        } else {
            return null;
        }
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = inflater.inflate(R.layout.faq_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        // Title and arrow both carry the click listener; their ids are set only at bind time, so a
        // recycled view always reports the section it currently shows.
        holder.title.setOnClickListener(onClickListener);
        holder.title.setTag(holder);
        holder.description = (TextView) view.findViewById(R.id.description);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        holder.arrow.setTag(holder);
        holder.arrow.setOnClickListener(onClickListener);
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();

        int nameColumnNumber = cursor.getColumnIndex("item_title");
        int idColumnNumber = cursor.getColumnIndex("_id");
        int itemId = cursor.getInt(idColumnNumber);

        String title = cursor.getString(nameColumnNumber);
        holder.title.setText(title);
        holder.title.setId(itemId);
        holder.arrow.setId(itemId);
        int desColumnNumber = cursor
                .getColumnIndex("localizedSectionDescription");
        String description = cursor.getString(desColumnNumber);
        holder.description.setText(description);

        int extendedIndex = cursor.getColumnIndex("is_open");
        // Only the value 1 counts as open; 0 or any other value is shown as closed.
        final boolean extended = cursor.getInt(extendedIndex) == 1;

        // An open section enables its description and sets the arrow background to level 0; a
        // closed one disables it and uses level 1. For example, is_open = 1 gives level 0, and
        // is_open = 0 gives level 1.
        if (extended) {
            holder.description.setEnabled(true);
            holder.arrow.getBackground().setLevel(0);
        } else {
            holder.description.setEnabled(false);
            holder.arrow.getBackground().setLevel(1);
        }
        childMap.put(itemId, holder);
    }
}
