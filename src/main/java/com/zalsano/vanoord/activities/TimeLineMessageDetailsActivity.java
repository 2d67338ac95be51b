/*
 * Shows one timeline message with its author, tags, optional image, cheers avatars and reactions,
 * and lets the signed-in user add, edit, flag or delete reactions. onCreate binds the views and
 * fills the header from the local database. setData then runs a fetch task, and on success
 * rebuilds the cheers row, the reactions list and the header from the refreshed rows. The fields
 * messageId, eventId, currentUserId and userId are shared by every query and click handler. The
 * local counts reactions and cheersCount are adjusted after sends and deletes without a re-query.
 * Menu actions come back through TimeLineMenuInterface callbacks, and a login callback triggers a
 * full reload.
 */
package com.zalsano.vanoord.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.TimeLineCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.interfaces.TimeLineMenuInterface;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.GetTimeLineMessageDetailsTask;
import com.zalsano.vanoord.tasks.SendTimeLineReactionTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.NotificationsUnits;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CircularImageView;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Layout, action bar and navigation behaviour come from the BaseActivity hooks overridden below;
 * the remaining methods build views from cursor rows on the UI thread.
 */
public class TimeLineMessageDetailsActivity extends BaseActivity
{
	/**
	 * Intent extra key. When true, the keyboard is not forced hidden at start, and every
	 * successful load focuses the reaction field and opens the soft keyboard.
	 */
	public static final String START_WRITE_REACTION = "start_write_reaction";

	private ViewGroup itemsContainer, tagsContainer, reactionsContainer;
	private ScrollView scroll;
	private ImageView send, userImage, messageImage, cancelEditReaction, menu;
	private TextView userTitle, userSubTitle, message, date, counters;
	private EditText reactionText;

	/**
	 * countersNoOneLikePattern is formatted with the reaction count alone; countersLikePattern
	 * takes the cheers count and then the reaction count, and its result is parsed as HTML.
	 */
	private String timeZone, title, countersNoOneLikePattern, countersLikePattern, contentData;
	private LayoutInflater inflater;
	private GetTimeLineMessageDetailsTask getTimeLineMessageDetailsTask;
	/**
	 * contentActionType 0 means the message links to no content, which disables the message click
	 * and see-more styling. editedReactionId only matters while editReaction is true. cheersCount
	 * and reactions start from the message row and are then changed locally after sends and
	 * deletes.
	 */
	private int messageId, userId, contentActionType = 0, currentUserId, editedReactionId, eventId, interactiveTextColor, cheersCount, reactions, userImageSize, baseMarginHalf;
	/**
	 * getTimeLineMessageDetailsTaskRun gates the fetch task's onPostExecute, so a result that
	 * arrives after back was pressed does not touch the views.
	 */
	private boolean getTimeLineMessageDetailsTaskRun = false, cheers, editReaction = false, startWriteReactions;
	/**
	 * Filled by createCheers with the id of every user who cheered, including those beyond the
	 * visible avatars, and handed to the list screen by the more button; the set removes
	 * duplicates across reloads.
	 */
	private HashSet<Integer> cheersUsersIDs = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every getHelperInternal in this class is paired with releaseHelperInternal in a finally
		// block, so the helper is released even if a query throws.
		SQLiteDataHelper db = getHelperInternal(this);
		String titleExtra = getIntent().getStringExtra("title");
		// A missing event_id becomes 0, and a missing message id becomes -1 (see messageId below);
		// both are passed unchanged to every query and task.
		eventId = getIntent().getIntExtra("event_id", 0);
		try
		{
			// An empty or missing title extra falls back to a title read from the database.
			setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(66, db) : titleExtra);
			countersNoOneLikePattern = getString(R.string.timeline_counters_no_one_like);
			countersLikePattern = getString(R.string.timeline_counters_like);
			// currentUserId is -1 when there is no signed-in user, which hides the reaction
			// composer in updateReactionViewVisibility.
			currentUserId = NetworkingUtils.ensureSelfUserExist(db);
			interactiveTextColor = LFUtils.getInteractiveTextColor(db);
			timeZone = ConfigUnits.getString(db, "eventsTimeZone");
			baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
			userImageSize = (int) getResources().getDimension(R.dimen.smaller_item_logo);
			messageId = getIntent().getIntExtra("id", -1);
			startWriteReactions = getIntent().getBooleanExtra(START_WRITE_REACTION, false);
			if (!startWriteReactions) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			itemsContainer = (ViewGroup) findViewById(R.id.items_container);
			tagsContainer = (ViewGroup) findViewById(R.id.tags_container);
			reactionsContainer = (ViewGroup) findViewById(R.id.reactions_container);
			scroll = (ScrollView) findViewById(R.id.scroll);
			inflater = LayoutInflater.from(this);

