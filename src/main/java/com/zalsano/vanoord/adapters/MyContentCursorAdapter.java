/*
 * Lists the user's saved content items, each with a title, a type icon, a remove button and, for
 * PDF files, a download state indicator. bindView stores the item's file id, title and link as
 * view tags. The remove button's tag holds the raw item id, which the shared click listener uses
 * to run AttachOrDeleteMyContentTask. When the task succeeds, the listener deletes the PDF stored
 * under the file id, which is the item id plus 1000000, and asks the activity to refresh. The
 * context must implement UpdateFragmentListener.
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
import com.zalsano.vanoord.core.FilesLoadController;
import com.zalsano.vanoord.tasks.AttachOrDeleteMyContentTask;
import com.zalsano.vanoord.utils.FilesUtils;

public class MyContentCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;

    private class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView remove;
    }

    /**
     * The item id comes from the remove button's tag, set in bindView. The local PDF is deleted
     * and the list refreshed only when the task reports success, so a failed removal leaves both
     * the file and the row as they were.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final int id = (int) view.getTag();
            new AttachOrDeleteMyContentTask(context, id , false) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        if (FilesUtils.isPdfFileExists(getContext(), id + 1000000)) {
                            FilesUtils.deletePdfFile(getContext(), id + 1000000);
                        }
                        updateFragmentListener.updateFragments();
                    }
                }
            }.execute();

        }
    };

    public MyContentCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Throws IllegalArgumentException unless the context implements this class's
        // UpdateFragmentListener, because a successful removal calls it.
        if (context instanceof UpdateFragmentListener)
            updateFragmentListener = (UpdateFragmentListener) context;
        else
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View itemLayout = inflater.inflate(R.layout.my_content_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) itemLayout.findViewById(R.id.title);
        holder.icon = (ImageView) itemLayout.findViewById(R.id.icon);
        holder.remove = (ImageView) itemLayout.findViewById(R.id.btn_remove);
        itemLayout.setTag(holder);
        return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int nameColumn = cursor.getColumnIndex("title");
        int idColumn = cursor.getColumnIndex("_id");
        int urlColumn = cursor.getColumnIndex("url");
        int fileUrlColumn = cursor.getColumnIndex("fileUrl");

        final String url = cursor.getString(urlColumn);
        final String fileUrl = cursor.getString(fileUrlColumn);
        final int itemId = cursor.getInt(idColumn);

        holder.title.setText(cursor.getString(nameColumn));
        // Every row gets the same view id, R.id.my_content, while its item-specific data goes into
        // keyed tags.
        view.setId(R.id.my_content);
        // the file id of a my-content item is its item id plus 1000000
        view.setTag(R.id.id, itemId + 1000000);
        holder.remove.setTag(itemId);
        holder.remove.setOnClickListener(onClickListener);
        view.setTag(R.id.title, cursor.getString(nameColumn));
        // The link tag prefers the url column and uses fileUrl only when url is empty.
        view.setTag(R.id.link, !TextUtils.isEmpty(url) ? url : fileUrl);

        // Both indicators are hidden first, so a recycled row that was a PDF does not keep its
        // indicator when it now shows a link or another file.
        view.findViewById(R.id.fixed_state_indicator).setVisibility(View.GONE);
        view.findViewById(R.id.loading_state_indicator).setVisibility(View.GONE);

        // A row with a url gets the link icon. Any other row keeps the ppt icon, including PDF
        // rows, which are told apart only by the state indicator.
        int resId = R.drawable.ic_content_ppt;

        if (!TextUtils.isEmpty(url)) {
            resId = R.drawable.ic_content_link;
        } else if (!TextUtils.isEmpty(fileUrl) && fileUrl.contains(".pdf")) {
            View checkIcon = view.findViewById(R.id.fixed_state_indicator);
            View progressBar = view.findViewById(R.id.loading_state_indicator);

            // While a load task for this file id is running, the progress indicator is shown.
            // Otherwise the check indicator's background level shows whether the PDF is on disk:
            // level 1 means it exists and level 0 means it does not.
            if (FilesLoadController.getInstance().isTaskInProgress(itemId + 1000000)) {
                checkIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
                boolean exists = FilesUtils.isPdfFileExists(context, itemId + 1000000);
                checkIcon.getBackground().setLevel(exists ? 1 : 0);
            }
        }

        view.findViewById(R.id.icon).setBackgroundResource(resId);
    }

    public interface UpdateFragmentListener {
        /**
         * Called after a successful removal so the host can reload the list.
         */
        public void updateFragments();
    }
}
