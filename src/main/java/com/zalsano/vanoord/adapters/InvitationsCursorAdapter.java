/*
 * Lists invitations from a cursor, one row per invitation showing the person's name, date and time
 * range, an optional score, a location line and an image. newView builds a ViewHolder once per
 * row, and bindView fills it from the named columns on each bind, so recycled rows are overwritten
 * field by field. The constructor's flags decide whether the score is shown and whether the floor
 * title is joined to the location. The image is loaded asynchronously by id and reloaded only when
 * the id changes.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.DateUtils;

import java.util.Date;

public class InvitationsCursorAdapter extends  CursorAdapter {

    private LayoutInflater inflater;

    private String scorePattern;

    private boolean scoreEnabled;
    private boolean showFloors;

    /**
     * The score format string is loaded once here from resources and reused for every row.
     */
    public InvitationsCursorAdapter(Context context, Cursor c, boolean scoreEnabled, boolean showFloors) {
        super(context, c, true);
        this.scoreEnabled = scoreEnabled;
        this.showFloors = showFloors;
        inflater = LayoutInflater.from(context);
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.invitations_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
        holder.subTitle2 = (TextView) view.findViewById(R.id.sub_title_2);
        holder.score = (TextView) view.findViewById(R.id.score);
        holder.image = (ImageView) view.findViewById(R.id.image);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        int startTimeInd = cursor.getColumnIndex("startTime");
        int endTimeInd = cursor.getColumnIndex("endTime");
        int ratingInd = cursor.getColumnIndex("rating");
        int imageInd = cursor.getColumnIndex("image");
        int locationTitleInd = cursor.getColumnIndex("localizedLocationTitle");
        int subLocationTitleInd = cursor.getColumnIndex("localizedFloorTitle");

        int imageId = cursor.getInt(imageInd);

        // The image view's tag holds the id it last loaded. A recycled row is cleared and reloaded
        // only when the id differs, which avoids reloading the same picture and keeps the old
        // image from showing while the new one loads.
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String middleName = cursor.getString(cursor.getColumnIndex("name_insertion"));
        // With no last name the full_name column is shown as it is. Otherwise the name is built as
        // "last, middle first": for example "Berg", "van den" and "Anna" give "Berg, van den
        // Anna", and with no middle name the result is "Berg, Anna".
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(lastName);

            if (!TextUtils.isEmpty(middleName) || !TextUtils.isEmpty(firstName))
                sb.append(", ");

            if (!TextUtils.isEmpty(middleName)) {
                sb.append(middleName).append(' ');
            }
            sb.append(firstName);
            holder.title.setText(sb.toString());
        }

        // The score is made visible only when enabled; it is formatted from the integer rating
        // column with the resource pattern.
        if(scoreEnabled) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingInd)));
            holder.score.setVisibility(View.VISIBLE);
        }

        String startTimeStr = cursor.getString(startTimeInd);
        String endTimeStr = cursor.getString(endTimeInd);

        // Both times come from SQL date strings and produce "date | start - end", with the start
        // and end formatted in the current language. A parse or format failure is caught and
        // printed, and subTitle is not set for that row.
        try {

            Date startTime = DateUtils.parseSqlDate(startTimeStr);
            Date endTime = DateUtils.parseSqlDate(endTimeStr);

            holder.subTitle.setText(String.format("%s | %s - %s",
                    DateUtils.PROGRAMS_TO_DATE.format(startTime),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE,
                            startTime, false, null, Global.currentLanguage),
                    DateUtils.format(context, DateUtils.Type.SCHEDULE,
                            endTime, false, null, Global.currentLanguage)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String locationTitle = cursor.getString(locationTitleInd);

        // An empty location hides the second line. When floors are shown and a floor title is
        // present, the text reads "floor, location"; otherwise it shows only the location.
        if(!TextUtils.isEmpty(locationTitle)) {
            String subLocationTitle = cursor.getString(subLocationTitleInd);
            if(showFloors) {
                holder.subTitle2.setText(!TextUtils.isEmpty(subLocationTitle) ? (String.format("%s, %s", subLocationTitle, locationTitle)) : locationTitle);
            } else {
                holder.subTitle2.setText(locationTitle);
            }
            holder.subTitle2.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle2.setVisibility(View.GONE);
        }

    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;

        TextView subTitle2;
        TextView score;
        ImageView image;
    }
}
