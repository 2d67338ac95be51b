/*
 * Fills auction list rows from a cursor, showing the localized title, the description and an image
 * loaded asynchronously by id. Each row's child views are looked up once in newView and kept in a
 * ViewHolder tag for reuse in bindView, which expects the four columns it reads to be present.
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
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ViewUtils;

@SuppressWarnings("NullableProblems")
public class AuctionsAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
    }

    public AuctionsAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = inflater.inflate(R.layout.auctions_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) row.findViewById(R.id.image);
        holder.title = (TextView) row.findViewById(R.id.title);
        holder.subTitle = (TextView) row.findViewById(R.id.sub_title);
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int nameIndex = cursor.getColumnIndex("localizedAuctionTitle");
        int descIndex = cursor.getColumnIndex("localizedAuctionDescription");
        int exhibitColIndex = cursor.getColumnIndex("exhibitorImage");
        int flImageIndex = cursor.getColumnIndex("facilityImage");

        holder.title.setText(cursor.getString(nameIndex));
        holder.subTitle.setText(cursor.getString(descIndex));
        ViewUtils.setVisible(holder.subTitle, cursor.getString(descIndex));


        // The exhibitor image id wins, and a value of 0 falls back to the facility image:
        // exhibitorImage 0 with facilityImage 57 shows image 57.
        int image = cursor.getInt(exhibitColIndex);
        if (image == 0) {
            image = cursor.getInt(flImageIndex);
        }
        // The image view's tag holds the id last requested for this recycled row; only a different
        // id clears the old bitmap and starts a new load, so rebinding the same auction neither
        // reloads it nor shows a stale picture from another row.
        if (holder.image.getTag() == null || ((int) holder.image.getTag() != image)) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, image);
            holder.image.setTag(image);
        }

    }
}
