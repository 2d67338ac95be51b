/*
 * Binds tag rows from a cursor to a title and a checkbox, and the checkbox state is read from the
 * database, not from the cursor. isSaved and setIsSaved use actionType and eventId as the key for
 * each tag; a nonzero eventId sets the last key flag to true, and actionType 27 also covers 1003.
 * clickOnItem writes the inverted state, reads it back for the checkbox and then notifies the
 * listener.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TagsCursorAdapter extends CursorAdapter {

	private Context context;
	private int actionType;
	private int eventId;
	private LayoutInflater inflater;
	private boolean newTypeOfTags;

	public TagsCursorAdapter(Context context, Cursor c, int actionType, int eventId, boolean newTypeOfTags) {
		super(context, c, true);
		this.context = context;
		this.actionType = actionType;
		this.eventId = eventId;
		inflater = LayoutInflater.from(context);
		this.newTypeOfTags = newTypeOfTags;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
		final ViewHolder holder = new ViewHolder();
		view.setTag(holder);

		holder.tag = (TextView) view.findViewById(R.id.textViewTags);
		holder.checker = (CheckBox) view.findViewById(R.id.checkBoxTags);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int tagTitleIndex = cursor.getColumnIndex("localizedTagsTitle");
		final int idIndex = cursor.getColumnIndex("_id");
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.tag.setText(cursor.getString(tagTitleIndex));
		// Each bind opens the helper and runs one or two queries for this row.
		holder.checker.setChecked(isSaved(cursor.getInt(idIndex)));
	}

	private class ViewHolder {
		private TextView tag;
		private CheckBox checker;
	}

	public void clickOnItem(View v, int tagId) {
		// tagId is passed in rather than read from the view, so v only needs to contain the
		// checkbox. The stored state is read before and after the write, so the checkbox shows
		// what was saved.
		setIsSaved(tagId, !isSaved(tagId));
		((CheckBox) v.findViewById(R.id.checkBoxTags)).setChecked(isSaved(tagId));
		if (listener != null) {
			listener.onChanged();
		}
	}

	private TagsListener listener;

	public void setListener(TagsListener l) {
		listener = l;
	}

	public interface TagsListener {

		void onChanged();

	}

	private boolean isSaved(int tagId) {
		SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			// An eventId of 0 gives false for the flag argument, and any other id gives true. For
			// 27, either the 27 entry or the 1003 entry makes the tag saved.
			return (actionType == 27 ? (db.getPreparedQueries().isTagSaved(tagId,
					actionType, eventId, eventId == 0 ? false : true) || db.getPreparedQueries().isTagSaved(tagId,
					1003, eventId, eventId == 0 ? false : true) ? true : false) : db
					.getPreparedQueries().isTagSaved(tagId, actionType, eventId, eventId == 0 ? false : true));
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	private void setIsSaved(int tagId, boolean isSaved) {
		SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			db.getPreparedQueries().saveTag(tagId, actionType, eventId, eventId == 0 ? false : true, isSaved);
			// This 1003 write mirrors the 27 check in isSaved, so both entries stay equal for that
			// action type.
			if (actionType == 27) {
				db.getPreparedQueries().saveTag(tagId, 1003, eventId,
						eventId == 0 ? false : true, isSaved);
			}
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}

	}

}
