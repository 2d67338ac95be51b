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
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * List adapter for news articles (columns of NewsListFragment: _id, title, brief and full
 * description, date, image, favorite); the hosting context must implement UpdateFragmentListener,
 * or construction fails with IllegalArgumentException.
 */
public class NewsCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private Context context;
	private int favoriteActive;
	private int favoriteInactive;
	private UpdateFragmentListener updateFragmentListener;

	public NewsCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		if (context instanceof UpdateFragmentListener) {
			updateFragmentListener = (UpdateFragmentListener) context;
		} else {
			throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
		}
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
		final View view = inflater.inflate(R.layout.news_list_row, parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.title = (TextView) view.findViewById(R.id.title);
		holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (StarView) view.findViewById(R.id.favorite);
		// One listener serves every row; the article id travels in the star view's id.
		holder.favorite.setOnClickListener(onClickListener);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedNewsTitle")));

		final String brief = cursor.getString(cursor.getColumnIndex("localizedNewsBriefDescription"));
		if (!TextUtils.isEmpty(brief)) {
			holder.subTitle.setText(brief);
			holder.subTitle.setVisibility(View.VISIBLE);
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}

		// Same form as the details screen: "dd MMM yyyy" in the app language, lowercase, no dots.
		holder.date.setText(new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage))
				.format(new Date(cursor.getLong(cursor.getColumnIndex("date_column")))).toLowerCase().replaceAll("\\.", ""));

		holder.favorite.setTag(holder);
		holder.favorite.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);

		final int imageId = cursor.getInt(cursor.getColumnIndex("image"));
		if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, imageId);
			holder.image.setTag(imageId);
		}
	}

	private class ViewHolder {
		TextView title;
		TextView subTitle;
		TextView date;
		ImageView image;
		StarView favorite;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The flag is toggled from the stored value, then the other pages are refreshed.
				NewsModel model = db.getNewsDAO().queryForId(v.getId());
				boolean favorite = model.isFavorite();
				((ViewHolder) v.getTag()).favorite.setColor(!favorite ? favoriteActive : favoriteInactive);
				model.setFavorite(!favorite, model.isFavoriteSetFromBackEnd());
				db.getNewsDAO().update(model);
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
