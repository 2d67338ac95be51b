/*
 * Shows tourist items from a database cursor as list rows, each with a title, a logo loaded in the
 * background, an optional status icon and a star that toggles the item's favorite flag. The
 * constructor reads the two star colors once. newView inflates a row and caches its widgets in a
 * holder, and bindView fills them from the current cursor row. Tapping a star loads the item by
 * the id stored on the star, flips and saves its favorite flag, recolors the star and asks the
 * hosting context to refresh its fragments.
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
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TouristCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private TouristInfoModel model;
    private UpdateFragmentListener updateFragmentListener;
    private Context context;
    /**
     * The star colors are read once here, so a color changed later in the database shows only in a
     * newly built adapter.
     */
    private int favoriteActive;
    private int favoriteInactive;

    public TouristCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The context doubles as the refresh callback, so one that does not implement
        // UpdateFragmentListener is rejected before any database work.
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;
        // Each getHelper is paired with releaseHelper in finally, so the helper is released even
        // if a color lookup throws.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dataHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dataHelper, context);
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.tourist_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.status = (ImageView) view.findViewById(R.id.status);
        holder.favorite = (StarView) view.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int titleColumn = cursor.getColumnIndex("item_title");
        int logoColumn = cursor.getColumnIndex("item_logo");
        int idColumn = cursor.getColumnIndex("_id");
        int favoriteColumn = cursor.getColumnIndex("favorite");
        holder.title.setText(cursor.getString(titleColumn));

        holder.favorite.setTag(holder);
        // The star's view id carries the row's _id, which the click listener reads back through
        // v.getId(). The tag carries the holder so the listener can recolor this star.
        holder.favorite.setId(cursor.getInt(idColumn));
        holder.favorite.setColor(cursor.getInt(favoriteColumn) > 0 ? favoriteActive : favoriteInactive);

        int logo = cursor.getInt(logoColumn);
        // The logo id kept in the image tag skips reloading when a recycled row shows the same
        // logo. A row with logo 12 rebound to logo 12 keeps its bitmap, while logo 15 clears it
        // and starts a new load.
        if (holder.image.getTag() == null || ((Integer) holder.image.getTag()) != logo) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, logo);
            holder.image.setTag(logo);
        }
        //set icon showing the item state
        final int statusIdx = cursor.getColumnIndex("status");
        int statusLevel = cursor.getInt(statusIdx);
        // A nonzero status becomes the level of the icon's background drawable and shows the icon.
        // A status of 0 hides it with GONE, so it takes no space.
        if (statusLevel != 0) {
            holder.status.getBackground().setLevel(statusLevel);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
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
                // The record is read fresh by id rather than from the cursor, so the flip starts
                // from the stored value. model keeps this record after the click.
                model = dataHelper.getTouristDAO().queryForId(v.getId());
                isFavorite = model.isFavorite();
                ((ViewHolder) v.getTag()).favorite.setColor(!isFavorite ? favoriteActive : favoriteInactive);
                model.setFavorite(!isFavorite);
                dataHelper.getTouristDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public static interface UpdateFragmentListener {
        void updateFragments();
    }
}
