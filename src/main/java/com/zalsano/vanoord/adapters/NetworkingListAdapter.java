/*
 * Presents networking messages from a database cursor, with author avatar, name, reactions and
 * time line, text and a favourite star. The constructor reads the active and inactive star colours
 * from the database once and releases the helper. `newView` inflates a row and wires its listeners
 * a single time; `bindView` reads the cursor columns by name and tags the avatar and stars with
 * the row's `_id`. Star clicks pass that id to the `OnFavoriteListener`. An avatar click looks the
 * message up by id and opens the author's profile.
 */
package com.zalsano.vanoord.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class NetworkingListAdapter extends CursorAdapter {

	public interface OnFavoriteListener {
		void onFavoriteAdded(int id);

		void onFavoriteRemoved(int id);
	}

	private LayoutInflater mInflater;

	private Context context;

	private OnFavoriteListener mListener;

	private int favoriteActive;
	private int favoriteInactive;
	private final String reactionsFormat;
	private String title;
	private String timeZone;

	public NetworkingListAdapter(Context context, Cursor c, OnFavoriteListener listener, String title, String timeZone) {
		// Passing true turns on CursorAdapter's auto-requery, so the cursor is queried again when
		// its content changes.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mListener = listener;
		this.reactionsFormat = context.getString(R.string.networking_messages_reactions);
		this.title = title;
		this.timeZone = timeZone;

		// Each `getHelper` is paired with `releaseHelper` in `finally`, so the helper's reference
		// count is returned even if the colour lookup throws.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.networking_message_row, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.logo = (ImageView) view.findViewById(R.id.image);
		holder.logo.setOnClickListener(mProfileClickListener);
		holder.author = (TextView) view.findViewById(R.id.networking_row_author);
		holder.date = (TextView) view.findViewById(R.id.networking_row_date);
		holder.text = (TextView) view.findViewById(R.id.networking_row_text);
		holder.add = (StarView) view.findViewById(R.id.networking_row_favorite_add);
		holder.remove = (StarView) view.findViewById(R.id.networking_row_favorite_remove);
		holder.add.setOnClickListener(mOnAddClickListener);
		holder.remove.setOnClickListener(mOnRemoveClickListener);
		// The add star is painted in the inactive colour and the remove star in the active colour,
		// so whichever one is shown reflects the current state.
		holder.add.setColor(favoriteInactive);
		holder.remove.setColor(favoriteActive);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		// Column indexes are looked up by name on every bind; `getColumnIndex` returns -1 for a
		// name the cursor lacks.
		int idId = cursor.getColumnIndex("_id");
		int typeId = cursor.getColumnIndex("messageType");
		int logoId = cursor.getColumnIndex("image");
		int reactionsCountId = cursor.getColumnIndex("reactionsCount");

		int favoriteId = cursor.getColumnIndex("favorite");
		int nameId = cursor.getColumnIndex("authorname");
		int fnameId = cursor.getColumnIndex("foreignauthor");
		int createdId = cursor.getColumnIndex("created");
		int messageId = cursor.getColumnIndex("text");

		int id = cursor.getInt(idId);

		// Only the value 1 counts as favourite; any other value shows the add star.
		boolean favoriteActive = cursor.getInt(favoriteId) == 1;

		String name = cursor.getString(nameId);

		// This tag is the message `_id` that `mProfileClickListener` uses to find the message.
		holder.logo.setTag(id);
		// The bitmap is cleared before loading so a recycled row never shows the previous author;
		// type 2 rows stay blank.
		holder.logo.setImageBitmap(null);
		// messages of type 2 have no author image
		if (cursor.getInt(typeId) != 2) {
			AsyncImageLoader.displayImage(holder.logo, cursor.getInt(logoId));
		}

		// When `authorname` is null or empty, the `foreignauthor` column supplies the name.
		if (TextUtils.isEmpty(name)) {
			name = cursor.getString(fnameId);
		}

		holder.author.setText(name);

		Date date = new Date(cursor.getLong(createdId));
		// `reactionsFormat` receives two arguments: the reactions count, then the lower-cased,
		// period-free date.
		holder.date.setText(String.format(reactionsFormat, cursor.getInt(reactionsCountId), DateUtils.format(context, DateUtils.Type.NETWORKING, date, true, timeZone, Global.currentLanguage)
				.toLowerCase().replaceAll("\\.", "")));

		holder.text.setText(cursor.getString(messageId));

		holder.add.setTag(id);
		holder.remove.setTag(id);

		// Exactly one of the two stars is visible for each row.
		holder.add.setVisibility(favoriteActive ? View.GONE : View.VISIBLE);
		holder.remove.setVisibility(favoriteActive ? View.VISIBLE : View.GONE);
	}

	static class ViewHolder {
		ImageView logo;
		TextView author;
		TextView date;
		TextView text;
		StarView add;
		StarView remove;
	}

	private final View.OnClickListener mOnAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// The tag set in `bindView` is unboxed here, and nothing happens when no listener
				// was given.
				mListener.onFavoriteAdded((Integer) v.getTag());
			}
		}
	};

	private final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onFavoriteRemoved((Integer) v.getTag());
			}
		}
	};

	private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id is tried first in the Mb message table and then in the Other one. If neither
			// holds it, the click does nothing; the helper is released either way.
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				MMBasemodel message = helper.getMessageMbDAO().queryForId((Integer) v.getTag());
				if (message != null) {
					showProfile(message);
				} else {
					message = helper.getMessageOtherDAO().queryForId((Integer) v.getTag());
					if (message != null) {
						showProfile(message);
					}
				}
			} finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	private void showProfile(MMBasemodel message) {
		int authorId = message.getAuthorId();
		// An author id of 0 skips the existence check and opens the profile with `user_id` 0. A
		// non-zero id whose user does not exist returns without opening anything.
		if (authorId != 0) {
			boolean exist = NetworkingUtils.checkUserExist(context, authorId);
			if (!exist) {
				return;
			}
		}

		Intent intent = new Intent(context, NetworkingProfileActivity.class);
		intent.putExtra("user_id", message.getAuthorId());
		intent.putExtra("title", title);

		// When the context is an Activity, the profile is started for a result with request code
		// 0; otherwise it is a plain `startActivity`.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			context.startActivity(intent);
		}
	}
}