			send = (ImageView) findViewById(R.id.send);
			send.setOnClickListener(onClickListener);
			userImage = (ImageView) findViewById(R.id.user_image);
			userImage.setOnClickListener(onClickListener);
			userTitle = (TextView) findViewById(R.id.user_title);
			userSubTitle = (TextView) findViewById(R.id.user_sub_title);
			messageImage = (ImageView) findViewById(R.id.message_image);
			cancelEditReaction = (ImageView) findViewById(R.id.cancel);
			cancelEditReaction.setOnClickListener(onClickListener);
			message = (TextView) findViewById(R.id.message);
			message.setVisibility(View.VISIBLE);
			message.setLinkTextColor(interactiveTextColor);
			menu = (ImageView) findViewById(R.id.message_menu);
			menu.setOnClickListener(onClickListener);
			// The message id stored as a tag lets the shared menu helper know which message the
			// popup acts on.
			menu.setTag(messageId);
			date = (TextView) findViewById(R.id.date);
			date.setVisibility(View.VISIBLE);
			counters = (TextView) findViewById(R.id.counters);
			counters.setVisibility(View.VISIBLE);
			reactionText = (EditText) findViewById(R.id.reaction_edit_text);
			reactionText.addTextChangedListener(reactionTextWatcher);

			final View rootView = (View) scroll.getParent();
			// Stays registered for the life of the view. On each layout it compares the root
			// height with the visible frame, so a keyboard that opens or resizes the window
			// scrolls the reactions into view. Example: a root of 1920 px and a visible frame of
			// 1100 px gives 820, which is above 100, so it scrolls.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					int screenHeight = rootView.getRootView().getHeight();
					int keypadHeight = screenHeight - (r.bottom - r.top);
					if (keypadHeight > 100)/*keyboard is open*/ scroll.scrollTo(0, reactionsContainer.getTop());
				}
			});
			// Fills the header from locally cached rows right away, before the network refresh in
			// setData.
			updateMessageDetails();
		}
		finally
		{
			if (db != null) releaseHelperInternal();
		}
		// Runs after the helper is released; setData starts the background fetch that later
		// rebuilds cheers and reactions.
		updateReactionViewVisibility();
		setData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 10001 is the request code used by the message menu's edit action, so returning from the
		// editor re-reads the header from the database.
		if (requestCode == 10001) updateMessageDetails();
		// An update or removal reported by a child screen triggers the author check and reload in
		// onPerformDiffUpdatedResult.
		if (isResultUpdated(data) || isResultRemoved(data)) onPerformDiffUpdatedResult();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isSomeDetailsActivity()
	{
		return false;
	}

	@Override
	public boolean isHidingActionBar()
	{
		return false;
	}

	@Override
	public boolean isCrossNavigationProhibited()
	{
		return true;
	}

	@Override
	public int getContentViewId()
	{
		return R.layout.timeline_message_details_activity;
	}

	@Override
	public int getTopImageHeightForAbAnimation()
	{
		return 0;
	}

	@Override
	public void onBackPressed()
	{
		// Only the flag is cleared. The task keeps running, but its onPostExecute then skips all
		// view work.
		if (getTimeLineMessageDetailsTask != null) getTimeLineMessageDetailsTaskRun = false;
		super.onBackPressed();
	}

	@Override
	public boolean hideKeyboard()
	{
		return false;
	}

	/**
	 * Picks a counter text from cheersCount and cheers. With zero cheers and no own cheer, only
	 * the reaction count is shown. Otherwise, for example cheersCount 3 and reactions 5, the like
	 * pattern is formatted with 3 and 5 and rendered as HTML. The EDITABLE buffer type makes
	 * getEditableText usable in the layout listener.
	 */
	private void updateCounters()
	{
		if (cheersCount == 0 && !cheers)
		{
			counters.setText(String.format(countersNoOneLikePattern, reactions), TextView.BufferType.EDITABLE);
		}
		else if (cheersCount == 0)
		{
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		}
		else if (cheers)
		{
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		}
		else
		{
			counters.setText(Html.fromHtml(String.format(countersLikePattern, cheersCount, reactions)), TextView.BufferType.EDITABLE);
		}

		// One-shot listener. If the counters wrap past one line, it converts the text back to
		// HTML, replaces the encoded bullet and its trailing space with a bullet plus a line break
		// so the second count starts on its own line, and strips the paragraph wrapper. Removing
		// the listener afterwards stops the rewrite from firing again on the relayout it causes.
		counters.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (counters.getLineCount() > 1)
				{
					String html = Html.toHtml(counters.getEditableText());
					html = html.replace("&#8226; ", "\u2022<br>").replace("<p dir=\"ltr\">", "");
					counters.setText(Html.fromHtml(html), TextView.BufferType.EDITABLE);
				}
				// Jelly Bean renamed the removal method, so older devices call the older name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					counters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					counters.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Appends a header and one horizontal row of cheer avatars to itemsContainer. It only appends,
	 * so callers clear the container first. Nothing is added when there are no likes.
	 */
	private void createCheers()
	{
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		row.setBackgroundColor(getResources().getColor(R.color.white));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
		row.setLayoutParams(params);

		String[] projection = new String[]{"_id", "image"};
		SQLiteDataHelper db = getHelperInternal(this);
		Cursor cursor = null;
		try
		{
			cursor = db.getPreparedQueries().getTimeLineMessageLikes(messageId, projection);
			// Example: a window 1080 px wide with baseMarginHalf 8 leaves 1016 px; a 96 px avatar
			// needs 112 px, so 9 slots fit. With 12 cheers, 9 <= 12 shows the more button after 8
			// avatars. With exactly 9 cheers, the same happens. With 5 cheers, all 5 avatars show
			// and there is no button.
			int availableWidth = (int) ImageUtils.getXWindowSize(this) - 8 * baseMarginHalf;
			int spaceForUserImage = userImageSize + 2 * baseMarginHalf;
			boolean needShowMoreButton;
			// This local cheersCount is the number of like rows and leaves the field used by
			// updateCounters unchanged.
			int cheersCount, cheersImageBound;

			if (cursor.moveToFirst())
			{
				cheersCount = cursor.getCount();
				int numItemsCanPlace = availableWidth / spaceForUserImage;
				needShowMoreButton = numItemsCanPlace <= cheersCount;
				cheersImageBound = needShowMoreButton ? numItemsCanPlace - 1 : cheersCount;

				TextView headerView = (TextView) inflater.inflate(R.layout.details_timeline_header, itemsContainer, false);
				headerView.setText(getString(R.string.timeline_cheers));
				itemsContainer.addView(headerView);

				// Walks every row so cheersUsersIDs holds all users, but adds avatars only below
				// cheersImageBound.
				for (int i = 0; i < cheersCount; i++)
				{
					int userId = cursor.getInt(cursor.getColumnIndex("_id"));
					cheersUsersIDs.add(userId);
					if (i < cheersImageBound)
						row.addView(createUserImage(userId, cursor.getInt(cursor.getColumnIndex("image"))));
					cursor.moveToNext();
				}

				if (needShowMoreButton) row.addView(createMoreButton());

				itemsContainer.addView(row);
				addDivider(true, itemsContainer);
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (db != null) releaseHelperInternal();
		}
	}

	/**
	 * Gives the avatar the shared user_image id and stores the user id as its tag, so a click
	 * opens that user's profile through the common click handler.
	 */
	private ImageView createUserImage(int id, int image)
	{
		CircularImageView userImage = new CircularImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
		params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		userImage.setLayoutParams(params);
		userImage.setId(R.id.user_image);
		userImage.setTag(id);
		AsyncImageLoader.displayImage(userImage, image);
		userImage.setOnClickListener(onClickListener);
		return userImage;
	}

	/**
	 * The more_info id routes the click to the full cheers list screen.
	 */
	private View createMoreButton()
	{
		ImageView moreButton = new ImageView(this);
		moreButton.setId(R.id.more_info);
		moreButton.setOnClickListener(onClickListener);
		moreButton.setBackgroundResource(R.drawable.ic_time_line_more);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(userImageSize, userImageSize);
		params.setMargins(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		moreButton.setLayoutParams(params);
		return moreButton;
	}

	/**
	 * forMain selects the full-width shadowed divider used after a whole section; otherwise a
	 * plain divider is used between reaction rows.
	 */
	private void addDivider(boolean forMain, ViewGroup container)
	{
		int res = forMain ? R.layout.details_divider_full_with_shadow_and_padding : R.layout.details_divider;
		View divider = inflater.inflate(res, container, false);
		container.addView(divider);
	}

	private void addDividerWithOutMargin(ViewGroup container)
	{
		View divider = inflater.inflate(R.layout.details_divider_full_with_shadow, container, false);
		container.addView(divider);
	}

	/**
	 * Reads the single message matching messageId, eventId and currentUserId, and fills the header
	 * from the first row. If no row matches, the views keep their earlier contents. Tag groups are
	 * cleared and rebuilt on every call.
	 */
	private void updateMessageDetails()
	{
		SQLiteDataHelper db = getHelperInternal(this);
		Cursor cursor = null;
		try
		{
			Set<Integer> messages = new HashSet<Integer>();
			messages.add(messageId);
			cursor = db.getPreparedQueries().getTimeLineMessages(currentUserId, false, false, messages, null,
					eventId, TimeLineCursorAdapter.COLUMNS);
			if (cursor.moveToFirst())
			{
				contentActionType = cursor.getInt(cursor.getColumnIndex("content_type"));
				contentData = cursor.getString(cursor.getColumnIndex("content_data"));

				tagsContainer.removeAllViews();
				ViewUtils.createItemTagGroups(this, 66, messageId, false, null, inflater, tagsContainer, false);
				// The divider is added only when at least one tag view was created.
				if (tagsContainer.getChildCount() > 0) addDividerWithOutMargin(tagsContainer);

				userId = cursor.getInt(cursor.getColumnIndex("user_id"));
				// Only an is_flaged value of exactly 1 counts as flaggable.
				boolean canFlag = cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1;
				userImage.setTag(userId);
				AsyncImageLoader.displayImage(userImage, cursor.getInt(cursor.getColumnIndex("image")));
				message.setText(cursor.getString(cursor.getColumnIndex("message")));
				// Messages with linked content become clickable and get a grey see-more suffix
				// once laid out.
				if (contentActionType != 0)
				{
					message.setOnClickListener(onClickListener);
					message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							try
							{
								String seeMorePattern = getString(R.string.timeline_message_pattern);
								// seeMoreTextLength is the pattern's literal text length plus 8,
								// the room reserved for the suffix when the text is cut.
								int seeMoreTextLength = seeMorePattern.length() - 2; // 2 - length of the "%s" placeholder
								seeMoreTextLength += 8;
								int colorForParentheses = getResources().getColor(R.color.grey);
								// Past five lines, the text is cut at the end of the fifth line
								// minus the reserved room. Example: getLineEnd(4) = 210 and
								// seeMoreTextLength = 20 give substring(0, 190). If the reserved
								// room is at least the line end, nothing is subtracted.
								if (message.getLineCount() > 5)
								{
									int lastLineStart = message.getLayout().getLineEnd(4);
									int lastLineLength = lastLineStart - (seeMoreTextLength >= lastLineStart ? 0 : seeMoreTextLength);
									message.setText(String.format(seeMorePattern, message.getText().toString().substring(0, lastLineLength)));
								}
								else
								{
									message.setText(String.format(seeMorePattern, message.getText().toString()));
								}

								Spannable spannable = new SpannableString(message.getLayout().getText());
								// Colours the final (pattern length - 2) characters grey, a span
								// the length of the pattern text without its placeholder. Any
								// failure here is printed and the plain text stays.
								spannable.setSpan(new ForegroundColorSpan(colorForParentheses), spannable.length() - seeMorePattern.length() + 2, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								message.setText(spannable);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// Removed after one pass in all cases, so the truncation and span are
							// not reapplied to already-formatted text.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								message.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							else
								message.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				}

				int imageId = cursor.getInt(cursor.getColumnIndex("messageImage"));
				((ViewGroup) messageImage.getParent()).setVisibility(imageId != -1 ? View.VISIBLE : View.GONE);
				if (imageId != -1) AsyncImageLoader.displayImage(this, messageImage, imageId, null);

				// The menu is hidden when the message links to content, or when another user wrote
				// it and it is flaggable. Example: the user's own plain message keeps the menu
				// visible.
				menu.setVisibility(!((userId != currentUserId && canFlag) || contentActionType != 0) ? View.VISIBLE : View.GONE);

				String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
				String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
				String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

				// An empty last name uses full_name as is. Otherwise the name is first name, then
				// the insertion if present, then the last name, separated by single spaces.
				if (TextUtils.isEmpty(lastName))
				{
					userTitle.setText(cursor.getString(cursor.getColumnIndex("full_name")));
				}
				else
				{
					StringBuilder name = new StringBuilder();
					name.append(firstName);
					if (!TextUtils.isEmpty(nameInsertion)) name.append(' ').append(nameInsertion);
					if (!TextUtils.isEmpty(lastName)) name.append(' ').append(lastName);
					userTitle.setText(name.toString());
				}

				// Builds "position, company", or whichever of the two is present; the subtitle is
				// hidden when both are empty.
				StringBuilder role = new StringBuilder();
				String position = cursor.getString(cursor.getColumnIndex("position"));
				if (!TextUtils.isEmpty(position)) role.append(position);
				String company = cursor.getString(cursor.getColumnIndex("company"));
				if (!TextUtils.isEmpty(company)) role.append(role.length() != 0 ? ", " : "").append(company);
				if (!TextUtils.isEmpty(role.toString()))
				{
					userSubTitle.setText(role);
					userSubTitle.setVisibility(View.VISIBLE);
				}
				else
				{
					userSubTitle.setVisibility(View.GONE);
				}

				// cheers is true when the row's cheers column is above zero. The counts are stored
				// before updateCounters, which reads the fields.
				cheers = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;
				date.setText(DateUtils.getTimeLineDate(this, timeZone, cursor.getString(cursor.getColumnIndex("postedAt")),
						true, Global.currentLanguage));
				reactions = cursor.getInt(cursor.getColumnIndex("reactions"));
				cheersCount = cursor.getInt(cursor.getColumnIndex("cheers_count"));
				updateCounters();
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (db != null) releaseHelperInternal();
		}
	}

	/**
	 * Marks the run as active and starts a new detail fetch. The earlier task reference is dropped
	 * without cancelling it. The progress bar shows until a result arrives.
	 */
	private void setData()
	{
		getTimeLineMessageDetailsTaskRun = true;
		if (getTimeLineMessageDetailsTask != null)
		{
			getTimeLineMessageDetailsTask = null;
		}
		updateProgressBarVisibility(true);
		getTimeLineMessageDetailsTask = new GetTimeLineMessageDetailsTask(this, false, messageId, eventId)
		{
			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if (getTimeLineMessageDetailsTaskRun && result)
				{
					// itemsContainer is cleared here because createCheers only appends;
					// createReactions clears its own container. The header is refreshed last from
					// the fetched rows.
					itemsContainer.removeAllViews();
					createCheers();
					createReactions();
					updateMessageDetails();
					// startWriteReactions is never reset, so reloads after login or an update
					// focus the composer again.
					if (startWriteReactions)
					{
						reactionText.requestFocus();
						((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(reactionText, 0);
					}
					updateProgressBarVisibility(false);
				}
				else if (getTimeLineMessageDetailsTaskRun) updateProgressBarVisibility(false);
			}
		};
		getTimeLineMessageDetailsTask.execute();
	}

	/**
	 * Clears reactionsContainer first, so it is called again after each send, flag and delete to
	 * rebuild the whole list from the database.
	 */
	private void createReactions()
	{
		reactionsContainer.removeAllViews();

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setBackgroundColor(getResources().getColor(R.color.white));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
		row.setLayoutParams(params);

		// U._id is aliased as userId so it does not clash with the reaction's own T._id, which is
		// then read under the plain column name _id.
		String[] projection = new String[]{"T._id", "U._id AS userId", "full_name", "first_name", "last_name",
				"name_insertion", "position", "company", "image", "message", "postedAt", "is_flaged"};
		SQLiteDataHelper db = getHelperInternal(this);
		Cursor cursor = null;
		try
		{
			cursor = db.getPreparedQueries().getTimeLineMessageReacties(messageId, projection);
			if (cursor.moveToFirst())
			{
				int count = cursor.getCount();
				TextView headerView = (TextView) inflater.inflate(R.layout.details_timeline_header, reactionsContainer,
						false);
				headerView.setText(getString(R.string.timeline_reactions));
				reactionsContainer.addView(headerView);
				for (int i = 0; i < count; i++)
				{
					row.addView(createReactionRow(cursor.getInt(cursor.getColumnIndex("_id")),
							cursor.getInt(cursor.getColumnIndex("userId")),
							cursor.getString(cursor.getColumnIndex("full_name")),
							cursor.getString(cursor.getColumnIndex("first_name")),
							cursor.getString(cursor.getColumnIndex("last_name")),
							cursor.getString(cursor.getColumnIndex("name_insertion")),
							cursor.getString(cursor.getColumnIndex("position")),
							cursor.getString(cursor.getColumnIndex("company")),
							cursor.getInt(cursor.getColumnIndex("image")),
							cursor.getString(cursor.getColumnIndex("message")),
							cursor.getString(cursor.getColumnIndex("postedAt")),
							cursor.getInt(cursor.getColumnIndex("is_flaged")) == 1));

					// Dividers go only between rows, never after the last one.
					if (i != count - 1) addDivider(false, row);
					cursor.moveToNext();
				}
				reactionsContainer.addView(row);
				addDivider(true, reactionsContainer);
			}
		}
		finally
		{
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (db != null) releaseHelperInternal();
		}
	}

	/**
	 * Inflates with reactionsContainer only for layout parameters and does not attach the row;
	 * createReactions adds it to its vertical row.
	 */
	private View createReactionRow(final int id, final int userId, String fullName, String firstName,
								   String lastName, String nameInsertion, String position, String company,
								   int image, String text, String postedAt, boolean canFlag)
	{
		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.timeline_reactie, reactionsContainer, false);

		ImageView userImage = (ImageView) row.findViewById(R.id.user_image);
		userImage.setOnClickListener(onClickListener);
		userImage.setTag(userId);
		AsyncImageLoader.displayImage(userImage, image);

		TextView userTitle = (TextView) row.findViewById(R.id.user_title);
		TextView userSubTitle = (TextView) row.findViewById(R.id.user_sub_title);
		TextView date = (TextView) row.findViewById(R.id.date);
		date.setVisibility(View.VISIBLE);
		ImageView menu = (ImageView) row.findViewById(R.id.reaction_menu);
		menu.setOnClickListener(onClickListener);
		// The reaction id as tag lets the reaction menu's edit callback load that reaction.
		menu.setTag(id);
		// The same rule as the header menu without the content check: hidden for other users'
		// flaggable reactions.
		menu.setVisibility((userId != currentUserId && canFlag) ? View.GONE : View.VISIBLE);
		TextView message = (TextView) row.findViewById(R.id.message);
		message.setLinkTextColor(interactiveTextColor);
		message.setText(text);

		if (TextUtils.isEmpty(lastName))
		{
			userTitle.setText(fullName);
		}
		else
		{
			StringBuilder name = new StringBuilder();
			name.append(firstName);
			if (!TextUtils.isEmpty(nameInsertion)) name.append(' ').append(nameInsertion);
			if (!TextUtils.isEmpty(lastName)) name.append(' ').append(lastName);
			userTitle.setText(name.toString());
		}

		StringBuilder role = new StringBuilder();
		if (!TextUtils.isEmpty(position)) role.append(position);
		if (!TextUtils.isEmpty(company)) role.append(role.length() != 0 ? ", " : "").append(company);
		if (!TextUtils.isEmpty(role.toString()))
		{
			userSubTitle.setText(role);
			userSubTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			userSubTitle.setVisibility(View.GONE);
		}

		date.setText(DateUtils.getTimeLineDate(this, timeZone, postedAt, true, Global.currentLanguage));

		return row;
	}

	/**
	 * One listener serves every clickable view and dispatches on view id. The header avatar, the
	 * cheer avatars and the reaction avatars all share the user_image id and carry a user id tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.more_info:
					Bundle data = new Bundle();
					// The whole id set is passed, including users beyond the visible avatars.
					data.putSerializable("ids", cheersUsersIDs);
					ActivityUnits.goToModuleByActionType(62, TimeLineMessageDetailsActivity.this,
							title, data);
					break;
				case R.id.cancel:
					// Leaves edit mode; the next send creates a new reaction instead of updating
					// editedReactionId.
					reactionText.setText("");
					editReaction = false;
					cancelEditReaction.setVisibility(View.GONE);
					break;
				case R.id.message:
					if (contentActionType != 0) showContent(true);
					break;
				case R.id.user_image:
					// The view tag must hold an Integer user id, set by updateMessageDetails,
					// createUserImage or createReactionRow, because it is unboxed directly.
					startActivity(new Intent(TimeLineMessageDetailsActivity.this, NetworkingProfileActivity.class)
							.putExtra("event_id", eventId)
							.putExtra("user_id", (int)v.getTag())
							.putExtra("current_user_from_list", true)
							.putExtra("title", getIntent().getStringExtra("title")));
					break;
				case R.id.send:
					sendReaction();
					break;
				case R.id.message_menu:
					// The boolean picks the message-menu variant; the reaction menu below passes
					// false and its own callbacks.
					NetworkingUtils.showTimeLineItemMenu(TimeLineMessageDetailsActivity.this, v, true, messageMenuInterface,
							userLoggedInListener, eventId);
					break;
				case R.id.reaction_menu:
					NetworkingUtils.showTimeLineItemMenu(TimeLineMessageDetailsActivity.this, v, false, reactionsMenuInterface,
							userLoggedInListener, eventId);
					break;
			}
		}
	};

	/**
	 * Callbacks from the message popup. Flag hides the menu on other users' messages, delete
	 * leaves the screen, and edit opens the editor under request code 10001, which
	 * onActivityResult uses to reload the header.
	 */
	private TimeLineMenuInterface messageMenuInterface = new TimeLineMenuInterface()
	{
		@Override
		public void flag()
		{
			menu.setVisibility(userId != currentUserId ? View.GONE : View.VISIBLE);
		}

		@Override
		public void delete()
		{
			// Going through onBackPressed also clears the fetch flag, so a pending fetch result is
			// ignored.
			onBackPressed();
		}

		@Override
		public void edit(int id)
		{
			startActivityForResult(new Intent(TimeLineMessageDetailsActivity.this, TimeLineNewMessageActivity.class)
							.putExtra("id", id)
							.putExtra("event_id", eventId)
							.putExtra("title", getIntent().getStringExtra("title")),
					10001);
		}
	};

	/**
	 * Run by the menu helper after a login, so the current user id and everything tied to it are
	 * refreshed.
	 */
	private UpdateInterface userLoggedInListener = new UpdateInterface()
	{
		@Override
		public void update()
		{
			updateAfterLogin();
		}
	};

	/**
	 * Callbacks from a reaction popup. Flag and delete rebuild the list; edit puts the reaction
	 * text into the composer.
	 */
	private TimeLineMenuInterface reactionsMenuInterface = new TimeLineMenuInterface()
	{
		@Override
		public void flag()
		{
			createReactions();
		}

		@Override
		public void delete()
		{
			// The count drops locally and in the stored message row, so the counters and the
			// cached row agree without a refetch.
			reactions--;
			updateCounters();
			createReactions();
			SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
			try
			{
				TimeLineMessageModel message = db.getTimeLineMessagesDAO().queryForId(messageId);
				message.setReactions(message.getReactions() - 1);
				db.getTimeLineMessagesDAO().createOrUpdate(message);
			}
			finally
			{
				if (db != null) releaseHelperInternal();
			}
		}

		@Override
		public void edit(int id)
		{
			SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
			try
			{
				TimeLineMessageReactionModel reaction = db.getTimeLineMessageReactiesDAO().queryForId(id);
				if (reaction != null)
				{
					reactionText.setText(reaction.getMessage());
					// Puts the cursor after the loaded text so the user continues typing at the
					// end.
					reactionText.setSelection(reactionText.getText().length());
					editReaction = true;
					reactionText.requestFocus();
					((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(reactionText, 0);
					// Stored so sendReaction passes this id and the task updates the reaction
					// instead of creating one.
					editedReactionId = id;
					cancelEditReaction.setVisibility(View.VISIBLE);
				}
			}
			finally
			{
				if (db != null) releaseHelperInternal();
			}
		}
	};

	private TextWatcher reactionTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Clears the empty-message error as soon as the text changes.
			reactionText.setError(null);
		}
	};

	/**
	 * Trimmed empty text shows an error; offline shows a snackbar. Otherwise it sends with id -1
	 * for a new reaction, or editedReactionId while editing. On success the field is cleared, the
	 * list rebuilt and scrolled into view. New reactions raise the count locally and in the stored
	 * row; edits only leave edit mode.
	 */
	private void sendReaction()
	{
		String text = reactionText.getText().toString().trim();
		if (text.length() == 0)
		{
			reactionText.setError(getResources().getString(R.string.message_body_empty));
		}
		else
		{
			if (Network.isNetworkAvailable(this))
			{
				SendTimeLineReactionTask sendTimeLineReactionTask =
						new SendTimeLineReactionTask(this, editReaction ? editedReactionId : -1, text, currentUserId,
								messageId, eventId)
						{
							@Override
							protected void onPostExecute(Boolean result)
							{
								super.onPostExecute(result);
								if (result)
								{
									// The edit flag is read here and again below, so it must stay
									// set until after both checks.
									if (editReaction) cancelEditReaction.setVisibility(View.GONE);
									reactionText.setText("");
									createReactions();
									scroll.scrollTo(0, reactionsContainer.getTop());
									if (editReaction)
									{
										editReaction = false;
									}
									else
									{
										reactions++;
										updateCounters();
										SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
										try
										{
											TimeLineMessageModel message = db.getTimeLineMessagesDAO().queryForId(messageId);
											message.setReactions(message.getReactions() + 1);
											db.getTimeLineMessagesDAO().createOrUpdate(message);
										}
										finally
										{
											if (db != null) releaseHelperInternal();
										}
									}
								}
							}
						};
				sendTimeLineReactionTask.execute();
			}
			else
			{
				CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
			}
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult()
	{
		super.onPerformDiffUpdatedResult();

		// In the background it checks whether the message author (userId) still exists. If so, it
		// reloads via setData; otherwise it marks the result as removed and closes. The result is
		// applied only while diffUpdateRun is still true.
		new AsyncTaskCompat<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				diffUpdateRun = true;
				SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
				try
				{
					if (!NetworkingUtils.checkUserExist(TimeLineMessageDetailsActivity.this, userId)) return false;
				}
				finally
				{
					if (db != null) OpenHelperManager.releaseHelper();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if (diffUpdateRun)
				{
					if (result)
					{
						setData();
					}
					else
					{
						setResultRemoved();
						finish();
					}
				}
			}
		}.safeExecute();
	}

	/**
	 * Re-reads the signed-in user id, reloads the data, then shows or hides the composer for the
	 * new id.
	 */
	private void updateAfterLogin()
	{
		SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
		try
		{
			currentUserId = NetworkingUtils.ensureSelfUserExist(db);
			setData();
			updateReactionViewVisibility();
		}
		finally
		{
			if (db != null) releaseHelperInternal();
		}
	}

	private void updateReactionViewVisibility()
	{
		((View) reactionText.getParent()).setVisibility(currentUserId != -1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the message's linked content. If no intent can be built and needUpdate is true while
	 * no diff update is running, it runs one and then retries with needUpdate false. A second miss
	 * therefore shows the no-data alert instead of looping.
	 */
	private void showContent(boolean needUpdate)
	{
		SQLiteDataHelper db = getHelperInternal(TimeLineMessageDetailsActivity.this);
		try
		{
			if (contentActionType != 0)
			{
				Intent intent = NotificationsUnits.buildContentIntent(this, title, contentActionType, contentData);
				if (intent != null)
				{
					startActivityForResult(intent, 0);
				}
				else
				{
					if (!needUpdate || DiffUpdateTask.isUpdateRun)
					{
						// The alert text comes from a stored label, or the built-in string when
						// the label is empty.
						String msg = LabelsModel.getLabel(db, "deep_linking_notification_no_data");
						AlertDialog.Builder alert = new AlertDialog.Builder(this)
								.setMessage(TextUtils.isEmpty(msg) ? getString(R.string.nothing_to_show) : msg)
								.setCancelable(true)
								.setPositiveButton(R.string.button_yes, null);
						alert.create().show();
					}
					else
					{
						final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
						progressDialog.setCancelable(false);
						new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, null, null,
								false, false)
						{
							@Override
							protected void onPostExecute(UpdateResult updateResult)
							{
								super.onPostExecute(updateResult);
								progressDialog.dismiss();
								// Retries with needUpdate false whatever the update result, so
								// this path runs at most one update.
								showContent(false);
							}
						}.execute();
					}
				}
			}
		}
		finally
		{
			if (db != null) releaseHelperInternal();
		}
	}
}
