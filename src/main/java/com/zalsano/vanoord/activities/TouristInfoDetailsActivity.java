/*
 * Shows the details of one tourist info record, picked by the "id" extra, and lets the user act on
 * it. A background task reads the record and its derived values into fields, then setData builds
 * the screen on the UI thread: title, image, a collapsible HTML description, then programs grouped
 * by day, linked items grouped by category, contact rows, PDFs, video and a sticky favorites/share
 * bar. One shared click listener dispatches on view id, and back press reports to the caller
 * whether the favorite flag changed and whether the map should open. Every database use takes the
 * helper and releases it in a finally block.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.FilesLoadController;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TouristInfoDetailsActivity extends DetailsYouTubeActivity {

	public static final String ARG_CAME_FROM_OTHER_MODULE = "came_from_other_module";
	public static final String GROUP_ID = "group_id";

	private TouristInfoModel model;
	/**
	 * Favorite flag as loaded by initData; onBackPressed compares it with the current one to set
	 * the "favorite_is_changed" result extra.
	 */
	private boolean isFavoriteFromStart;

	private String actionBarTitle;
	private LayoutInflater inflater;
	private ViewGroup itemsContainer;
	private ViewGroup stickyContainer;

	/**
	 * Set only by an address click with valid coordinates, just before onBackPressed, which reads
	 * it and then clears it.
	 */
	private boolean goToMap = false;
	/**
	 * Set when InitDataTask starts its background work and cleared by onBackPressed, so a load
	 * that finishes after the user has left does not build views.
	 */
	private boolean initDataRun = false;
	private boolean cameFromOtherModule = false;

	private InitDataTask initDataTask = null;

	private int id;
	private int groupId;
	private int status;
	/**
	 * These fields are copied from the model in initData on the background thread and read later
	 * by setData and the click listener on the UI thread.
	 */
	private String fullInfo;
	private String webSite;
	private String phone;
	private String address;
	private String email;
	private String title;
	private String youtube;
	private String moreInfoUrl;
	private String tags;

	private boolean isDefaultImage;
	private boolean shareEnabled;
	private int interactiveTextColor;
	private Button favoriteRemove;
	private Button favoriteAdd;
	private DetailsWebView fullDescriptionWebView;
	private ImageView image;
	private ImageView fullDescriptionArrow;
	private TextView titleView;
	/**
	 * Height in pixels at which the description web view gets collapsed; computed in initData as
	 * 6.9 default text sizes.
	 */
	private int maxFullInfoHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-empty "title" extra replaces the configured module title in the action bar and is
		// also passed on as the title of the more-info web page.
		final String title = getIntent().getStringExtra("title");
		cameFromOtherModule = getIntent().getBooleanExtra(ARG_CAME_FROM_OTHER_MODULE, false);

		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			actionBarTitle = TextUtils.isEmpty(title) ? LFUtils.getTitle(15, helper) : title;
			shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
		} finally {
			if (helper != null) releaseHelperInternal();
		}

		setTitle(actionBarTitle);

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
		fullDescriptionArrow.setOnClickListener(onClickListener);
		inflater = LayoutInflater.from(this);

		// Views are looked up before the task starts, because onPostExecute fills itemsContainer
		// and stickyContainer.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
	}

	@Override
	public boolean isActivityContainsPdf() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.tourist_details;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	/**
	 * These id getters tell the base class which views of tourist_details it drives: the main
	 * scroll view and the YouTube frame, start button and preview image.
	 */
	@Override
	protected int getMainScrollId() {
		return R.id.scroll;
	}

	@Override
	protected int getYoutubeFrameContainerId() {
		return R.id.youtube_frame_container;
	}

	@Override
	protected int getYoutubeStartButtonId() {
		return R.id.youtube_start;
	}

	@Override
	protected int getYoutubePreviewImageId() {
		return R.id.youtube_preview;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag makes a pending InitDataTask skip setData when it completes.
		if (initDataTask != null) initDataRun = false;
		// Until initData has loaded the model, back press returns here without setting a result or
		// leaving the screen.
		if (model == null) return;

		Intent intent = getResultIntent();
		if (intent == null) intent = new Intent();

		intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
		intent.putExtra("show_map", goToMap);
		intent.putExtra("id", id);
		setResult(10001, intent);

		// When this screen was opened from another place and an address click asked for the map,
		// control jumps to the module's own screen with show_map and the id instead of finishing.
		if (cameFromOtherModule && goToMap) {
			Bundle extras = new Bundle();
			extras.putBoolean("show_map", true);
			extras.putInt("id", id);
			ActivityUnits.goToModuleByActionType(15, this, actionBarTitle, extras);
		} else {
			// The result set here replaces the one above with a fresh intent holding the same
			// three extras.
			setResult(10001, new Intent().
					putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite()).
					putExtra("show_map", goToMap).putExtra("id", id));
			super.onBackPressed();
		}
		goToMap = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The favorite buttons exist only after the first setData; before that there is nothing to
		// refresh.
		if (favoriteAdd == null || favoriteRemove == null) return;

		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// The record is read again so that a favorite change made in a nested details screen
			// shows when this one resumes.
			this.model = helper.getTouristDAO().queryForId(id);
			if (this.model != null) updateFavoritesButtons();
		} finally {
			if (helper != null) releaseHelperInternal();
		}
	}

	/**
	 * Loads the data off the UI thread and builds the views after it; onCreate and the diff-update
	 * handler start it through safeExecute.
	 */
	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			updateProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			initDataRun = true;
			initData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (initDataRun) {
				setData();
				updateProgressBarVisibility(false);
			}
		}
	}

	private void initData() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			Bundle extras = getIntent().getExtras();
			// getExtras must be non-null with an "id"; groupId falls back to -1 when GROUP_ID is
			// absent, as it is for screens opened from a linked-item row.
			id = extras.getInt("id");
			groupId = extras.getInt(GROUP_ID, -1);
			model = helper.getTouristDAO().queryForId(id);
			isFavoriteFromStart = model.isFavorite();
			// For example, a default text size of 16 px gives 6.9 × 16 = 110.4, truncated to 110
			// px.
			maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));
			interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
			status = model.getStatus();
			phone = model.getPhone();
			webSite = model.getWebSite().replaceAll("https?://", "");
			address = model.getAddress();
			email = model.getEMail();
			fullInfo = model.getFullDescription();
			title = model.getTitle();
			youtube = model.getYoutube();
			moreInfoUrl = model.getPdfUrl();
			// When the record uses the configured default image, the image view is hidden and
			// sharing sends no image.
			isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultTouristicInfoId") == model.getImageId();
			tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 15, false);
		} finally {
			if (helper != null) releaseHelperInternal();
		}
	}

	private void setData() {
		// Both containers are cleared so setData can run again after a diff update without
		// repeating sections.
		itemsContainer.removeAllViews();
		stickyContainer.removeAllViews();

		if (isVisible(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (isDefaultImage) image.setVisibility(View.GONE);
		else AsyncImageLoader.displayImage(image, model.getImageId());

		if (isVisible(fullInfo)) initWebView();

		// Valid coordinates control both the navigate button and whether the address row is drawn
		// as interactive.
		final boolean coordinatesAreValid = ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude());

		if (coordinatesAreValid) {
			addDivider(true, false);
			createNavigate();
		}

		createPrograms();
		createTourists();

		// Status values 1 to 3 map to a label and icon below; any other non-zero value leaves
		// statusText null, so initDetailsButton adds no row for it.
		final boolean status_visible = status != 0;

		if (isVisible(email) || isVisible(phone) || isVisible(webSite) || isVisible(address) || status_visible || isVisible(tags)) {
			addDivider(true, false);
		}

		if (status_visible) {
			SQLiteDataHelper helper = getHelperInternal(this);
			String statusText = null;
			int statusIcon = 0;
			try {
				switch (status) {
					case 1:
						statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Free");
						statusIcon = R.drawable.ic_tourist_status_1;
						break;
					case 2:
						statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Busy");
						statusIcon = R.drawable.ic_tourist_status_2;
						break;
					case 3:
						statusText = LabelsModel.getLabel(helper, "TouristInfoStatus_Full");
						statusIcon = R.drawable.ic_tourist_status_3;
						break;
				}
			} finally {
				if (helper != null) releaseHelperInternal();
			}
			// Each row's last argument is true only if some row below it is shown, so thin
			// dividers fall between rows and never after the last one; for example, with only
			// phone and email set, a divider follows the phone row and none follows the email row.
			initDetailsButton(statusText, -1, false, statusIcon, onClickListener, isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags));
		}
		initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(webSite) || isVisible(email) || isVisible(tags));
		initDetailsButton(address, R.id.address, coordinatesAreValid, R.drawable.ic_address, onClickListener, isVisible(webSite) || isVisible(email) || isVisible(tags));
		initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(email) || isVisible(tags));
		initDetailsButton(email, R.id.email, true, R.drawable.ic_email, onClickListener, isVisible(tags));
		// Tags are always last and get no id or listener, so they are plain text.
		initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

		if (isVisible(moreInfoUrl)) {
			addDivider(true, false);
			createMoreInfo();
		}
		createPdfs();
		if (isVisible(youtube)) {
			addDivider(true, false);
			itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
			instantiateYoutube(youtube);
		}
		// The final wide divider separates the scrolling list from the sticky bar built next.
		addDivider(true, false);
		createShareAndFavorites();
	}

	private void updateFavoritesButtons() {
		// Exactly one of the two favorite buttons is visible at a time, according to the model's
		// current flag.
		favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
		favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
	}

	private void createShareAndFavorites() {
		LinearLayout bottomButtonsContainer = new LinearLayout(this);
		// Every button shares these params with weight 1, so they split the width equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
		favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

		bottomButtonsContainer.addView(favoriteAdd, params);
		bottomButtonsContainer.addView(favoriteRemove, params);

		ImageView divider = new ImageView(this);
		divider.setBackgroundColor(getResources().getColor(R.color.background));

		// The 2 dp separator has weight 0 and is added only with the share button, so with sharing
		// off the favorite button fills the bar.
		if (shareEnabled) {
			bottomButtonsContainer.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
					LinearLayout.LayoutParams.MATCH_PARENT, 0));
			bottomButtonsContainer.addView(ViewUtils.createShareButton(this, onClickListener), params);
		}

		// Must run after both buttons exist, since it hides one of them.
		updateFavoritesButtons();
		stickyContainer.addView(bottomButtonsContainer);
	}

	private void createMoreInfo() {
		// The same key string selects the configured icon, font color and background color for the
		// more-info, navigate and PDF buttons.
		String key = String.valueOf(110);

		Button button = new DrawableAlignedButton(this);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			button.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this,
					helper.getPreparedQueries().getLooknFeelImage(key, 22, LFUtils.getScreenDpi(this))), null, null, null);
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			button.setText(getString(R.string.more_information));
			button.setTextColor(LFUtils.getFontColor(helper, key));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(key, 1)));
			button.setId(R.id.more_info);
			button.setOnClickListener(onClickListener);
		} finally {
			if (helper != null) releaseHelperInternal();
		}
		itemsContainer.addView(button);
	}

	/**
	 * Returns without adding anything for null or empty text, which is how setData hides missing
	 * fields; an id of -1 keeps the layout's own id on the text view.
	 */
	private void initDetailsButton(String text, int id, boolean isInteractive, int iconId, View.OnClickListener listener, boolean isBottom) {
		if (TextUtils.isEmpty(text)) {
			return;
		}

		ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
		((ImageView) mainLayout.findViewById(R.id.icon)).setImageResource(iconId);

		TextView textView = (TextView) mainLayout.findViewById(R.id.text);
		textView.setText(text);

		if (id != -1) {
			textView.setId(id);
		}
		if (listener != null) {
			textView.setOnClickListener(listener);
		}
		if (isInteractive) {
			textView.setTextColor(interactiveTextColor);
			textView.setLinkTextColor(interactiveTextColor);
		} else {
			textView.setTextColor(getResources().getColor(R.color.black));
		}

		itemsContainer.addView(mainLayout);

		// A thin divider is added after the row only when the caller says more rows follow.
		if (isBottom) {
			addDivider(false, false);
		}
	}

	private void addDivider(boolean isWide, boolean isCoordinates) {
		View divider = inflater.inflate(isWide ? R.layout.details_divider_full_with_shadow
				: R.layout.details_divider, itemsContainer, false);

		// тонкий делитель цвета интерактивного текста с боковыми отступами
		if (!isWide && isCoordinates) {
			View child = divider.findViewById(R.id.divider);
			child.setBackgroundColor(interactiveTextColor);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(this, 2));
			int px = (int) getResources().getDimension(R.dimen.base_margin);
			params.setMargins(px, 0, px, 0);

			child.setLayoutParams(params);
		}

		itemsContainer.addView(divider);
	}

	private boolean isVisible(String str) {
		return !TextUtils.isEmpty(str);
	}

	private void initWebView() {
		// The web view and its parent come from the layout and stay hidden unless a description
		// exists.
		fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
		fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
		((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

		// The listener waits for the first layout with real height; if the content is taller than
		// maxFullInfoHeight it clamps the view and shows the down arrow.
		fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (fullDescriptionWebView.getHeight() > 0) {
					if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
						fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
						fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
						fullDescriptionArrow.setVisibility(View.VISIBLE);
					}

					// removeOnGlobalLayoutListener exists from Jelly Bean on; older versions need
					// the deprecated name. Removing the listener makes the clamp run once, so
					// later expansion is not undone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						//noinspection deprecation
						fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		// After a data update, checks that the group still exists and that this record is still in
		// it; if either query returns no rows the screen reports removal and closes, otherwise it
		// reloads.
		new BaseAsyncTask<Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// This flag comes from the base class and is checked in onPostExecute before any
				// result is acted on.
				diffUpdateRun = true;
				SQLiteDataHelper helper = getHelperInternal(TouristInfoDetailsActivity.this);
				Cursor cursor = null;
				Cursor cursor2 = null;
				try {
					Set<Integer> favoritesIds = new HashSet<>();
					favoritesIds.add(groupId);
					cursor = helper.getPreparedQueries().categoriesInTourists(Global.currentLanguage, new String[]{"C._id"}, favoritesIds, false, null, null, false);

					if (cursor.getCount() == 0) {
						return false;
					}

					Set<Integer> favoritesIds2 = new HashSet<>();
					favoritesIds2.add(id);
					cursor2 = helper.getPreparedQueries().touristsByCategory(Global.currentLanguage, groupId, favoritesIds2, false, null);

					if (cursor2.getCount() == 0) {
						return false;
					}
				} finally {
					if (helper != null) OpenHelperManager.releaseHelper();
					if (cursor != null && !cursor.isClosed()) cursor.close();
					if (cursor2 != null && !cursor2.isClosed()) cursor2.close();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (diffUpdateRun) {
					if (result) {
						// A new task is made because an AsyncTask instance can only be executed
						// once.
						initDataTask = null;
						initDataTask = new InitDataTask();
						initDataTask.safeExecute();
					} else {
						setResultRemoved();
						finish();
					}
				}
			}
		}.execute();
	}

	private void createPrograms() {
		final String[] columns = new String[]{"L._id", "localizedProgramsTitle",
				"startTime", "endTime"};
		SQLiteDataHelper helper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			cursor = helper.getPreparedQueries().programsInTourists(Global.currentLanguage, id, columns);
			// With no programs, nothing is added, not even the divider or header.
			if (!cursor.moveToFirst()) return;

			final int count = cursor.getCount();

			addDivider(true, false);

			ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
			((TextView) mainLayout.findViewById(R.id.title)).setText(LFUtils.getTitle(1, helper));
			itemsContainer.addView(mainLayout);

			Date firstDate = new Date();
			Date currentDate;
			for (int i = 0; i < count; i++) {
				// Starting from the previous row's date means that a failed parse keeps that date,
				// adds neither header nor divider, and still adds the row.
				currentDate = firstDate;
				try {
					final String defaultDate = cursor.getString(cursor.getColumnIndex("startTime"));
					// Only the first ten characters of startTime are parsed, so the time part does
					// not split one day into several groups.
					currentDate = DateUtils.parseSqlDateForTourist(defaultDate.substring(0, 10));
					if (i == 0) {
						firstDate = currentDate;
					}
					// Despite its name, this flag is true when the row's day differs from the
					// previous row's. For days A, A, B the output is header A, row, thin divider,
					// row, header B, row.
					final boolean sameDate = currentDate.getTime() != firstDate.getTime();
					if (!sameDate && i != 0) addDivider(false, false);
					if (sameDate || i == 0) {
						mainLayout = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer, false);
						TextView date = (TextView) mainLayout.findViewById(R.id.title);
						date.setTextColor(interactiveTextColor);
						date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
						String dateString = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale(Global.currentLanguage)).format(currentDate);
						// The formatted string has its first letter raised and the rest lowered,
						// giving a uniform case whatever the locale's day and month names use.
						date.setText(String.format("%s%s", dateString.substring(0, 1).toUpperCase(), dateString.substring(1).toLowerCase()));
						date.setTypeface(null, Typeface.BOLD);
						itemsContainer.addView(mainLayout);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The query selects "L._id" but the column is read back as "_id".
				itemsContainer.addView(createProgramRow(cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("localizedProgramsTitle")), cursor.getString(cursor.getColumnIndex("startTime")),
						cursor.getString(cursor.getColumnIndex("endTime"))));
				cursor.moveToNext();
				// The loop keeps the previous row's date in firstDate for the comparison on the
				// next pass.
				firstDate = currentDate;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (helper != null) releaseHelperInternal();
		}
	}

	private View createProgramRow(int id, String title, String startTime, String endTime) {
		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_schedules_list_row, itemsContainer, false);
		// The shared R.id.program id routes the click, and the tag carries the program id the
		// listener passes on.
		row.setId(R.id.program);
		row.setTag(id);
		row.setOnClickListener(onClickListener);

		((TextView) row.findViewById(R.id.title)).setText(title);
		try {
			Date startDate = DateUtils.parseSqlDate(startTime);
			Date endDate = DateUtils.parseSqlDate(endTime);
			((TextView) row.findViewById(R.id.date)).setText(String.format("%s - %s",
					DateUtils.format(this, DateUtils.Type.SCHEDULE, startDate, false, null, Global.currentLanguage),
					DateUtils.format(this, DateUtils.Type.SCHEDULE, endDate, false, null, Global.currentLanguage)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String speakersListForSchedule;

		// A helper is taken for every program row to fetch its speaker list; the speakers view
		// stays in its layout state when the list is empty.
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			speakersListForSchedule = helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
		} finally {
			if (helper != null) releaseHelperInternal();
		}

		if (isVisible(speakersListForSchedule)) {
			TextView speakers = (TextView) row.findViewById(R.id.speakers);
			speakers.setText(speakersListForSchedule);
			speakers.setVisibility(View.VISIBLE);
		}
		return row;
	}

	private void createTourists() {
		final String[] columns = new String[]{"T._id", "localizedTitle",
				"T.image", "localizedCategoryTitle", "status"};
		SQLiteDataHelper helper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			cursor = helper.getPreparedQueries().touristsInTourist(Global.currentLanguage, id, columns);
			if (cursor.moveToFirst()) {
				final int count = cursor.getCount();

				String category = null;
				String currentCategory;
				for (int i = 0; i < count; i++) {
					// Rows are expected to come sorted by category, since a header is added
					// whenever the title changes from the previous row.
					currentCategory = cursor.getString(cursor.getColumnIndex("localizedCategoryTitle"));
					if (i == 0) {
						category = currentCategory;
					}
					// True when the category differs from the previous row's. The first row and
					// each change get a wide divider plus a header; rows within one category are
					// separated by thin dividers.
					final boolean sameCategory = !currentCategory.equals(category);

					if (!sameCategory && i != 0) addDivider(false, false);
					if (sameCategory || i == 0) {
						ViewGroup mainLayout;
						addDivider(true, false);
						mainLayout = (ViewGroup) inflater.inflate(R.layout.details_header, itemsContainer,
								false);
						((TextView) mainLayout.findViewById(R.id.title)).setText(currentCategory);
						itemsContainer.addView(mainLayout);
					}

					itemsContainer.addView(createTouristRow(cursor.getInt(cursor.getColumnIndex("_id")),
							cursor.getInt(cursor.getColumnIndex("image")), cursor.getString(cursor.getColumnIndex("localizedTitle")),
							cursor.getInt(cursor.getColumnIndex("status"))));
					cursor.moveToNext();
					category = currentCategory;
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (helper != null) releaseHelperInternal();
		}
	}

	private View createTouristRow(int id, int imageId, String title, int status) {
		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_tourist_list_row, itemsContainer, false);
		// The row id routes clicks to the R.id.tourists case, which opens a nested details screen
		// for the tagged id.
		row.setId(R.id.tourists);
		row.setTag(id);
		row.setOnClickListener(onClickListener);

		((TextView) row.findViewById(R.id.title)).setText(title);

		AsyncImageLoader.displayImage((ImageView) row.findViewById(R.id.image), imageId);

		ImageView statusView = (ImageView) row.findViewById(R.id.status);
		// Status 0 hides the indicator; other values become the background's drawable level.
		if (status != 0) {
			statusView.getBackground().setLevel(status); // Drawable level-list выбирается по статусу
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}
		return row;
	}

	/**
	 * The button opens a route to the record's coordinates; setData adds it only when they are
	 * valid.
	 */
	private void createNavigate() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			String key = String.valueOf(110);
			Button button = new DrawableAlignedButton(this);
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map, 0, 0, 0);
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			button.setText(getString(R.string.tourist_navigate));
			button.setTextColor(LFUtils.getFontColor(helper, key));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(key, 1)));
			button.setId(R.id.google_map);
			button.setOnClickListener(onClickListener);
			itemsContainer.addView(button);
		} finally {
			if (helper != null) releaseHelperInternal();
		}
	}

	private void createPdfs() {
		final String[] columns = new String[]{"_id", "title", "pdfLink"};
		SQLiteDataHelper helper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			cursor = helper.getPreparedQueries().getPdfs(id, 15, columns);
			if (cursor.moveToFirst()) {
				final int pdfsCount = cursor.getCount();
				// One wide divider goes before the first PDF and one between each pair, none after
				// the last.
				addDivider(true, false);
				for (int i = 0; i < pdfsCount; i++) {
					createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("pdfLink")));
					if (i != pdfsCount - 1) addDivider(true, false);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (helper != null) releaseHelperInternal();
		}
	}

	private void createPdfButton(int fileId, String title, String url) {
		ViewGroup button = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);
		SQLiteDataHelper helper;
		String key = String.valueOf(110);
		helper = getHelperInternal(this);
		try {
			Drawable drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries()
					.getLooknFeelImage(key, 22, LFUtils.getScreenDpi(this)));
			LFUtils.setBgDrawable(button.findViewById(R.id.icon), drawable);

			TextView textView = (TextView) button.findViewById(R.id.text);
			textView.setText(title);
			textView.setTextColor(LFUtils.getFontColor(helper, key));

			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(key, 1)));
		} finally {
			if (helper != null) releaseHelperInternal();
		}

		button.setId(R.id.pdf);
		// Id, title and link are kept as keyed tags so the shared listener can call tryToShowPdf
		// from the view alone.
		button.setTag(R.id.id, fileId);
		button.setTag(R.id.title, title);
		button.setTag(R.id.link, url);

		final View fixedIndicator = button.findViewById(R.id.fixed_state_indicator);
		final View loadingState = button.findViewById(R.id.loading_state_indicator);

		// A download in progress shows the loading indicator; otherwise the fixed indicator's
		// level is 1 when the file is already stored and 0 when it is not.
		if (FilesLoadController.getInstance().isTaskInProgress(fileId)) {
			fixedIndicator.setVisibility(View.GONE);
			loadingState.setVisibility(View.VISIBLE);
		} else {
			loadingState.setVisibility(View.GONE);
			fixedIndicator.setVisibility(View.VISIBLE);
			fixedIndicator.getBackground().setLevel(FilesUtils.isPdfFileExists(this, fileId) ? 1 : 0);
		}

		button.setOnClickListener(onClickListener);
		itemsContainer.addView(button);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.favorite_add: {
					// The button is disabled while the model is written to the database and
					// enabled again after, which prevents repeated taps during the update.
					view.setEnabled(false);
					model.setFavorite(true);
					SQLiteDataHelper helper = getHelperInternal(TouristInfoDetailsActivity.this);
					try {
						helper.getTouristDAO().update(model);
						updateFavoritesButtons();
					} finally {
						if (helper != null) releaseHelperInternal();
					}
					view.setEnabled(true);
					break;
				}
				case R.id.favorite_remove: {
					view.setEnabled(false);
					model.setFavorite(false);
					SQLiteDataHelper helper = getHelperInternal(TouristInfoDetailsActivity.this);
					try {
						helper.getTouristDAO().update(model);
						updateFavoritesButtons();
					} finally {
						if (helper != null) releaseHelperInternal();
					}
					view.setEnabled(true);
					break;
				}
				case R.id.tourists:
					// Opens another instance for the linked item; without a GROUP_ID extra its
					// groupId is -1, and its favorite result comes back with request code 10001.
					startActivityForResult(new Intent(TouristInfoDetailsActivity.this,
							TouristInfoDetailsActivity.class).putExtra("id", (Integer) view.getTag()).
							putExtra(ARG_CAME_FROM_OTHER_MODULE, true), 10001);
					break;
				case R.id.program:
					startActivity(new Intent(TouristInfoDetailsActivity.this, ProgramDetailsActivity.class).
							putExtra("id", (Integer) view.getTag()));
					break;
				case R.id.share: {
					// The title fills two slots of the share object, and no image is sent when the
					// record uses the default image.
					ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title, isDefaultImage ? null : model.getImage());
					objectToShare.setBriefInfo(model.getBriefDescription());
					objectToShare.setEmail(email);
					objectToShare.setPhone(phone);
					objectToShare.setPdfUrl(moreInfoUrl);
					objectToShare.setAddress(address);
					startActivityForResult(new Intent(TouristInfoDetailsActivity.this, ShareActivity.class).
							putExtra("message_object", objectToShare).
							putExtra("quickshare", true), 0);
					break;
				}
				case R.id.telephone:
					ActivityUnits.makeCall(TouristInfoDetailsActivity.this, phone);
					break;
				case R.id.address:
					// The address row is shown as interactive only with valid coordinates, and a
					// click does something only in that case; it flags the map and leaves through
					// onBackPressed.
					if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
						goToMap = true;
						onBackPressed();
					}
					break;
				case R.id.email:
					ActivityUnits.writeEmail(TouristInfoDetailsActivity.this, email);
					break;
				case R.id.more_info:
					startActivityForResult(new Intent(TouristInfoDetailsActivity.this, WebViewActivity.class).
							putExtra("url", moreInfoUrl).putExtra("title", actionBarTitle), 0);
					break;
				case R.id.google_map:
					ActivityUnits.goToMapRoute(TouristInfoDetailsActivity.this, (float) model.getLatitude(), (float) model.getLongitude());
					break;
				case R.id.pdf:
					tryToShowPdf((Integer) view.getTag(R.id.id), (String) view.getTag(R.id.title), (String) view.getTag(R.id.link));
					break;
				case R.id.website:
					ActivityUnits.goToWebSite(TouristInfoDetailsActivity.this, webSite);
					break;
				case R.id.full_description_arrow: {
					// getHeight still returns the old height here, since the new params take
					// effect at the next layout. A view taller than the limit collapses to it and
					// shows the down arrow; a collapsed one, exactly at the limit, expands to
					// wrap_content and shows the up arrow.
					fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							fullDescriptionWebView.getHeight() > maxFullInfoHeight
									? maxFullInfoHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
					fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
							fullDescriptionWebView.getHeight() > maxFullInfoHeight
									? R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));
					break;
				}
			}
		}
	};
}
