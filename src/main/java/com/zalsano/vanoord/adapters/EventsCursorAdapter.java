/*
 * Shows event rows from a cursor in a list. Each shown value prefers an "e_" column and falls back
 * to the matching "c_" column when the first is empty, or is -1 for the image. The constructor
 * reads the events time zone and two star colors once, and bindView uses them to build a date
 * subtitle and color the star. A row click opens a details or a preview screen, chosen by the
 * row's isDownload flag. A star click flips the favorite flag of public events in the database and
 * then asks the host context to refresh its fragments.
 */
package com.zalsano.vanoord.adapters;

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
import com.zalsano.vanoord.activities.EventDetailsActivity;
import com.zalsano.vanoord.activities.EventPreviewActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class EventsCursorAdapter extends CursorAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String title;
	private String timeZone;
	
	//Notified after an event's favorite flag changes
	private UpdateFragmentListener updateFragmentListener;
	/**
	 * Holds the event loaded by the latest star click; it is written and read only inside that
	 * click handler.
	 */
	private EventModel model;
	
	/**
	 * Star colors are computed once here, so bindView never needs database access to color a row.
	 */
	private int favoriteActive;
	private int favoriteInactive;
	

	/**
	 * The title is only passed on to the details screen; the context must also implement
	 * UpdateFragmentListener.
	 */
	public EventsCursorAdapter(Context context, Cursor c, String title) {
		super(context, c, true);
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.title = title;
		
		// This check runs before the helper is acquired, so a wrong context fails with
		// IllegalArgumentException and leaves no helper held.
		if (!(context instanceof UpdateFragmentListener)) {
			throw new IllegalArgumentException(
					"Activity must implement UpdateFragmentListener interface");
		}
		this.updateFragmentListener = (EventsCursorAdapter.UpdateFragmentListener) context;
		
		// Each getHelper is paired with releaseHelper in finally, so the helper count stays
		// balanced even if a config or color lookup throws.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			
			timeZone = ConfigUnits.getString(helper, "eventsTimeZone" );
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
		View view = inflater.inflate(R.layout.event_list_row, parent, false);
		
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		view.setOnClickListener(onClickListener);
		
		holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.image = (ImageView) view.findViewById(R.id.image);
		holder.favorite = (StarView) view.findViewById(R.id.favorite);
		// One listener serves every star; bindView stores the holder in the star's tag and the
		// event id in its view id for that listener to read back.
		holder.favorite.setOnClickListener(onFavoriteClickListener);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Indexes are looked up on every bind; getColumnIndex gives -1 for a column the cursor
		// lacks.
		int _idIndex = cursor.getColumnIndex("_id");
		int isDownloadIndex = cursor.getColumnIndex("isDownload");
		int favoriteIndex = cursor.getColumnIndex("favorite");
		
		int eTitleIndex = cursor.getColumnIndex("e_title");
		int eStartIndex = cursor.getColumnIndex("e_start");
		int eEndIndex = cursor.getColumnIndex("e_end");
		int eImageIndex = cursor.getColumnIndex("e_image");
		int eCode = cursor.getColumnIndex("e_code");
		
		int cTitleIndex = cursor.getColumnIndex("c_title");
		int cStartIndex = cursor.getColumnIndex("c_start");
		int cEndIndex = cursor.getColumnIndex("c_end");
		int cImageIndex = cursor.getColumnIndex("c_image");
		int cCode = cursor.getColumnIndex("c_code");
		
		ViewHolder holder = (ViewHolder) view.getTag();
		// Example: e_title "" and c_title "Opening" shows "Opening"; a null e_title falls back the
		// same way.
		holder.title.setText(!TextUtils.isEmpty(cursor.getString(eTitleIndex)) ? cursor.getString(eTitleIndex) : cursor.getString(cTitleIndex));
		String start = !TextUtils.isEmpty(cursor.getString(eStartIndex)) ? cursor.getString(eStartIndex) : cursor.getString(cStartIndex);
		String end = !TextUtils.isEmpty(cursor.getString(eEndIndex)) ? cursor.getString(eEndIndex) : cursor.getString(cEndIndex);
		// For the image, -1 marks "unset" instead of emptiness: e_image -1 with c_image 42 gives
		// 42.
		int img = cursor.getInt(eImageIndex) != -1 ? cursor.getInt(eImageIndex) : cursor.getInt(cImageIndex);
		 
		if (!TextUtils.isEmpty(start)) {
			try {
				Date fromDate = DateUtils.parseSqlDate(start);
				StringBuilder text = new StringBuilder();
				// The day label is lowercased and has every dot removed before use, so the day
				// comparison below works on these cleaned labels.
				String day = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(fromDate)
						.toLowerCase().replaceAll("\\.", "");
				String fromTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE,
						fromDate, true, timeZone, Global.currentLanguage);
				text.append(day).append(", ").append(fromTime);

				if (!TextUtils.isEmpty(end)) {
					Date toDate = DateUtils.parseSqlDate(end);
					String dayTo = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(toDate)
							.toLowerCase().replaceAll("\\.", "");
					String toTime = DateUtils.format(context,
							DateUtils.Type.CONTENT_PAGE, toDate, true, timeZone, Global.currentLanguage);

					text.append(" - ").append(toTime);
					// When start and end fall on different day labels, the times built so far are
					// discarded and only "startDay - endDay" is shown; on the same day the result
					// is "day, startTime - endTime".
					if (!day.equals(dayTo)) {
						text = new StringBuilder().append(day).append(" - ")
								.append(dayTo);
					}
				}
				holder.subTitle.setText(text.toString());
				holder.subTitle.setVisibility(View.VISIBLE);

				} catch (Exception e) {
				e.printStackTrace();
				}
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}
		
		// The tag remembers which image id the view shows, so a recycled row with the same id is
		// neither cleared nor reloaded. On a change the old bitmap is cleared first so no stale
		// picture shows while loading; with -1 the view stays empty but the tag still records -1.
		if (holder.image.getTag() == null
				|| ((Integer) holder.image.getTag()).intValue() != img) {
			holder.image.setImageBitmap(null);
			if (img != -1){
				AsyncImageLoader.displayImage(holder.image, img);
			}
			holder.image.setTag(img);
		}
		
		holder.id = cursor.getInt(_idIndex);
		holder.code = !TextUtils.isEmpty(cursor.getString(eCode)) ? cursor.getString(eCode) : cursor.getString(cCode);
		// Only a value of exactly 1 counts as downloaded; the row click reads this flag and
		// holder.id.
		holder.isDownload = cursor.getInt(isDownloadIndex) == 1;
		
		holder.favorite.setTag(holder);
		// The star's view id is replaced by the event id, which the favorite listener passes to
		// queryForId.
		holder.favorite.setId(cursor.getInt(_idIndex));
		// Any favorite value above 0 counts as active.
		holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);
		
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			// Downloaded events open the details screen with the list title and the id; all others
			// open the preview with the id only.
			if (holder.isDownload) {
				context.startActivity(new Intent(context, EventDetailsActivity.class).putExtra("title", title).putExtra("event_id", holder.id));
			} else {
				context.startActivity(new Intent(context, EventPreviewActivity.class).putExtra("event_id", holder.id));
			}
			
		}
	};
	
	private class ViewHolder {
		int id;
		String code;
		boolean isDownload;
		TextView title;
		TextView subTitle;
		ImageView image;
		StarView favorite;
	}
	
private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//Only public events can be toggled as favorite
			
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// The event is read fresh from the database, so the toggle uses its stored state,
				// not what the row shows.
				model = helper.getEventsDAO().queryForId(v.getId());
				boolean isPublic = model.isPublic();
				if (isPublic) {
					boolean isFavorite = model.isFavorite();
					ViewHolder holder = (ViewHolder) v.getTag();
					// The star is recolored to the new state before the update is written.
					holder.favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
					model.setFavorite(!isFavorite);
					
					helper.getEventsDAO().update(model);
					// Runs only after the save, so refreshed fragments read the new favorite
					// state.
					updateFragmentListener.updateFragments();
				}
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
