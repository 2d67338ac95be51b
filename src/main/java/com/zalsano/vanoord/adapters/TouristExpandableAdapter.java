/*
 * Shows tourist items grouped by category in an expandable list. Group rows come from the main
 * cursor, and each group's child rows come from a cursor supplied by a ChildrenCursorListener.
 * Child rows show a title, a background-loaded logo, an optional status icon and a favorite star.
 * The constructor reads the star colors and the category bar color once. Tapping a star loads the
 * item by the id kept on the star, flips and saves its favorite flag, recolors the star and asks
 * the hosting context to refresh its expandable fragments.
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
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristExpandableAdapter extends CursorTreeAdapter {

    private LayoutInflater inflater;
    private ChildrenCursorListener listener;
    private TouristInfoModel model;
    private UpdateFragmentListener updateFragmentListener;
    private Context context;
    private int favoriteActive;
    private int favoriteInactive;
    /**
     * The category bar color is read once in the constructor and applied to every group row when
     * that row is created.
     */
    private final int categoryBarColor;

    public TouristExpandableAdapter(final Context context, Cursor cursor, final ChildrenCursorListener listener) {
        // The final true is CursorTreeAdapter's auto-requery flag.
        super(cursor, context, true);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        // The context must also serve as the refresh callback, or construction fails with
        // IllegalArgumentException.
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;
        // getHelper and releaseHelper are paired in finally, so the helper is released even when a
        // color lookup throws.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dataHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dataHelper, context);
            categoryBarColor = LFUtils.getCategoryBarColor(dataHelper);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Child cursors are delegated to the listener for each group row. Without a listener no
        // children cursor is returned, and groups expand to nothing.
        if (listener != null) {
            return listener.getChildrenCursor(groupCursor);
        }
        return null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = inflater.inflate(R.layout.tourist_list_header, parent, false);
        ParentHolder holder = new ParentHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.category_header);
        holder.arrow = (ImageView) view.findViewById(R.id.imageView);
        holder.categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
        // The bar color is set only at inflation, because it does not change for the adapter's
        // lifetime.
        view.setBackgroundColor(categoryBarColor);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        int categoryColumn = cursor.getColumnIndex("localizedCategoryTitle");
        int categoryLogo = cursor.getColumnIndex("category_logo");
        ParentHolder holder = (ParentHolder) view.getTag();
        String categoryTitle = cursor.getString(categoryColumn);
        holder.title.setText(categoryTitle);
        // The arrow's enabled state mirrors whether the group is expanded.
        holder.arrow.setEnabled(isExpanded);
        // The category icon is requested on every group bind. Unlike the child logo, it has no tag
        // check to skip repeat loads.
        AsyncImageLoader.displayImage(holder.categoryIcon, cursor.getInt(categoryLogo));
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ChildHolder holder = new ChildHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.status = (ImageView) view.findViewById(R.id.status);
        holder.favorite = (StarView) view.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ChildHolder holder = (ChildHolder) view.getTag();
        int titleColumn = cursor.getColumnIndex("item_title");
        int logoColumn = cursor.getColumnIndex("item_logo");
        int idColumn = cursor.getColumnIndex("_id");
        int favoriteColumn = cursor.getColumnIndex("favorite");

        holder.title.setText(cursor.getString(titleColumn));

        holder.favorite.setTag(holder);
        // The star's view id holds the child's _id for the click listener to query, and its tag
        // holds the holder so the listener can reach this star.
        holder.favorite.setId(cursor.getInt(idColumn));
        holder.favorite.setColor(cursor.getInt(favoriteColumn) > 0 ? favoriteActive : favoriteInactive);

        int logo = cursor.getInt(logoColumn);
        // The image tag caches the logo id, so a recycled child rebound to the same logo keeps its
        // bitmap. A different logo clears the old bitmap before the new load starts.
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag()) != logo) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, logo);
            holder.image.setTag(logo);
        }

        //set icon showing the item state
        final int statusIdx = cursor.getColumnIndex("status");
        int statusLevel = cursor.getInt(statusIdx);
        // A nonzero status sets the background drawable's level and shows the icon. A status of 0
        // hides it entirely.
        if (statusLevel != 0) {
            holder.status.getBackground().setLevel(statusLevel);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ParentHolder {
        TextView title;
        ImageView arrow;
        ImageView categoryIcon;
    }

    private class ChildHolder {
        TextView title;
        ImageView image;
        ImageView status;
        StarView favorite;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isFavorite;
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // The stored record, not the cursor value, decides the new favorite state. model
                // retains the last clicked record.
                model = dataHelper.getTouristDAO().queryForId(v.getId());
                isFavorite = model.isFavorite();
                ((ChildHolder) v.getTag()).favorite.setColor(!isFavorite ? favoriteActive : favoriteInactive);
                model.setFavorite(!isFavorite);
                dataHelper.getTouristDAO().update(model);
                // After the update, the host activity refreshes its expandable fragments so other
                // lists reflect the change.
                updateFragmentListener.updateExpandableFragments();
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

        }
    };

    public static interface UpdateFragmentListener {
        void updateExpandableFragments();
    }

    public static interface ChildrenCursorListener {
        Cursor getChildrenCursor(Cursor groupCursor);
    }
}
