/*
 * Shows exhibitor rows whose cursor columns are read by position: 0 title, 1 id, 2 favorite flag,
 * 3 image id, so the query's projection must keep that order. A row's location text is fetched on
 * a background thread per exhibitor. The result is posted back through a Handler and cached by id,
 * so later binds reuse it without another lookup. A star click flips the exhibitor's favorite flag
 * in the database, recolors the star and asks the host context, which must implement
 * UpdateFragmentListener, to refresh its fragments.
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
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ExhibitorsCursorAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private UpdateFragmentListener updateFragmentListener;
	/**
	 * Maps exhibitor id to location text. A stored empty string means "no locations" and hides the
	 * line, while null from get means "not loaded yet".
	 */
	private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();
	private ExhibitorModel model;

	private int favoriteActive;
	private int favoriteInactive;

	public ExhibitorsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);

		if (!(context instanceof UpdateFragmentListener)) {
			throw new IllegalArgumentException(
					"Activity must implement UpdateFragmentListener interface");
		}
		this.updateFragmentListener = (ExhibitorsCursorAdapter.UpdateFragmentListener) context;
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

		View view = inflater.inflate(R.layout.exhibitor_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.locations = (TextView) view.findViewById(R.id.sub_title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (StarView) view.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onClickListener);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(cursor.getString(0));
		int id = cursor.getInt(1);
		// The tag records which exhibitor this row now shows; the handler compares it to drop
		// results meant for a row that has since been recycled.
		holder.locations.setTag(id);
		holder.favorite.setTag(holder);
		holder.favorite.setId(id);
		holder.favorite.setColor(cursor.getInt(2) > 0 ? favoriteActive : favoriteInactive);

		int img = cursor.getInt(3);


		if (holder.image.getTag() == null
				|| ((Integer) holder.image.getTag()).intValue() != img) {
			holder.image.setImageBitmap(null);
			// No -1 check is made here; whatever image id the row holds is passed to the loader.
			AsyncImageLoader.displayImage(holder.image, img);
			holder.image.setTag(img);
		}


		String string = locationCache.get(id);
		if (string != null) {
			if (TextUtils.isEmpty(string)) {
				holder.locations.setVisibility(View.GONE);
			} else {
				holder.locations.setVisibility(View.VISIBLE);
				holder.locations.setText(string);
			}
		} else {
			// A cache miss starts a new thread on each bind, so binding the same row again before
			// the result arrives starts another one.
			new SmoothLocationResolver(holder.locations, id).start();
		}
	}

	/**
	 * Load asynchronously exhibitor locations
	 *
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
			// Runs off the UI thread; the message carries the id as what and the array [view,
			// text, id] as obj.
			String string = ExhibitorModel.getLocations(context, id);
			handler.sendMessage(handler.obtainMessage(id, new Object[] { tv,
					string, id }));
		}
	}

	private class ViewHolder {
		StarView favorite;
		ImageView image;
		TextView title;
		TextView locations;
	}

	/**
	 * A Handler built with no Looper uses the looper of the thread that constructs the adapter,
	 * which lets handleMessage touch views when that is the UI thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Object[] obj = (Object[]) msg.obj;
			TextView text = (TextView) obj[0];
			String string = (String) obj[1];
			// Both sides are boxed Integer ids, so equals compares values. On a mismatch the text
			// is neither shown nor cached, and a later bind of that exhibitor will start a new
			// lookup.
			if (obj[2].equals(text.getTag())) {
				if (TextUtils.isEmpty(string)) {
					text.setVisibility(View.GONE);
				} else {
					text.setVisibility(View.VISIBLE);
					text.setText(string);
				}
				locationCache.put(msg.what, string);
			}
		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unlike events, exhibitors have no public check; every star click toggles and saves.
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);
            try {
                model = helper.getExhibitorsDAO().queryForId(v.getId());
				boolean isFavorite = model.isFavorite();
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
				model.setFavorite(!isFavorite);
				helper.getExhibitorsDAO().update(model);
				updateFragmentListener.updateFragments();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
		}
	};

	public interface UpdateFragmentListener {
		void updateFragments();
	}

}
