/*
 * Shows the details screen for one event, reading its content page and event record from the local
 * database and building detail rows, module buttons, social icons, registration, delete and share
 * controls. onCreate takes the event id from the intent and loads the content page at once through
 * getModel; if there is none, it shows a snack bar and goes back two seconds later. Otherwise
 * InitDataTask runs initData off the UI thread to fill the string fields, and setData then
 * rebuilds every view from those fields on the UI thread. A broadcast receiver and onResume keep
 * the messages badge current, and a diff update either reloads the screen or finishes it as
 * removed.
 */
package com.zalsano.vanoord.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.tasks.DeleteEventTask;
import com.zalsano.vanoord.tasks.GetUsersInEventTask;
import com.zalsano.vanoord.tasks.RegisterEventNotifications;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.BadgeView;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;

public class EventDetailsActivity extends BaseActivity
{
	private ViewGroup itemsContainer;
	private TextView titleView;
	private ImageView image;
	private LayoutInflater inflater;
	/**
	 * True when the page's image id equals the configured default content page image id; the
	 * header image is then hidden and sharing sends no image.
	 */
	private boolean isDefaultImage;
	/**
	 * Read once in onCreate from the "sharingEnabled" config value; decides whether setData adds
	 * the sticky share bar.
	 */
	private boolean shareEnabled;
	/**
	 * Taken from the "event_id" intent extra; 0 means no id was given, and getModel then reports
	 * that there is nothing to show.
	 */
	private int eventId;
	/**
	 * A value of -1 means no self user exists, and setData then leaves out the registration
	 * button.
	 */
	private int currentUserId;

	/**
	 * Event code from the event record, used to unregister notifications on delete and to fetch
	 * the users registered in the event.
	 */
	private String eventCode;
	private String title;
	private String address;
	private String phone;
	private String webSite;
	private String contactPerson;
	private String email;
	private String facebook;
	private String linkedIn;
	private String twitter;
	/**
	 * HTML body of the content page, loaded into the web view and also passed as the text of the
	 * share payload and the calendar entry.
	 */
	private String fullInfo;
	private String tags;
	/**
	 * First content page whose eventId column matches eventId; getModel loads it and initData
	 * reads from it.
	 */
	private ContentPageModel model;
	private String registrationUrl;
	private EventModel eventModel;

	private String price;
	private String date;
	private String locations;
	private String moreInfoUrl;

	/**
	 * Look-and-feel color for tappable detail rows, loaded in initData before setData uses it.
	 */
	private int interactiveTextColor;
	/**
	 * Half the base margin in pixels; used as padding for social icons and, doubled, for module
	 * buttons.
	 */
	private int baseMarginHalf;

	private DetailsWebView fullDescriptionWebView;
	/**
	 * Holds the share bar outside the scrolling items; setData clears it together with
	 * itemsContainer.
	 */
	private ViewGroup stickyContainer;

	/**
	 * Created only when a notification module button is built; while it is null,
	 * updateNotificationBadge does nothing.
	 */
	private BadgeView notificationsBadge;
	private BroadcastReceiver notificationsBroadcast;
	private InitDataTask initDataTask = null;
	/**
	 * Set true when the background load starts and cleared by onBackPressed, so a load that
	 * finishes after the user has left does not build views.
	 */
	private boolean initDataRun = false;
	/**
	 * White means no override: module buttons keep their white selector background unless the page
	 * supplies another parseable color.
	 */
	private int buttonsColor = Color.WHITE;//default color

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The helper is acquired for the config and user reads below and released in finally,
		// before getModel acquires its own.
		SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
		try
		{
			shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");

			// A missing or empty "title" extra falls back to the look-and-feel title with id 27.
			String title = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(title))
			{
				title = LFUtils.getTitle(27, helper);
			}

			setTitle(title);
			currentUserId = NetworkingUtils.ensureSelfUserExist(helper);

			itemsContainer = (ViewGroup) findViewById(R.id.items_container);
			stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
			titleView = (TextView) findViewById(R.id.title);
			image = (ImageView) findViewById(R.id.image);
			inflater = LayoutInflater.from(EventDetailsActivity.this);

