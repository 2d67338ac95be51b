/*
 * Lists a user's photo albums from a cursor, with edit and remove buttons that are shown only for
 * the current user's own albums. bindView stores each album's _id, and its title for edit, in the
 * button tags. One click listener handles both buttons. After a network check it either opens a
 * rename dialog that runs an UPDATE_ALBUM task, or a confirmation dialog that runs a DELETE_ALBUM
 * task. When a task succeeds, the optional UpdateInterface is told to refresh.
 */
package com.zalsano.vanoord.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.UserGalleryTask;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

public class UserGalleryListAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private UpdateInterface updateInterface;
    /**
     * currentUser is fixed at construction and decides in newView whether edit and remove are
     * shown.
     */
    private boolean currentUser;
    private Context context;

    /**
     * This is optional. While it is null, a successful rename or delete does not trigger a
     * refresh.
     */
    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public UserGalleryListAdapter(Context context, Cursor cursor, boolean currentUser) {
        // The final true is CursorAdapter's auto-requery flag.
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = currentUser;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.user_album_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.edit = (ImageView) view.findViewById(R.id.edit);
        holder.edit.setOnClickListener(onClickListener);
        holder.remove = (ImageView) view.findViewById(R.id.remove);
        holder.remove.setOnClickListener(onClickListener);
        // Visibility is set at inflation only, since currentUser does not change. Another user's
        // albums never show edit or remove.
        if(!currentUser) {
            holder.remove.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String title = cursor.getString(cursor.getColumnIndex("title"));
        holder.title.setText(title);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Both buttons carry the album _id as their default tag. Only edit also stores the title,
        // keyed by R.id.title, for pre-filling the rename field.
        holder.remove.setTag(id);
        holder.edit.setTag(id);
        holder.edit.setTag(R.id.title, title);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a network, a snackbar is shown and no dialog opens, so neither operation can
            // start offline.
            if (!Network.isNetworkAvailable(context)) {
                CancelableSnackBar.show(null, context, R.string.network_unavailable, -1).show();
                return;
            }
            // The cast relies on bindView having tagged the button with the row id. The title is
            // read only in the edit case, since remove has no keyed title.
            final int albumId =(Integer) v.getTag();
            final String title = (String) v.getTag(R.id.title);
            switch (v.getId()) {
                case R.id.edit:
                    // The rename field starts with the current title and the cursor at its end, so
                    // the user can append or delete directly.
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(title);
                    input.setSelection(title.length());
                    // The dialog is not cancelable, so only its two buttons close it. Cancel,
                    // having no listener, just dismisses it.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.gallery_edit_album)
                            .setNegativeButton(R.string.login_dialog_cancel, null)
                            .setView(input)
                            .setCancelable(false)
                            .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empty input is ignored, and no task starts. Any non-empty
                                    // text is sent as the new album title.
                                    if(!TextUtils.isEmpty(input.getText().toString())) {
                                        new UserGalleryTask(context, UserGalleryTask.Type.UPDATE_ALBUM, albumId, input.getText().toString(), null) {
                                            @Override
                                            protected void onPostExecute(Result result) {
                                                // The refresh happens only after the task reports
                                                // success, so a failed rename leaves the list as it
                                                // was.
                                                super.onPostExecute(result);
                                                //if operation was successful call user interface method for updating it
                                                if(result.isSuccess() && updateInterface != null) {
                                                   updateInterface.update();
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            })
                            .show();
                    break;
                case R.id.remove:
                    if (!Network.isNetworkAvailable(context)) {
                        CancelableSnackBar.show(null, context, R.string.network_unavailable, -1).show();
                        return;
                    }
                    // Deletion needs explicit confirmation in a non-cancelable dialog before the
                    // task runs.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.delete_album_title)
                            .setMessage(R.string.delete_album_message)
                            .setNegativeButton(R.string.login_dialog_cancel, null)
                            .setCancelable(false)
                            .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The DELETE_ALBUM task is given only the album id, with no
                                    // title. On success the list is refreshed through
                                    // updateInterface when one is set.
                                    new UserGalleryTask(context, UserGalleryTask.Type.DELETE_ALBUM, albumId, null, null) {
                                        @Override
                                        protected void onPostExecute(Result result) {
                                            super.onPostExecute(result);
                                            //if operation was successful call user interface method for updating it
                                            if(result.isSuccess() && updateInterface != null) {
                                                updateInterface.update();
                                            }
                                        }
                                    }.execute();
                                }
                            })
                            .show();
                    break;
            }
        }
    };


    /**
     * The holder caches a row's widgets once in newView, so bindView avoids repeated findViewById
     * calls.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView edit;
        public ImageView remove;
    }


}
