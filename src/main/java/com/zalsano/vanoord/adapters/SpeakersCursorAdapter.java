/*
 * Binds speaker rows from a cursor into list rows that show a composed name, a position and
 * company line, an image loaded asynchronously and a star that toggles the speaker's favorite
 * flag. newView inflates each row once and caches its child views in a ViewHolder, and bindView
 * refills that holder for each cursor row. The two star colors are read from the database once, in
 * the constructor. A star click looks the speaker up by the view id that bindView set, flips and
 * saves the flag, recolors the star and asks the hosting context to refresh its fragments.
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
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SpeakersCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Star colors for favorite and non-favorite speakers, resolved once at construction so that
	 * bindView needs no database access.
	 */
	private int favoriteActive;
	private int favoriteInactive;
	private UpdateFragmentListener updateFragmentListener;
	/**
	 * Holds the speaker last loaded by the star click handler; each click overwrites it.
	 */
	private SpeakerModel model;

	public SpeakersCursorAdapter(Context context, Cursor c) {
		// The true flag turns on auto-requery, so the adapter re-queries when the cursor's content
		// changes.
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The context must implement UpdateFragmentListener; any other context makes the
		// constructor throw IllegalArgumentException.
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
		// OpenHelperManager counts helper references, so this getHelper is paired with
		// releaseHelper in the finally block, which runs even if a color lookup throws.
		SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			favoriteActive = LFUtils.getFavoriteListColor(true, db, context);
			favoriteInactive = LFUtils.getFavoriteListColor(false, db, context);
		} finally {
			if (db != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.speakers_list_row, parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.title = (TextView) view.findViewById(R.id.title);
		holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (StarView) view.findViewById(R.id.favorite);
		holder.favorite.setOnClickListener(onClickListener);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		final int speakerTitleIndex = cursor.getColumnIndex("localizedSpeakerFirstName");
		final int speakerFullNameIndex = cursor.getColumnIndex("localizedSpeakerFullName");
		final int insertionIndex = cursor.getColumnIndex("insertion");
		final int idIndex = cursor.getColumnIndex("_id");
		final int favoriteIndex = cursor.getColumnIndex("favorite");
		final int imageIndex = cursor.getColumnIndex("image");
		final int companyIndex = cursor.getColumnIndex("company");
		final int positionIndex = cursor.getColumnIndex("position");

		// The name is built as the full name, then ", insertion " and then the title. Full name X,
		// insertion de and title Y give "X, de Y"; with no insertion the result is "X, Y"; with
		// neither it is just "X".
		final StringBuilder displayName = new StringBuilder();
		displayName.append(cursor.getString(speakerFullNameIndex));

		final String insertion = cursor.getString(insertionIndex);
		final String title = cursor.getString(speakerTitleIndex);
		if (!TextUtils.isEmpty(insertion)) {
			displayName.append(", ").append(insertion).append(' ');
		}

		if (!TextUtils.isEmpty(title)) {
			if (TextUtils.isEmpty(insertion)) {
				displayName.append(", ");
			}
			displayName.append(title);
		}

		holder.title.setText(displayName);

		// The star carries the holder as its tag and the speaker _id as its view id, and the click
		// handler reads both back.
		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(idIndex));
		holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);

		final int imageId = cursor.getInt(imageIndex);
		// The image id is kept as the ImageView tag, so a recycled row that already shows the same
		// image is not reloaded. On a new id the old bitmap is cleared first, so it is not shown
		// while the load runs.
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(imageId);
		}

		final StringBuilder subTitle = new StringBuilder();
		subTitle.append(cursor.getString(positionIndex));
		final String company = cursor.getString(companyIndex);
		if (!TextUtils.isEmpty(company)) {
			// Company follows position with a comma only when the position text is non-empty; when
			// both are empty the sub-title line is hidden.
			subTitle.append((subTitle.length() != 0 ? ", " : "")).append(company);
		}

		if (!TextUtils.isEmpty(subTitle.toString())) {
			holder.subTitle.setText(subTitle);
			holder.subTitle.setVisibility(View.VISIBLE);
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		TextView title;
		TextView subTitle;
		ImageView image;
		StarView favorite;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the current flag from the database rather than from the cursor. It recolors
			// the star to the toggled state, then writes the toggled flag and tells the listener
			// to refresh.
			SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				model = db.getSpeakersDAO().queryForId(v.getId());
				boolean favorite = model.isFavorite();
				((ViewHolder) v.getTag()).favorite.setColor((!favorite ? favoriteActive : favoriteInactive));
				model.setFavorite(!favorite);
				db.getSpeakersDAO().update(model);
				updateFragmentListener.updateFragments();
			} finally {
				if (db != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	};

	public interface UpdateFragmentListener {
		void updateFragments();
	}

}
