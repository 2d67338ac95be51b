/*
 * Binds content menu rows, each inflated from the layout id given to the constructor, showing a
 * localized title with a left icon decoded from an image file and a fixed right arrow. Decoded
 * icons are cached by image id in a SparseArray shared by all rows and guarded by synchronizing on
 * it. A ViewHolder and its loading task hold weak references to each other, so a recycled row can
 * cancel a pending load before it is bound again. Clicking a row hands the content type, content
 * and title kept in its holder to the listener.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ImageUtils;

import java.lang.ref.WeakReference;

public class ContentListCursorAdapter extends CursorAdapter {

    /**
     * May be null, in which case row clicks are ignored.
     */
    private OnContentClickListener mListener;
    private LayoutInflater inflater;
    int mRowId;

    public interface OnContentClickListener {
        public void onClick(ContentListModel.ContentType type, String content, String title);
    }

    private int mIconSizePx;
    private Resources mRes;
    private Drawable mRightDrawable;
    /**
     * Read on the UI thread in bindView and written from background tasks, so every access
     * synchronizes on the array itself.
     */
    private final SparseArray<Drawable> mLeftDrawablesCache = new SparseArray<>();

    public ContentListCursorAdapter(Context context, Cursor c, int rowId, OnContentClickListener listener) {
        super(context, c, true);
        mListener = listener;
        inflater = LayoutInflater.from(context);
        mRes = context.getResources();
        mRowId = rowId;
        mIconSizePx = mRes.getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
        mRightDrawable = context.getResources().getDrawable(R.drawable.ic_arrow_right);
        // setCompoundDrawables draws using the drawable's bounds, so the arrow gets its intrinsic
        // size here once for all rows.
        mRightDrawable.setBounds(0, 0, mRightDrawable.getIntrinsicWidth(), mRightDrawable.getIntrinsicHeight());
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(mRowId, parent, false);
        v.setTag(new ViewHolder(v));
        // A shared listener reads the clicked row's data from its ViewHolder tag.
        v.setOnClickListener(mBtnListener);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int titleIndex = cursor.getColumnIndex("localized_title");
        final int drIdIndex = cursor.getColumnIndex("image");
        final int typeIndex = cursor.getColumnIndex("content_type");
        final int contentIndex = cursor.getColumnIndex("content");

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.getTextButton().setText(cursor.getString(titleIndex));

        final int drId = cursor.getInt(drIdIndex);
        Drawable drawable;
        synchronized (mLeftDrawablesCache) {
            drawable = mLeftDrawablesCache.get(drId);
        }
        // Any load still pending from the row's previous binding is cancelled first so it cannot
        // put an old icon on this row; a cache hit is then applied at once, and a miss starts a
        // new task linked weakly from the holder.
        holder.cancelTaskAndRemoveLink();
        if (drawable != null) {
            holder.getTextButton().setCompoundDrawables(drawable, null, mRightDrawable, null);
        } else {
            SetCompDrawablesTask task = new SetCompDrawablesTask(holder);
            holder.childTask = new WeakReference<>(task);
            task.safeExecute(drId);
        }
        // valueOf throws IllegalArgumentException when the content_type text is not a ContentType
        // constant name.
        holder.contentType = ContentListModel.ContentType.valueOf(cursor.getString(typeIndex));
        holder.content = cursor.getString(contentIndex);
        holder.title = cursor.getString(titleIndex);
    }

    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                final ViewHolder h = (ViewHolder) v.getTag();
                mListener.onClick(h.contentType, h.content, h.title);
            }
        }
    };

    private class ViewHolder {
        private TextView textButton;
        public WeakReference<SetCompDrawablesTask> childTask;
        public ContentListModel.ContentType contentType;
        public String title;
        public String content;
        private View base;

        public ViewHolder(View base) {
            this.base = base;
        }

        /**
         * The button view is looked up on first use and kept for later binds.
         */
        public TextView getTextButton() {
            if (textButton == null) {
                textButton = (TextView) base.findViewById(R.id.content_list_button);
            }
            return textButton;
        }

        /**
         * Cancels the linked task only while it is neither cancelled nor done, then drops the link
         * in both directions from the holder's side.
         */
        public void cancelTaskAndRemoveLink() {
            if (childTask != null) {
                final SetCompDrawablesTask task = childTask.get();
                if (task != null) {
                    if (!task.isCancelled() && !task.isDone()) {
                        task.cancel(true);
                    }
                    childTask.clear();
                }
                childTask = null;
            }
        }
    }

    private class SetCompDrawablesTask extends AsyncTaskCompat<Integer, Void, Drawable> {
        private WeakReference<ViewHolder> parentHolder;

        /**
         * Set in onPostExecute so cancelTaskAndRemoveLink can tell a finished task from one still
         * running.
         */
        private boolean done = false;

        public SetCompDrawablesTask(ViewHolder parentHolder) {
            this.parentHolder = new WeakReference<>(parentHolder);
        }

        public boolean isDone() {
            return done;
        }

        @Override
        protected Drawable doInBackground(Integer... params) {
            // The icon is sized as a square of mIconSizePx, so 48 gives 48 by 48, and is cached
            // before returning so later binds of the same id skip the task.
            Bitmap loadedBitmap = BitmapFactory.decodeFile(ImageUtils.getImageFile(params[0]).getAbsolutePath());
            BitmapDrawable d = new BitmapDrawable(mRes, loadedBitmap);
            d.setBounds(0, 0, mIconSizePx, mIconSizePx);
            synchronized (mLeftDrawablesCache) {
                mLeftDrawablesCache.put(params[0], d);
            }
            return d;
        }

        /**
         * The holder is unlinked only if it still points to this task, so a newer task already
         * linked there is left alone.
         */
        @Override
        protected void onCancelled(Drawable dr) {
            if (parentHolder != null) {
                ViewHolder p = parentHolder.get();
                if (p != null) {
                    if (p.childTask != null && p.childTask.get() == this) {
                        p.cancelTaskAndRemoveLink();
                    }
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // done is set before cancelTaskAndRemoveLink runs below, so that call only clears the
            // link and does not try to cancel this finished task.
            done = true;
            if (parentHolder != null) {
                ViewHolder p = parentHolder.get();
                if (p != null) {
                    p.getTextButton().setCompoundDrawables(drawable, null, mRightDrawable, null);
                    p.cancelTaskAndRemoveLink();
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }
    }
}
