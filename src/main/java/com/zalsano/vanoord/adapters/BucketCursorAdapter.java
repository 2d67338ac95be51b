/*
 * Lists bucket items from a cursor, showing each title plus either the achieved date in COMPLETED
 * mode or a status icon in other modes. A remove button, shown only when isMyBuckets is true,
 * carries the row's _id as its view id. Clicking it deletes that item through NetworkingUtils and
 * then asks the hosting context to update its fragments, which is why the constructor requires the
 * context to implement UpdateFragmentsInterface.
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
import com.zalsano.vanoord.fragments.BucketsFragment;
import com.zalsano.vanoord.interfaces.UpdateFragmentsInterface;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;

@SuppressWarnings("NullableProblems")
public class BucketCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * This default is replaced by the constructor's mode argument.
     */
    private BucketsFragment.Mode mode = BucketsFragment.Mode.ON_GOING;
    private boolean isMyBuckets;
    private String timeZone;
    private UpdateFragmentsInterface updateFragmentsInterface;

    public BucketCursorAdapter(Context context, Cursor c, BucketsFragment.Mode mode, String timeZone, boolean isMyBuckets) {
        super(context, c, true);
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
        this.timeZone = timeZone;
        this.isMyBuckets = isMyBuckets;
        this.context = context;
        // The check runs after the fields are assigned, but throwing IllegalArgumentException
        // means no adapter is returned for a context lacking the interface.
        if (!(context instanceof UpdateFragmentsInterface)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentsInterface interface");
        }
        updateFragmentsInterface = (UpdateFragmentsInterface) context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = inflater.inflate(R.layout.bucket_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) row.findViewById(R.id.title);
        holder.achievedDate = (TextView) row.findViewById(R.id.sub_title);
        holder.status = (ImageView) row.findViewById(R.id.status);
        holder.remove = (ImageView) row.findViewById(R.id.btn_remove);
        // One listener serves every row; it tells rows apart by the view id set in bindView.
        holder.remove.setOnClickListener(onClickListener);
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int idIndex = cursor.getColumnIndex("_id");
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        if (mode == BucketsFragment.Mode.COMPLETED) {
            try {
                // The achievedDate text is parsed as an SQL date and formatted for timeZone; any
                // parse or format failure is printed and leaves the date view's text and
                // visibility unchanged.
                holder.achievedDate.setText(DateUtils.getBucketWithTimeZone(timeZone).format(DateUtils.parseSqlDate(cursor.getString(cursor.getColumnIndex("achievedDate")))));
                holder.achievedDate.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // The status number becomes the level of the icon's background drawable, which selects
            // how that drawable is shown.
            holder.status.getBackground().setLevel(status);
            holder.status.setVisibility(View.VISIBLE);
        }
        holder.remove.setTag(holder);
        // the row id is stored as the view id for the delete click handler
        holder.remove.setId(cursor.getInt(idIndex));
        holder.remove.setVisibility(isMyBuckets ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v.getId() is the _id written in bindView; once the deletion calls back, the activity
            // refreshes its fragments so the list reflects the removal.
            NetworkingUtils.deleteBucketListItem(context, v.getId(), new UpdateInterface() {
                @Override
                public void update() {
                    updateFragmentsInterface.updateFragments();
                }
            });
        }
    };

    private class ViewHolder {
        TextView title;
        TextView achievedDate;
        ImageView status;
        ImageView remove;
    }
}
