/*
 * Binds sponsor rows from a cursor into list rows with a title, an image loaded asynchronously and
 * a locations line resolved by a database query. Locations are fetched off the UI thread. When a
 * location id is not in locationCache, bindView starts a SmoothLocationResolver thread, the thread
 * queries and posts the result to handler, and handler writes it to the TextView and the cache.
 * Each row's locations TextView carries its location id as its tag, so a result that arrives after
 * the row was rebound to another id is dropped. Later binds of a cached id are served straight
 * from the cache.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Sponsors list adapter.
 */
public class SponsorsCursorAdapter extends CursorAdapter {

	/**
	 * Cache for smooth list scrolling.
	 */
	private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();

	private LayoutInflater inflater;
	private Context context;

	public SponsorsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.sponsors_list_row, parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.title = (TextView) view.findViewById(R.id.title);
		holder.locations = (TextView) view.findViewById(R.id.sub_title);
		holder.image = (ImageView) view.findViewById(R.id.image);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Columns are read by fixed position, so the cursor must return title, location id and
		// image id as its first three columns, in that order.
		final int titleIndex = 0;
		final int locationIdIndex = 1;
		final int imageIndex = 2;

		holder.title.setText(cursor.getString(titleIndex));

		final int locationId = cursor.getInt(locationIdIndex);
		// Tagging the TextView with the location id lets handler check that a late query result
		// still belongs to this row.
		holder.locations.setTag(locationId);

		final int imageId = cursor.getInt(imageIndex);
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(imageId);
		}

		// A cached empty string means the id has no locations, and the line is hidden. A missing
		// entry starts a query thread for this row instead.
		final String location = locationCache.get(locationId);
		if (location != null) {
			if (TextUtils.isEmpty(location)) {
				holder.locations.setVisibility(View.GONE);
			} else {
				holder.locations.setVisibility(View.VISIBLE);
				holder.locations.setText(location);
			}
		} else {
			new SmoothLocationResolver(holder.locations, locationId).start();
		}
	}

	private class ViewHolder {
		TextView title;
		TextView locations;
		ImageView image;
	}

	/**
	 * Resolve locations in smooth manner.
	 */
	private class SmoothLocationResolver extends Thread {

		private TextView tv;
		private int id;

		private SmoothLocationResolver(TextView tv, int id) {
			this.tv = tv;
			this.id = id;
		}

		@Override
		public void run() {
			final String locations = getLocations(id);
			// The message's what is the location id; obj carries the target TextView, the query
			// result and the id as an Integer for the tag check.
			handler.sendMessage(handler.obtainMessage(id, new Object[] { tv, locations, id }));
		}

	}

	/**
	 * Handler for list.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Object[] object = (Object[]) msg.obj;
			final TextView tv = (TextView) object[0];
			final String locations = (String) object[1];
			// Both values are boxed Integers, so equals compares the ids; if the row was rebound,
			// nothing is shown or cached. A null result hides the line and is stored as null,
			// which get treats as a miss, so that id is queried again on its next bind.
			if (object[2].equals(tv.getTag())) {
				if (TextUtils.isEmpty(locations)) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(locations);
				}
				locationCache.put(msg.what, locations);
			}
		}
	};

	/**
	 * Get locations list.
	 *
	 * @param id
	 *            the item id.
	 * @return the locations list.
	 */
	private String getLocations(int id) {
		// Runs on the resolver thread. The helper reference is released in finally even when the
		// query throws.
		SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			return db.getPreparedQueries().getItemLocationsList(true, 6, Global.currentLanguage, id, false);
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
