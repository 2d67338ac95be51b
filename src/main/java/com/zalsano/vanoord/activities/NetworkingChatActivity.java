/*
 * Shows a private chat between the local user and one other user, whose id comes from the
 * launching intent. The conversation is read from the local SQLite store: getMessages gathers both
 * directions, marks them read and sorts them, and updateMessageList loads them into the adapter
 * while keeping the scroll position. The list is reloaded after a successful fetch task run by a
 * handler poll (started in onResume, removed in onPause), by pull-to-refresh, or after a message
 * is sent. It is also reloaded by the base class diff callback. The database helper is acquired
 * and released around each use.
 */
package com.zalsano.vanoord.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.NetworkingChatAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.models.mainmodels.MMChatModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.tasks.SendPrivateMessageTask;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkingChatActivity extends BaseActivity
{

	public static final int REQUEST_CHAT = 1701;
	/**
	 * Intent extra holding the other user's id; onCreate falls back to 0 when it is absent.
	 */
	public static final String ARG_USER_ID = "user_id";

	/**
	 * The send button is shown only when the trimmed text is 1 to 500 characters long, so 501
	 * characters hide it.
	 */
	private static final int MAX_CHARS = 500;

	private int mSubscriberId;
	private EditText mEdit;
	private ImageButton mSend;
	private ListView mList;
	private NetworkingChatAdapter mAdapter;

	private Handler mHandler;
	private final int mInterval = 8000; // 8 seconds
	/**
	 * Each run starts an asynchronous fetch and reposts itself, so it repeats every mInterval
	 * milliseconds without waiting for the previous fetch to finish.
	 */
	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			updateProgressBarVisibility(true);
			new FetchNetworkingMessagesTask(NetworkingChatActivity.this, false, false) {
				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					if(success){
						updateMessageList();
					}
					updateProgressBarVisibility(false);
				}
			}.execute();

			// This pending callback is what stopRepeatingTask removes; without that removal
			// polling would continue after the activity pauses.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};

	/**
	 * Records the row count and the first visible row with its pixel offset before rebuilding. If
	 * the count changed, it jumps to the last message; otherwise it restores the old position, so
	 * a poll that brings nothing new does not move the user's scroll.
	 */
	public void updateMessageList() {
		int count = mAdapter.getCount();
		int index = mList.getFirstVisiblePosition();
		View v = mList.getChildAt(0);
		// The offset is measured from the list's top padding; with no laid-out rows there is no
		// child, so it is 0.
		int top = (v == null) ? 0 : (v.getTop() - mList.getPaddingTop());
		mAdapter.clear();
		mAdapter.addAll(getMessages());
		mAdapter.notifyDataSetChanged();
		if(count != mAdapter.getCount()){
			mList.setSelection(mAdapter.getCount() - 1);
		} else {
			mList.setSelectionFromTop(index, top);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		String createdTitle = getIntent().getStringExtra("title");
		// Defaults to 0 when the extra is missing.
		mSubscriberId = getIntent().getIntExtra(ARG_USER_ID, 0);

		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// This title is provisional; getUserData replaces it with the other user's name when
			// that user's record exists.
			setTitle(TextUtils.isEmpty(createdTitle) ? LFUtils.getTitle(63, helper) : createdTitle);
			mHandler = new Handler();

			mList = (ListView) findViewById(android.R.id.list);
			// Together with stacking from the bottom, this keeps the newest message in view when
			// items arrive while the list is already at the end.
			mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			mList.setStackFromBottom(true);

			final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.networking_list_refresh);
			refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
					R.color.holo_blue_light, R.color.holo_orange_light);
			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new FetchNetworkingMessagesTask(NetworkingChatActivity.this, false, false) {
						@Override
						protected void onPostExecute(Boolean success) {
							super.onPostExecute(success);
							if (success) {
								getUserData();
								updateMessageList();
							}
							refresh.setRefreshing(false);
						}

						@Override
						protected void onCancelled() {
							refresh.setRefreshing(false);
						}
					}.execute();

					// Clears the spinner after 3 seconds even if the fetch is still running.
					refresh.postDelayed(new Runnable() {
						@Override
						public void run() {
							refresh.setRefreshing(false);
						}
					}, 3000);
				}
			});

			mSend = (ImageButton) findViewById(R.id.networking_chat_send);

			mSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Network.isNetworkAvailable(NetworkingChatActivity.this)) {
						CancelableSnackBar.show(getView(), NetworkingChatActivity.this, R.string.network_unavailable, 0).show();
						return;
					}
					new SendPrivateMessageTask(NetworkingChatActivity.this, mEdit.getText().toString(), mSubscriberId) {
						@Override
						protected void onPostExecute(RequestResult value) {
							super.onPostExecute(value);
							// The fetch and the clearing of the input happen only on an OK status,
							// so on failure the typed text stays for another attempt.
							if (value.getStatus() == RequestResult.Status.OK) {
								new FetchNetworkingMessagesTask(NetworkingChatActivity.this, true, false) {
									@Override
									protected void onPostExecute(Boolean success) {
										super.onPostExecute(success);
										if (success) {
											getUserData();
											updateMessageList();
										}
									}
								}.execute();
								// Clearing fires onTextChanged with length 0, which hides the send
								// button again.
								mEdit.setText("");
							}
						}
					}.execute();
				}
			});

			// The send button's background must be a GradientDrawable, or this cast throws.
			GradientDrawable sendDrawable = (GradientDrawable)mSend.getBackground();
			sendDrawable.setColor(LFUtils.getActionBarColor(helper));

			mAdapter = new NetworkingChatAdapter(this, mSubscriberId, LFUtils.getInteractiveTextColor(helper),
										ConfigUnits.getString(helper, "eventsTimeZone"));

			mList.setAdapter(mAdapter);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		// mEdit is assigned after the send listener is created; that listener reads it only on
		// click, by which time it is set.
		mEdit = (EditText) findViewById(R.id.messageText);
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int textLength = mEdit.getText().toString().trim().length();
				if (textLength == 0 || textLength > MAX_CHARS) {
					mSend.setVisibility(View.GONE);
				} else {
					mSend.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Runs the watcher on empty text so the send button starts hidden.
		mEdit.setText("");

		mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The count check avoids selecting position -1 on an empty list.
				if (mgr.isAcceptingText() && mList != null && mList.getCount() != 0) {
					mList.setSelection(mList.getCount() - 1);
				}
			}
		});

		getUserData();

		updateMessageList();
	}

	@Override
	public int getContentViewId() {
		return R.layout.networking_chat;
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
	public boolean hideKeyboard() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		startRepeatingTask();
	}

	@Override
	public void onPause(){
		super.onPause();
		stopRepeatingTask();
	}

	/**
	 * Runs the checker at once rather than posting it, so the first fetch starts on resume and
	 * later ones follow every interval.
	 */
	void startRepeatingTask()
	{
		mStatusChecker.run();
	}

	void stopRepeatingTask()
	{
		if(mHandler != null){
			mHandler.removeCallbacks(mStatusChecker);
		}
	}

	/**
	 * Looks up the other user by mSubscriberId. If the user is found, it sets the title to the
	 * user's name. When the image id is not -1, it also shows the image, scaled and cropped, as
	 * the action bar logo.
	 */
	private void getUserData(){

		MMUserModel model = null;

		SQLiteDataHelper helper =  getHelperInternal(this);
		try {
			model = helper.getMMUserDAO().queryForId(mSubscriberId);
		} finally {
			if(helper != null) {
				releaseHelperInternal();
			}
		}

		if(model != null){
			int imageId = model.getImageId();
			setTitle(model.getCurrentName(true));
			if (imageId != -1) {
				try {
					TypedValue tv = new TypedValue();
					// If the action bar size cannot be resolved, no logo is set.
					if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
						int margins = (int)getResources().getDimension(R.dimen.base_margin_half);
						// For example, a 168 px action bar with 24 px margins gives a 120 px logo
						// height.
						int logoHeight = actionBarHeight - (margins * 2);
						String path = ImageUtils.getImageFile(imageId).getAbsolutePath();
						Bitmap bitmap = ImageUtils.getResizeBitmapFromUrl(path, logoHeight);
						ActionBar actionBar = getSupportActionBar();
						if (actionBar != null && bitmap != null){
							actionBar.setHomeButtonEnabled(true);
							actionBar.setDisplayShowHomeEnabled(true);
							actionBar.setDisplayUseLogoEnabled(true);
							actionBar.setLogo(new BitmapDrawable(getResources(), ImageUtils.getCroppedBitmap(bitmap)));
							actionBar.setDisplayShowTitleEnabled(true);
						}
                    }
				} catch (NumberFormatException e){
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Runs two queries, one for messages from self to the other user and one for the reverse
	 * direction, then concatenates the results. Every loaded message is flagged as read and
	 * written back, so each reload clears unread state for this chat. Any exception is printed,
	 * and whatever was collected so far, possibly an empty list, is returned.
	 */
	private List<MMChatModel> getMessages(){
		List<MMChatModel> items = new ArrayList<>();

		SQLiteDataHelper helper =  getHelperInternal(this);
		try {
			try {
				int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);

				List <MMChatModel> senderModels = helper.getMessageChatDAO().queryBuilder()
						.orderBy("created", true)
						.where()
						.eq("author_id", selfUserId)
						.and()
						.eq("recipient_id", mSubscriberId)
						.query();

				List <MMChatModel> receiverModels = helper.getMessageChatDAO().queryBuilder()
						.orderBy("created", true)
						.where()
						.eq("author_id", mSubscriberId)
						.and()
						.eq("recipient_id", selfUserId)
						.query();

				items.addAll(senderModels);
				items.addAll(receiverModels);

				for (MMChatModel chatModel : items) {
					chatModel.setAlreadyRead(true);
					helper.getMessageChatDAO().update(chatModel);
				}

				// Sorting is needed because the concatenation puts all sent messages before all
				// received ones; MMChatModel's natural order interleaves them.
				Collections.sort(items);
			} catch (Exception e){
				e.printStackTrace();
			}
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		return items;
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		getUserData();
		updateMessageList();
	}
}
