package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.vanoord.R;

/**
 * Rows of the notifications inbox: the title and the message of each stored push notification,
 * falling back to the localized texts when the plain ones are empty. Web links in the message take
 * the interactive text colour; the fragment handles the row clicks.
 */
public class NotificationsAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private int interactiveTextColor;

    public NotificationsAdapter(Context context, Cursor c, int interactiveTextColor) {
        super(context, c, true);
        this.interactiveTextColor = interactiveTextColor;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.notifications_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.message = (TextView) view.findViewById(R.id.message);
        holder.message.setLinkTextColor(interactiveTextColor);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(textOf(cursor, "title", "localizedTitle"));
        holder.message.setText(textOf(cursor, "message", "localizedMessage"));
        Linkify.addLinks(holder.message, Linkify.WEB_URLS);
        // Linkify makes the whole row a link target; the row click must still reach the list.
        holder.message.setMovementMethod(null);
        holder.message.setVisibility(holder.message.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static String textOf(Cursor cursor, String column, String localizedColumn) {
        String text = cursor.getString(cursor.getColumnIndex(column));
        return TextUtils.isEmpty(text) ? cursor.getString(cursor.getColumnIndex(localizedColumn)) : text;
    }

    private static class ViewHolder {
        TextView title;
        TextView message;
    }
}