			eventId = getIntent().getIntExtra("event_id", 0);
		}
		finally
		{
			if (helper != null)
			{
				releaseHelperInternal();
			}
		}
		// getModel runs after the helper is released; it fails when eventId is 0 or when no
		// content page exists for the event.
		if (!getModel())
		{
			CancelableSnackBar.show(getView(), this, R.string.nothing_to_show, -1).show();
			// The two-second delay leaves the snack bar on screen long enough to be read before
			// the activity goes back.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onBackPressed();
				}
			}, 2_000);
			// Returning here skips the load and the receiver registration, so
			// notificationsBroadcast stays null and onDestroy skips unregistering.
			return;
		}

		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
		// Every broadcast on the app-specific "notifications_broadcast" action recounts the badge
		// for this event.
		notificationsBroadcast = new BroadcastReceiver()
		                         {
			                         @Override
			                         public void onReceive(Context context, Intent intent)
			                         {
				                         updateNotificationBadge();
			                         }
		                         };
		registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(EventDetailsActivity.this, "notifications_broadcast")));
	}

	@Override
	public void onBackPressed()
	{
		// Clearing the flag makes InitDataTask.onPostExecute skip setData if the background load
		// is still running while the screen closes.
		if (initDataTask != null) {
			initDataRun = false;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver is null when onCreate returned early, and unregistering a receiver that was
		// never registered would throw.
		if (notificationsBroadcast != null)
		{
			unregisterReceiver(notificationsBroadcast);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The unread count may have changed while another screen was in front, so the badge is
		// recomputed on every resume.
		updateNotificationBadge();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results flagged as updated by the base class trigger the availability check and
		// reload in onPerformDiffUpdatedResult.
		if (isResultUpdated(data))
		{
			onPerformDiffUpdatedResult();
		}
	}

	/**
	 * Runs on the background thread of InitDataTask and fills all fields that setData reads, so it
	 * must finish before setData runs.
	 */
	private void initData()
	{
		// Reloads the content page so that a run started after a diff update sees fresh data
		// instead of the copy loaded in onCreate.
		getModel();
		SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
		try
		{
			// Takes the first event row whose _id equals eventId; its code and registration URL
			// come from this record, not from the content page.
			eventModel = helper.getEventsDAO().queryForEq("_id", eventId).get(0);
			eventCode = eventModel.getCode();
			interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
		}
		finally
		{
			if (helper != null)
			{
				releaseHelperInternal();
			}
		}
		baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);

		// The phone is trimmed and then reduced by ViewUtils.clearNumber, and the same value is
		// used for the row, the call and the share payload.
		phone = model.getPhone().trim();
		phone = ViewUtils.clearNumber(phone);

		webSite = model.getWebSite();
		webSite = webSite.replaceAll("https?://", "");
		contactPerson = model.getContactPerson();
		registrationUrl = eventModel.getRegistrationUrl();
		email = model.getEmail();
		twitter = model.getTwitter();
		facebook = model.getFacebook();
		linkedIn = model.getLinkedIn();
		fullInfo = model.getContent();
		address = model.getAddress();
		// Tags are fetched for the current language and this page's id with list type 1003 and a
		// false flag.
		tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 1003, false);
		// Color.parseColor throws on a null or unknown color string; the catch leaves buttonsColor
		// as it was, white by default.
		try
		{
			buttonsColor = Color.parseColor(model.getButtonsColor());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		price = model.getPrice();
		// The date text is formatted in the time zone from the "eventsTimeZone" config value, the
		// same zone used when adding a calendar entry.
		date = model.getDate(EventDetailsActivity.this, ConfigUnits.getString(helper, "eventsTimeZone"));

		title = model.getTitle();
		// getFloor returns the location's title, or null when the row should not be shown.
		locations = getFloor();
		moreInfoUrl = model.getPdfUrl();

		// Compares the configured "imagesDefaultContentPageId" with the page's image id to decide
		// whether the header image is shown.
		isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId();
	}

	/**
	 * Runs on the UI thread after initData and rebuilds everything; clearing both containers first
	 * keeps a second run after a diff update from duplicating views.
	 */
	private void setData()
	{
		itemsContainer.removeAllViews();
		stickyContainer.removeAllViews();
		if (isVisible(title))
		{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}

		if (isDefaultImage)
		{
			image.setVisibility(View.GONE);
		}
		else
		{
			AsyncImageLoader.displayImage(image, model.getImageId());
		}

		if (isVisible(fullInfo))
		{
			initWebView();
		}

		createModuleButtons();

		// One shadowed divider goes above the detail block, and only when at least one of its rows
		// will be shown.
		if (isVisible(contactPerson) || isVisible(date) || isVisible(price) || isVisible(locations) ||
		    isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags))
		{
			addDivider(true);
		}

		// Each row's last argument is true when any later row in the block is visible, so thin
		// dividers fall between rows and never after the last one; with only phone and tags set,
		// phone gets a divider and tags gets none.
		initDetailsButton(contactPerson, -1, false, R.drawable.ic_person, null, isVisible(date) || isVisible(price) || isVisible(locations) ||
		                                                                        isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

		// The date is shown as tappable, and opens a calendar entry, only when both a start and an
		// end time exist.
		initDetailsButton(date, R.id.date, model.getStartTime() != null && model.getEndTime() != null, R.drawable.ic_date,
			model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null,
			isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));
		initDetailsButton(price, -1, false, R.drawable.ic_price, null, isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

		// A fictive location is shown as plain text with no listener; otherwise a tap opens the
		// floor map for the location.
		boolean isFictiveLocation = model.getLocation() != null && model.getLocation().isFictive();
		initDetailsButton(locations, R.id.locations, !isFictiveLocation, R.drawable.ic_map,
			!isFictiveLocation ? onClickListener : null, isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

		initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(webSite) || isVisible(tags));
		// Address text is colored as interactive only with valid coordinates, but the listener is
		// always attached, so the click handler checks the coordinates again.
		initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.ic_address, onClickListener, isVisible(webSite) || isVisible(tags));

		initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(tags));
		initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

		if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook))
		{
			addDivider(true);
			createSocials();
		}

		// Registration needs both a URL and an existing self user.
		if (isVisible(registrationUrl) && currentUserId != -1)
		{
			addDivider(true);
			createRegistrationButton();
		}
		// The delete button is added for every event, after any socials and registration.
		addDivider(true);
		createDeleteEvent();
		// The share bar goes into the sticky container, while its divider still goes at the end of
		// the scrolling items.
		if (shareEnabled)
		{
			addDivider(true);
			createShareView();
		}
	}

	/**
	 * Puts the contact icons in one padded white row in a fixed order (email, LinkedIn, Twitter,
	 * Facebook), adding only those with a value.
	 */
	private void createSocials()
	{
		LinearLayout container = new LinearLayout(this);
		container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		container.setBackgroundColor(getResources().getColor(R.color.white));

		if (isVisible(email))
		{
			container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
		}
		if (isVisible(linkedIn))
		{
			container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
		}
		if (isVisible(twitter))
		{
			container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
		}
		if (isVisible(facebook))
		{
			container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
		}
		itemsContainer.addView(container);
	}

	/**
	 * The view id given here is what the shared onClickListener switches on to choose the action.
	 */
	private ImageView createSocial(int viewId, int imageResId) {
		ImageView social = new ImageView(EventDetailsActivity.this);
		social.setId(viewId);
		social.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		social.setImageResource(imageResId);
		social.setOnClickListener(onClickListener);
		return social;
	}

	/**
	 * Despite the name, returns the location's title, and only when a location exists, has a floor
	 * and is visible; null hides the locations row.
	 */
	private String getFloor()
	{
		return model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible()
			? model.getLocation().getTitle()
			: null;
	}

	/**
	 * Builds a full-width share button in a bar whose background comes from the look-and-feel
	 * color query with id 106.
	 */
	private void createShareView() {
		LinearLayout linearLayout = new LinearLayout(EventDetailsActivity.this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		linearLayout.addView(ViewUtils.createShareButton(EventDetailsActivity.this, onClickListener), params);
		SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
		try
		{
			linearLayout.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
		}
		finally
		{
			if (helper != null)
			{
				releaseHelperInternal();
			}
		}
		stickyContainer.addView(linearLayout);
	}

	/**
	 * The registration id routes the tap to WebViewActivity with the registration URL, title and
	 * event id.
	 */
	private void createRegistrationButton() {
		Button registrationBtn = new DrawableAlignedButton(this);
		registrationBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_registration, 0, 0, 0);
		registrationBtn.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
		registrationBtn.setText(getString(R.string.event_registration));
		registrationBtn.setTextColor(getResources().getColor(R.color.black));
		registrationBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(registrationBtn, getResources().getDrawable(R.drawable.networking_button));
		registrationBtn.setId(R.id.registration);
		registrationBtn.setOnClickListener(onClickListener);
		itemsContainer.addView(registrationBtn);
	}

	/**
	 * The delete_event id routes the tap to deleteEvent, which asks for confirmation before
	 * anything is removed.
	 */
	private void createDeleteEvent() {
		Button deleteEventBtn = new DrawableAlignedButton(this);
		deleteEventBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_event, 0, 0, 0);
		deleteEventBtn.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
		deleteEventBtn.setText(getString(R.string.event_remove));
		deleteEventBtn.setTextColor(getResources().getColor(R.color.black));
		deleteEventBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(deleteEventBtn, getResources().getDrawable(R.drawable.networking_button));
		deleteEventBtn.setId(R.id.delete_event);
		deleteEventBtn.setOnClickListener(onClickListener);
		itemsContainer.addView(deleteEventBtn);
	}

	/**
	 * Adds a divider and a one-line button for a content-list entry; its tags carry type, title
	 * and content to onContentListClickListener.
	 */
	private void createModuleButton(Drawable imageResId, String title, ContentListModel.ContentType contentType, String content)
	{
		addDivider(true);
		Button programBtn = new Button(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On Lollipop and later, clearing the state list animator removes the default press
			// elevation animation of a Button.
			programBtn.setStateListAnimator(null);
		}
		programBtn.setCompoundDrawablesWithIntrinsicBounds(imageResId, null, getResources().getDrawable(R.drawable.ic_arrow_right), null);
		programBtn.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(EventDetailsActivity.this, 8));
		// Without a transformation method the title keeps its own casing instead of the button
		// style's transform.
		programBtn.setTransformationMethod(null);
		programBtn.setTypeface(Typeface.DEFAULT_BOLD);
		programBtn.setText(title);
		programBtn.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
		programBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(programBtn, getResources().getDrawable(R.drawable.white_selector));
		programBtn.setTag(R.id.type, contentType);
		programBtn.setTag(R.id.title, title);
		programBtn.setTag(R.id.content, content);
		programBtn.setOnClickListener(onContentListClickListener);
		programBtn.setLines(1);
		programBtn.setEllipsize(TextUtils.TruncateAt.END);
		programBtn.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
		programBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); // left aligned text

		// A page color other than white replaces the white selector background set just above.
		if (buttonsColor != Color.WHITE)
		{
			programBtn.setBackgroundColor(buttonsColor);
		}

		itemsContainer.addView(programBtn);
	}

	/**
	 * Same button as createModuleButton, but wrapped in a FrameLayout so that a BadgeView with the
	 * unread count can overlay it.
	 */
	private void createMessagesButton(Drawable imageResId, String title, ContentListModel.ContentType contentType, String content)
	{
		addDivider(true);
		final FrameLayout messagesContainer = new FrameLayout(this);
		final Button messagesBtn = new Button(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			messagesBtn.setStateListAnimator(null);
		}

		messagesBtn.setCompoundDrawablesWithIntrinsicBounds(imageResId, null, getResources().getDrawable(R.drawable.ic_arrow_right), null);
		messagesBtn.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(EventDetailsActivity.this, 8));
		messagesBtn.setTransformationMethod(null);
		messagesBtn.setTypeface(Typeface.DEFAULT_BOLD);
		messagesBtn.setText(title);
		messagesBtn.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
		messagesBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
		LFUtils.setBgDrawable(messagesBtn, getResources().getDrawable(R.drawable.white_selector));
		messagesBtn.setTag(R.id.type, contentType);
		messagesBtn.setTag(R.id.title, title);
		messagesBtn.setTag(R.id.content, content);
		messagesBtn.setOnClickListener(onContentListClickListener);
		messagesBtn.setLines(1);
		messagesBtn.setEllipsize(TextUtils.TruncateAt.END);
		messagesBtn.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
		messagesBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); // left aligned text

		if (buttonsColor != Color.WHITE)
		{
			messagesBtn.setBackgroundColor(buttonsColor);
		}

		messagesContainer.addView(messagesBtn);
		itemsContainer.addView(messagesContainer);

		// Assigning the badge here makes updateNotificationBadge active from now on for this
		// screen.
		notificationsBadge = new BadgeView(EventDetailsActivity.this, messagesContainer);
		notificationsBadge.setTextAppearance(EventDetailsActivity.this, android.R.style.TextAppearance_Small);
		notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
		notificationsBadge.setBackgroundResource(R.drawable.badge);
		notificationsBadge.setBadgePosition(2);

		// The badge margin depends on the measured right arrow, so it is set on the first layout
		// pass; with a 20 px badge, 16 px base margin and 24 px arrow the right margin becomes 60
		// px, placing the badge left of the arrow.
		messagesBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int badgeHeight = (int) getResources().getDimension(R.dimen.badge_event);
				// Index 2 of getCompoundDrawables is the right drawable, the arrow set above.
				int totalPadding = badgeHeight + ((int) getResources().getDimension(R.dimen.base_margin)) + messagesBtn.getCompoundDrawables()[2].getIntrinsicWidth();
				notificationsBadge.setBadgeMargin(totalPadding, badgeHeight);
				updateNotificationBadge();

				// deprecated behavior in API 16+
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					// The listener removes itself so the margin is set and the badge counted only
					// once per button.
					messagesBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					messagesBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	/**
	 * An empty or null content adds nothing, not even its divider; an id of -1 keeps the layout's
	 * own id on the text view.
	 */
	private void initDetailsButton(String content, int contentViewId, boolean isInteractive, int iconResId, View.OnClickListener contentViewCL, boolean needDivider)
	{
		if (!TextUtils.isEmpty(content))
		{
			ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
			((ImageView) item.findViewById(R.id.icon)).setImageResource(iconResId);
			TextView contentView = (TextView) item.findViewById(R.id.text);
			contentView.setText(content);
			if (contentViewId != -1)
			{
				contentView.setId(contentViewId);
			}
			if (contentViewCL != null)
			{
				contentView.setOnClickListener(contentViewCL);
			}
			// Interactive rows use the look-and-feel color for both text and links; the rest are
			// black.
			if (isInteractive)
			{
				contentView.setTextColor(interactiveTextColor);
				contentView.setLinkTextColor(interactiveTextColor);
			}
			else
			{
				contentView.setTextColor(getResources().getColor(R.color.black));
			}
			itemsContainer.addView(item);

			if (needDivider)
			{
				addDivider(false);
			}
		}
	}

	private void addDivider(boolean marginAndShadow)
	{
		// Shadowed full dividers separate sections, while plain dividers separate rows inside the
		// detail block.
		itemsContainer.addView(inflater.inflate(marginAndShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
	}

	private boolean isVisible(String content)
	{
		return !TextUtils.isEmpty(content);
	}

	/**
	 * The web view is part of the layout and hidden by default; its parent is made visible only
	 * when there is HTML to show.
	 */
	private void initWebView()
	{
		fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
		fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
		((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
		fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
	}

	/**
	 * Walks the content list of this event and adds one button per entry, skipping module entries
	 * whose module has no data for the event.
	 */
	private void createModuleButtons()
	{
		SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);

		Cursor contentCursor = null;
		try
		{
			int userId = NetworkingUtils.ensureSelfUserExist(helper);
			contentCursor = helper.getPreparedQueries().getContentList(58, true, eventId, Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);
			// An empty list returns at once; the finally block still closes the cursor and
			// releases the helper.
			if (!contentCursor.moveToFirst())
			{
				return;
			}

			boolean programDayVisible = false;
			// Program days are first queried with the last flag false and, when that finds
			// nothing, queried again with it true; either hit makes the program module visible.
			Cursor programsDaysCursor = helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, false, "_id");
			if (programsDaysCursor.moveToFirst())
			{
				programDayVisible = true;
			}
			else
			{
				programsDaysCursor.close();
				programsDaysCursor = helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, true, "_id");
				if (programsDaysCursor.moveToFirst())
				{
					programDayVisible = true;
				}
			}
			programsDaysCursor.close();

			Cursor speakersCursor = helper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, true, false, null, null, "_id");
			// Each availability flag reduces a query to a yes or no, and each cursor is closed as
			// soon as its flag is read.
			boolean speakersVisible = speakersCursor.getCount() != 0;
			speakersCursor.close();
			Cursor participantsCursor = helper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, true, false, null, null, "_id");
			boolean participantsVisible = participantsCursor.getCount() != 0;
			participantsCursor.close();
			Cursor exhibitorsCursor = helper.getPreparedQueries().getExhibitors(Global.currentLanguage, eventId, true, false, null, null, false, "_id");
			boolean exhibitorsVisible = exhibitorsCursor.getCount() != 0;
			exhibitorsCursor.close();
			Cursor pollsCursor = helper.getPreparedQueries().getPolls(Global.currentLanguage, -1, -1, -1, false, false, true, false, eventId, true, "_id");
			boolean pollsVisible = pollsCursor.moveToFirst();
			pollsCursor.close();
			Cursor myContentCursor = helper.getPreparedQueries().getMyContent(Global.currentLanguage, false, -1, eventId, null);
			boolean myContentVisible = myContentCursor.moveToFirst();
			myContentCursor.close();

			int iconSize = getResources().getDimensionPixelSize(R.dimen.content_page_menu_icon_size);

			int titleColumnIndex = contentCursor.getColumnIndex("localized_title");
			int imageColumnIndex = contentCursor.getColumnIndex("image");
			int typeColumnIndex = contentCursor.getColumnIndex("content_type");
			int contentColumnIndex = contentCursor.getColumnIndex("content");
			// Every path through the loop either advances the cursor or leaves the method, so it
			// ends after the last row.
			while (true)
			{
				ContentListModel.ContentType contentType = ContentListModel.ContentType.valueOf(contentCursor.getString(typeColumnIndex));
				String content = contentCursor.getString(contentColumnIndex);
				String title = contentCursor.getString(titleColumnIndex);
				int imageId = contentCursor.getInt(imageColumnIndex);

				// The icon is decoded from the image file for imageId and scaled to a square of
				// the menu icon size.
				Bitmap bitmap = BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath());
				// A missing or unreadable image file leaves the entry without an icon.
				Bitmap scaledBitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
				BitmapDrawable imageResId = scaledBitmap == null ? null : new BitmapDrawable(getResources(), scaledBitmap);

				if (contentType == ContentListModel.ContentType.MODULE)
				{
					// A module entry stores its numeric type id as its content; ids 1, 4, 14, 2,
					// 39 and 71 are tied to the availability flags above.
					int typeId = Integer.valueOf(content);
					// skip modules that have nothing to show for this event
					if (typeId == 1 && !programDayVisible ||
					    typeId == 4 && !speakersVisible ||
					    typeId == 14 && !participantsVisible ||
					    typeId == 2 && !exhibitorsVisible ||
					    typeId == 39 && !pollsVisible ||
					    typeId == 71 && !myContentVisible)
					{
						if (!contentCursor.moveToNext())
						{
							return;
						}
						continue;
					}
					else if (LFUtils.isNotificationModule(typeId))
					{
						// Notification modules get the badged messages button instead of a plain
						// module button.
						createMessagesButton(imageResId, title, contentType, content);
						if (!contentCursor.moveToNext())
							{ return; }
						continue;
					}
				}
				// A web container whose content contains the "{userId}" placeholder is added only
				// when a self user exists; every other entry is added.
				if ((contentType != ContentListModel.ContentType.WEB_CONTAINER) || (!content.contains("{userId}")) || (userId != -1))
				{
					createModuleButton(imageResId, title, contentType, content);
				}
				if (!contentCursor.moveToNext())
				{
					break;
				}
			}
		}
		finally
		{
			if (contentCursor != null && !contentCursor.isClosed())
			{
				contentCursor.close();
			}
			if (helper != null)
			{
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Asks for confirmation in a dialog that back and outside taps cannot dismiss; only the
	 * positive button starts the delete.
	 */
	private void deleteEvent()
	{
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EventDetailsActivity.this)
			.setTitle(R.string.event_remove_dialog_title)
			.setMessage(R.string.event_remove_dialog_text)
			.setNegativeButton(R.string.cancel, null)
			.setCancelable(false)
			.setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final ProgressDialog progressDialog = new ProgressDialog(EventDetailsActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.splash_text));
					progressDialog.show();
					// After DeleteEventTask finishes, the event's notifications are unregistered
					// and the record is marked not downloaded, saved, and the events list
					// refreshed before leaving.
					new DeleteEventTask(EventDetailsActivity.this, eventId)
					{
						@Override
						protected void onPostExecute(Void result)
						{
							progressDialog.dismiss();
							new RegisterEventNotifications(EventDetailsActivity.this, RegisterEventNotifications.Mode.DELETE, eventCode).execute();

							eventModel.setIsDownload(false);
							// Offline, the record is flagged so the link between the event and
							// push notifications is known to be not yet deleted.
							if (!Network.isNetworkAvailable(EventDetailsActivity.this))
							{
								eventModel.setIsConnectionBetweenEventAndPushNotDeleted(true);
							}
							SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
							try
							{
								helper.getEventsDAO().createOrUpdate(eventModel);
							}
							finally
							{
								if (helper != null)
								{
									releaseHelperInternal();
								}
							}
							new UpdateEventsListTask(EventDetailsActivity.this, true).execute();
							onBackPressed();
						}
					}.execute();
				}
			});
		dialogBuilder.show();
	}

	/**
	 * Shows the event's unread count on the badge when it is above zero and hides the badge
	 * otherwise.
	 */
	public void updateNotificationBadge()
	{
		if (notificationsBadge != null)
		{
			SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
			try
			{
				int notificationsCount = LFUtils.getBadgeCountForEvent(eventId, helper);
				if (notificationsCount > 0)
				{
					notificationsBadge.setText(String.valueOf(notificationsCount));
					notificationsBadge.show();
				}
				else
				{
					notificationsBadge.hide();
				}
			}
			finally
			{
				if (helper != null)
				{
					releaseHelperInternal();
				}
			}
		}
	}

	/**
	 * Returns false when no id was given or no content page exists for the event; otherwise stores
	 * the first matching page in model.
	 */
	private boolean getModel() {
		if (eventId == 0)
		{
			return false;
		}
		SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
		try
		{
			List<ContentPageModel> models = helper.getContentPagesDAO().queryForEq("eventId", eventId);
			if (models.size() == 0)
			{
				return false;
			}
			model = models.get(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (helper != null)
			{
				releaseHelperInternal();
			}
		}
		return true;
	}

	/**
	 * Checks in the background whether the event is still available in the current language, then
	 * reloads the screen or finishes it with a removed result.
	 */
	@Override
	protected void onPerformDiffUpdatedResult()
	{
		super.onPerformDiffUpdatedResult();
		new BaseAsyncTask<Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// The flag is set on the background thread and checked again in onPostExecute
				// before acting on the result.
				diffUpdateRun = true;
				// The background work gets and releases the helper through OpenHelperManager
				// directly rather than through the activity's helper methods.
				SQLiteDataHelper helper = OpenHelperManager.getHelper(EventDetailsActivity.this, SQLiteDataHelper.class);
				try
				{
					return helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
				}
				finally
				{
					if (helper != null)
					{
						OpenHelperManager.releaseHelper();
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (EventDetailsActivity.this.diffUpdateRun) {
					if (result) {
						EventDetailsActivity.this.initDataTask = null;
						// A fresh InitDataTask is created each time, since the earlier instance is
						// replaced here.
						EventDetailsActivity.this.initDataTask = new InitDataTask();
						EventDetailsActivity.this.initDataTask.safeExecute();
					} else {
						setResultRemoved();
						finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * The layout provides items_container, sticky_container, title, image and
	 * full_description_web_view.
	 */
	@Override
	public int getContentViewId() {
		return R.layout.tourist_details;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	/**
	 * Dispatches taps on detail rows, social icons, registration, delete and share by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.date:
					SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
					try {
						// The calendar entry uses the title, the HTML description, the start and
						// end times and the configured events time zone.
						ActivityUnits.createEventInGoogleCalendar(EventDetailsActivity.this, title, fullInfo, null, model.getStartTime(), model.getEndTime(), ConfigUnits.getString(helper, "eventsTimeZone"));
					} finally {
						if (helper != null) {
							releaseHelperInternal();
						}
					}
					break;
				case R.id.locations:
					// The floor map gets the event id in its bundle as well as the location id.
					Bundle bundle = new Bundle();
					bundle.putInt("event_id", eventId);
					ActivityUnits.openFloorMapActivityWithBundle(EventDetailsActivity.this, model.getLocation().getId(), bundle);
					break;
				case R.id.telephone:
					ActivityUnits.makeCall(EventDetailsActivity.this, phone);
					break;
				case R.id.address:
					// Rows without valid coordinates still carry this listener, so a tap on them
					// does nothing.
					if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
						ActivityUnits.goToMap(EventDetailsActivity.this, model.getLatitude(), model.getLongitude(), title);
					}
					break;
				case R.id.website:
					ActivityUnits.goToWebSite(EventDetailsActivity.this, webSite);
					break;
				case R.id.registration:
					startActivity(new Intent(EventDetailsActivity.this, WebViewActivity.class)
						.putExtra("url", registrationUrl)
						.putExtra("title", title)
						.putExtra("event_id", eventId));
					break;
				case R.id.delete_event:
					deleteEvent();
					break;
				case R.id.email:
					ActivityUnits.writeEmail(EventDetailsActivity.this, email);
					break;
				case R.id.linkedin:
					ActivityUnits.goToWebSite(EventDetailsActivity.this, linkedIn);
					break;
				case R.id.twitter:
					ActivityUnits.goToWebSite(EventDetailsActivity.this, twitter);
					break;
				case R.id.facebook:
					ActivityUnits.goToWebSite(EventDetailsActivity.this, facebook);
					break;
				case R.id.share:
					// The image is left out when it is the default image; the share screen is
					// started for a result so its return passes through onActivityResult.
					ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title, isDefaultImage ? null : model.getImage());
					objectToShare.setEmail(email);
					objectToShare.setPhone(phone);
					objectToShare.setPdfUrl(moreInfoUrl);
					objectToShare.setContactPerson(contactPerson);
					objectToShare.setLinkedId(linkedIn);
					objectToShare.setTwitter(twitter);
					objectToShare.setFacebook(facebook);
					objectToShare.setPrice(price);
					objectToShare.setDate(date);
					objectToShare.setLocation(locations);
					objectToShare.setPdfUrl(moreInfoUrl);
					startActivityForResult(
						new Intent(EventDetailsActivity.this, ShareActivity.class)
							.putExtra("message_object", objectToShare)
							.putExtra("quickshare", true)
							.putExtra("share_event", true),
						0);
					break;
			}
		}
	};

	/**
	 * Reads the type, title and content set as tags by the module button builders and opens the
	 * matching screen with the event id in the bundle.
	 */
	private View.OnClickListener onContentListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = (String) v.getTag(R.id.content);
			final String title = (String) v.getTag(R.id.title);
			ContentListModel.ContentType contentType = (ContentListModel.ContentType) v.getTag(R.id.type);
			Bundle bundle = new Bundle();
			bundle.putInt("event_id", eventId);

			switch (contentType) {
				case MODULE:
					final int actionType = Integer.valueOf(content);

					// this module is opened only with the list of users registered in the event
					if (actionType == 62) {
						if (!Network.isNetworkAvailable(EventDetailsActivity.this)) {
							CancelableSnackBar.show(getView(), EventDetailsActivity.this, R.string.network_unavailable, -1).show();
							return;
						}
						new GetUsersInEventTask(EventDetailsActivity.this, eventCode, true) {
							@Override
							protected void onPostExecute(HashSet<Integer> ids) {
								super.onPostExecute(ids);
								if (ids != null && !ids.isEmpty()) {
									Bundle bundle = new Bundle();
									bundle.putInt("event_id", eventId);
									bundle.putSerializable("ids", ids);
									ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
								} else {
									CancelableSnackBar.show(getView(), EventDetailsActivity.this, R.string.nothing_to_show, -1).show();
								}
							}
						}.execute();
						return;
					}
					else if (LFUtils.isNotificationModule(actionType)) {
						// Notification modules are opened straight on their notifications.
						bundle.putBoolean("open_notifications", true);
					}
					ActivityUnits.goToModuleByActionType(actionType, EventDetailsActivity.this, title, bundle);
					break;
				case CONTENT_PAGE:
					// A content page entry stores the page id as its content text.
					ActivityUnits.showContentPageById(EventDetailsActivity.this, Integer.valueOf(content), title, false, bundle);
					break;
				case WEB_CONTAINER:
					ActivityUnits.goToWebSiteFromContentList(EventDetailsActivity.this, content, title, bundle);
					break;
			}
		}
	};

	/**
	 * Init data async task.
	 */
	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The progress bar stays visible from before the background load until setData has
			// run.
			updateProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The flag is set here and checked in onPostExecute; onBackPressed clears it in
			// between to stop the view build.
			initDataRun = true;
			initData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// setData and hiding the progress bar happen only if the user has not left during the
			// load.
			if (initDataRun) {
				setData();
				updateProgressBarVisibility(false);
			}
		}
	}
}
