/*
 * Shows schedule search results as list rows holding a day-and-time line, a title, an image and a
 * favourite star. bindView fills each row from the cursor. The image is reloaded only when the
 * row's image id changes. The star click reads the program from the database, flips its favourite
 * flag and stores it. It then tells the hosting context, which must implement
 * UpdateFragmentListener, so it can refresh the search results.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduleSearchCursorAdapter extends CursorAdapter {

    /**
     * Filled as day, start time and end time, giving text of the form "day | start - end".
     */
    private static final String DATE_PATTERN = "%s | %s - %s";

    private Context context;
    private LayoutInflater inflater;

    private UpdateFragmentListener updateFragmentListener;

    private boolean isExternalFavoritesEnabled;

    private int favoriteActive;
    private int favoriteInactive;

    private ProgramModel model;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // The program id comes from the star's view id, set in bindView.
                model = helper.getProgramsDAO().queryForId(v.getId());
                if (!model.isGeneral()) {
                    boolean isFavorite = model.isFavorite();
                    ((ViewHolder) v.getTag()).favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
                    model.setFavorite(!isFavorite);
                    helper.getProgramsDAO().update(model);
                    // Only non-general programs reach this; general ones ignore the tap.
                    updateFragmentListener.updateSearchFragment(model.getStartTime());
                }
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    };

    /**
     * The context must implement this class's UpdateFragmentListener or construction fails with
     * IllegalArgumentException; the star colours are read once here.
     */
    public ScheduleSearchCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;

        if (context instanceof ScheduleSearchCursorAdapter.UpdateFragmentListener) {
            updateFragmentListener = (ScheduleSearchCursorAdapter.UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(helper, "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.schedule_search_list_row, parent, false);

        final ViewHolder vh = new ViewHolder();
        view.setTag(vh);

        vh.date = (TextView) view.findViewById(R.id.title);
        vh.title = (TextView) view.findViewById(R.id.sub_title);
        vh.image = (ImageView) view.findViewById(R.id.image);
        vh.favorite = (StarView) view.findViewById(R.id.favorite);

        vh.favorite.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column positions are looked up on every bind rather than once, so a cursor with a
        // different column order still binds correctly; a missing column gives -1.
        int titleIndex = cursor.getColumnIndex("localizedProgramsTitle");
        int startDateIndex = cursor.getColumnIndex("startTime");
        int endDateIndex = cursor.getColumnIndex("endTime");
        int idIndex = cursor.getColumnIndex("_id");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        cursor.getColumnIndex("general");
        int imageIndex = cursor.getColumnIndex("image");

        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.title.setText(cursor.getString(titleIndex));

        final String startTime = cursor.getString(startDateIndex);
        final String endTime = cursor.getString(endDateIndex);

        // Date line: day, start time and end time
        Date startTimeValue;
        Date endTimeValue;
        // Both dates must parse before the text is set; on failure the exception is only printed
        // and a recycled row keeps its earlier date text.
        try {
            startTimeValue = DateUtils.parseSqlDate(startTime);
            endTimeValue = DateUtils.parseSqlDate(endTime);
            // The day uses the "dd MMMM yyyy" pattern in the current language and is lowercased,
            // so the month name appears in lower case; start and end times come from DateUtils.
            vh.date.setText(String.format(DATE_PATTERN, new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage)).format(startTimeValue).toLowerCase(), DateUtils.format(context, DateUtils.Type.SCHEDULE, startTimeValue, false, null, Global.currentLanguage), DateUtils.format(context, DateUtils.Type.SCHEDULE, endTimeValue, false, null, Global.currentLanguage)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        int id = cursor.getInt(idIndex);
        // The star's view id holds the program id for onClick, and its tag lets onClick reach this
        // row's holder.
        vh.favorite.setId(id);
        vh.favorite.setTag(vh);
        vh.favorite.setColor(cursor.getInt(favoriteIndex) == 1 ? favoriteActive : favoriteInactive);
        int image = cursor.getInt(imageIndex);
        // The view tag holds the image id last requested for this view, so a rebind with the same
        // id skips reloading.
        if (vh.image.getTag() == null || ((Integer) vh.image.getTag()).intValue() != image) {
            // Clearing first keeps a recycled row from showing the previous program's image while
            // the new one loads.
            vh.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(vh.image, image);
            vh.image.setTag(image);
        }
    }


    private class ViewHolder {
        TextView date;
        TextView title;
        ImageView image;
        StarView favorite;
    }


    /**
     * Implemented by the context given to the constructor and called with the program's start time
     * after each favourite change.
     */
    public interface UpdateFragmentListener {
        public void updateSearchFragment(Date startTime);
    }

}
