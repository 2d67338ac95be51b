package com.zalsano.vanoord.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.SendInviteActivity;
import com.zalsano.vanoord.utils.AsyncImageLoader;

/**
 * Rows of networking users (matched users, the attendee list): picture, name, "position, company",
 * an optional score and the chat and invite buttons. The row id is the user's id.
 */
public class NetworkingUsersCursorAdapter extends CursorAdapter {

    /**
     * Columns the rows read; unqualified, so they fit both the matched-users and the
     * networking-users queries.
     */
    public static String[] COLUMNS = new String[]{
            "_id",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "company",
            "position",
            "image",
            "rating"
    };

    private LayoutInflater inflater;
    private int currentUserId;
    private View.OnClickListener chatClickListener;
    private boolean invitationsEnabled;
    private boolean scoreEnabled;
    private boolean chatEnabled;
    private String scorePattern;

    public NetworkingUsersCursorAdapter(Context context, Cursor c, int currentUserId, View.OnClickListener chatClickListener,
                                        boolean invitationsEnabled, boolean scoreEnabled, boolean chatEnabled) {
        super(context, c, true);
        this.currentUserId = currentUserId;
        this.chatClickListener = chatClickListener;
        this.invitationsEnabled = invitationsEnabled;
        this.scoreEnabled = scoreEnabled;
        this.chatEnabled = chatEnabled;
        inflater = LayoutInflater.from(context);
        scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.networking_users_cursor_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
        holder.score = (TextView) view.findViewById(R.id.score);
        holder.chat = view.findViewById(R.id.chat);
        holder.invite = view.findViewById(R.id.invite);
        holder.chat.setOnClickListener(chatClickListener);
        holder.invite.setOnClickListener(inviteClickListener);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int userId = cursor.getInt(cursor.getColumnIndex("_id"));

        int imageId = cursor.getInt(cursor.getColumnIndex("image"));
        // Reloaded only when the row shows another picture, as in the other user lists.
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }

        // Without a last name the full name is shown; otherwise "Last, insertion First".
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            StringBuilder name = new StringBuilder(lastName);
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                name.append(", ");
            }
            if (!TextUtils.isEmpty(insertion)) {
                name.append(insertion).append(' ');
            }
            if (!TextUtils.isEmpty(firstName)) {
                name.append(firstName);
            }
            holder.title.setText(name.toString());
        }

        StringBuilder subTitle = new StringBuilder();
        String position = cursor.getString(cursor.getColumnIndex("position"));
        String company = cursor.getString(cursor.getColumnIndex("company"));
        if (!TextUtils.isEmpty(position)) {
            subTitle.append(position);
        }
        if (!TextUtils.isEmpty(company)) {
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
        }
        holder.subTitle.setText(subTitle);
        holder.subTitle.setVisibility(subTitle.length() != 0 ? View.VISIBLE : View.GONE);

        holder.score.setText(String.format(scorePattern, cursor.getInt(cursor.getColumnIndex("rating"))));
        holder.score.setVisibility(scoreEnabled ? View.VISIBLE : View.GONE);

        // No chat with or invitation to oneself.
        boolean other = userId != currentUserId;
        holder.chat.setTag(userId);
        holder.chat.setVisibility(chatEnabled && other ? View.VISIBLE : View.GONE);
        holder.invite.setTag(userId);
        holder.invite.setVisibility(invitationsEnabled && other && currentUserId != -1 ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same extras as the chat list's invite button: authorId as a String, invitedId as an
            // Integer.
            Intent intent = new Intent(mContext, SendInviteActivity.class)
                    .putExtra("authorId", String.valueOf(currentUserId))
                    .putExtra("invitedId", (Integer) view.getTag());
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, 0);
            } else {
                mContext.startActivity(intent);
            }
        }
    };

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView subTitle;
        TextView score;
        View chat;
        View invite;
    }
}
