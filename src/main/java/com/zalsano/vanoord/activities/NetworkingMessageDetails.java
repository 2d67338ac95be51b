/*
 * Shows one networking message, loaded from the local database by the id and type passed in the
 * intent, with its author, date, text, favorite stars and a list of replies. onCreate fills the
 * header views and then starts FetchAndUpdateContentTask, which can sync messages first, loads
 * replies from both message tables and builds the reply rows on the UI thread. The Reply button
 * opens the new-message screen, showing a login dialog first when there is no current user, and a
 * successful reply reloads the replies from the local database. A diff-updated result re-syncs and
 * checks whether the message is still listed, closing the screen if it is gone.
 * mFetchAndUpdateContentTask is shared across these paths and is null whenever no reply load is
 * running.
 */
package com.zalsano.vanoord.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.fragments.NetworkingListFragment;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMOtherModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkingMessageDetails extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate and in the profile listeners; ARG_USER_ID is also written
	 * when a reply author's profile is opened.
	 */
	public static final String ARG_MESSAGE_ID = "message_id";
	public static final String ARG_MESSAGE_TYPE = "message_type";
	public static final String ARG_USER_ID = "user_id";

	/**
	 * Separates the reply screen's result from profile screens, which are started with request
	 * code 0.
	 */
	private static final int REQUEST_REPLY = 376;

	// should be set from intent
	private int mMessageId;
	/**
	 * A value of 2 selects the messages_other DAO; any other value, including the default 0,
	 * selects the mb DAO.
	 */
	private int mMessageType;

	/**
	 * Loaded once in onCreate; the favorite and reply listeners and both background tasks
	 * dereference it.
	 */
	private MMBasemodel mMessage;

	private ImageView vLogo;
	private TextView vText;
	private TextView vAuthor;
	private TextView vDate;
	private LinearLayout vCommentsContainer;

	private StarView vFavoriteAdd;
	private StarView vFavoriteRemove;

	private Button vReply;

	/**
	 * Read from the eventsTimeZone config value and used to format both the message date and every
	 * reply date.
	 */
	private String timeZone;

	/**
	 * Set while a reply load is pending; onPostExecute and onCancelled reset it to null, and
	 * onActivityResult starts a reply refresh only when it is null.
	 */
	private FetchAndUpdateContentTask mFetchAndUpdateContentTask;

	/**
	 * The reply button treats -1 as "no user signed in". It is set from ensureSelfUserExist in
	 * onCreate and in the diff update, and from a successful login.
	 */
	private int currentUserId;

	private final View.OnClickListener mProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing extra gives -1, which still goes through checkUserExist; only 0 skips the
			// check.
			int userId = getIntent().getIntExtra(ARG_USER_ID, -1);
			if (userId != 0) {
				if (!NetworkingUtils.checkUserExist(
						NetworkingMessageDetails.this, userId)) {
					return;
				}
			}

			Intent intent = new Intent(NetworkingMessageDetails.this,
					NetworkingProfileActivity.class);
			// Copies every extra of this screen, including ARG_USER_ID, before event_id (default
			// 0) and title are written explicitly.
			intent.putExtras(getIntent());
			intent.putExtra("event_id",
					getIntent().getIntExtra("event_id", 0));
			intent.putExtra("title",
					getIntent().getStringExtra("title"));

			startActivityForResult(intent, 0);
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This helper covers setup only and is released in finally. The listeners below run later
		// and acquire and release their own helper.
		SQLiteDataHelper helper = getHelperInternal(NetworkingMessageDetails.this);
		try {
			String acTitle = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(acTitle)) {
				acTitle = LFUtils.getTitle(61, helper);
			}
			setTitle(acTitle);

			timeZone = ConfigUnits.getString(helper, "eventsTimeZone");

			vLogo = (ImageView) findViewById(R.id.networking_message_logo);
			vLogo.setOnClickListener(mProfileClickListener);

			vText = (TextView) findViewById(R.id.networking_message_text);
			vAuthor = (TextView) findViewById(R.id.networking_message_author);
			vDate = (TextView) findViewById(R.id.networking_message_date);

			vFavoriteAdd = (StarView) findViewById(R.id.networking_message_favorite_add);
			vFavoriteRemove = (StarView) findViewById(R.id.networking_message_favorite_remove);

			vCommentsContainer = (LinearLayout) findViewById(R.id.networking_message_replies);

			vReply = (Button) findViewById(R.id.networking_message_reply);
			vReply.setTextColor(getResources().getColor(R.color.black));

			vFavoriteAdd.setColor(LFUtils.getFavoriteListColor(false, helper,
					this));
			vFavoriteRemove.setColor(LFUtils.getFavoriteListColor(true, helper,
					this));

			vFavoriteAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The model flag is changed before saving, so the stars switch even when the
					// save throws. Only android.database.SQLException is caught.
					mMessage.setFavorite(true);
					SQLiteDataHelper helper = getHelperInternal(NetworkingMessageDetails.this);
					try {
						// The DAO is picked by the model's runtime class, matching the table that
						// onCreate loaded it from.
						if (mMessage instanceof MMmodel) {
							helper.getMessageMbDAO().createOrUpdate(
									(MMmodel) mMessage);
						}
						if (mMessage instanceof MMOtherModel) {
							helper.getMessageOtherDAO().createOrUpdate(
									(MMOtherModel) mMessage);
						}
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} finally {
						if (helper != null) {
							releaseHelperInternal();
						}
					}

					vFavoriteAdd.setVisibility(View.GONE);
					vFavoriteRemove.setVisibility(View.VISIBLE);
				}
			});

			vFavoriteRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMessage.setFavorite(false);

					SQLiteDataHelper helper = getHelperInternal(NetworkingMessageDetails.this);
					try {
						if (mMessage instanceof MMmodel) {
							helper.getMessageMbDAO().createOrUpdate(
									(MMmodel) mMessage);
						}
						if (mMessage instanceof MMOtherModel) {
							helper.getMessageOtherDAO().createOrUpdate(
									(MMOtherModel) mMessage);
						}
					} catch (android.database.SQLException e) {
						e.printStackTrace();
					} finally {
						if (helper != null) {
							releaseHelperInternal();
						}
					}

					vFavoriteAdd.setVisibility(View.VISIBLE);
					vFavoriteRemove.setVisibility(View.GONE);
				}
			});

			vReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On login success the new id is stored, the externallyLoggedIn setting is set
					// to true, and the new-message screen opens. Cancel does nothing.
					if (currentUserId == -1) {
						ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment
								.newInstance(true);
						dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
							@Override
							public void onSuccess(int userId) {
								currentUserId = userId;
								Settings.get().putBoolean(
										"externallyLoggedIn",
										true);
								startNewMessageActivity();
							}

							@Override
							public void onCancel() {
							}
						});
						dialog.show(getSupportFragmentManager(),
								"LOGIN_DIALOG");
					} else {
						startNewMessageActivity();
					}

				}
			});

			currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
			mMessageId = getIntent().getIntExtra(ARG_MESSAGE_ID, 0);
			mMessageType = getIntent().getIntExtra(ARG_MESSAGE_TYPE, 0);

			// Must follow the reads above, because the id and type choose both the table and the
			// row.
			if (mMessageType == 2) {
				mMessage = helper.getMessageOtherDAO().queryForId(mMessageId);
			} else {
				mMessage = helper.getMessageMbDAO().queryForId(mMessageId);
			}

			if (mMessage.getImage() != null) {
				AsyncImageLoader.displayImage(vLogo, mMessage.getImage().getId());
			}

			// Falls back to the foreign author name when authorname is null or empty.
			String author = !TextUtils.isEmpty(mMessage.getAuthorname()) ? mMessage
					.getAuthorname() : mMessage.getForeignauthor();

			Date createdDate = new Date(mMessage.getCreated());

			// Formatted in the event time zone and the current language, then lowercased with
			// every period removed, so a formatted "P.M." would show as "pm".
			vDate.setText(DateUtils
					.format(this, DateUtils.Type.NETWORKING, createdDate, true,
							timeZone, Global.currentLanguage).toLowerCase()
					.replaceAll("\\.", ""));
			vText.setText(mMessage.getText());
			vAuthor.setText(author);

			vFavoriteAdd.setVisibility(mMessage.isFavorite() ? View.GONE
					: View.VISIBLE);
			vFavoriteRemove.setVisibility(mMessage.isFavorite() ? View.VISIBLE
					: View.GONE);
		} catch (Exception e) {
			// Setup errors are only printed and the activity continues to the task start below.
			e.printStackTrace();
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		// The first load syncs from the server before reading replies, and cancelling its progress
		// dialog closes the screen.
		mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(this,
				mMessage.getId(), true, true);
		mFetchAndUpdateContentTask.safeExecute();
	}

	private void startNewMessageActivity() {
		Intent newMsgAct = new Intent(this, NetworkingNewMessageActivity.class);
		newMsgAct.putExtra("parentMessageId",
				mMessage.getId());
		newMsgAct.putExtra("title",
				getIntent().getStringExtra("title"));
		startActivityForResult(newMsgAct, REQUEST_REPLY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A diff-updated result takes priority and returns early, so the reply refresh below is
		// not also started.
		if (isResultUpdated(data)) {
			onPerformDiffUpdatedResult();
			return;
		}

		// if a reply was added - start new fetchAndUpdateTask
		if (requestCode == REQUEST_REPLY && resultCode == RESULT_OK) {
			// No refresh starts while another load is running. This one reads only the local
			// database, and cancelling it keeps the screen open.
			if (mFetchAndUpdateContentTask == null) {
				mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(
						this, mMessage.getId(), false, false);
				mFetchAndUpdateContentTask.safeExecute();
			}
		}
	}

	/**
	 * Rebuilds the reply list from scratch each call. The divider is hidden when there are no
	 * replies, and each row is followed by a 1-pixel grey line.
	 */
	private void populateComments(List<MMBasemodel> comments) {
		vCommentsContainer.removeAllViews();
		findViewById(R.id.divider).setVisibility(
				comments.isEmpty() ? View.GONE : View.VISIBLE);
		for (MMBasemodel comment : comments) {

			final View vComment = getLayoutInflater().inflate(
					R.layout.networking_message_row, vCommentsContainer, false);

			ImageView vImage = (ImageView) vComment.findViewById(R.id.image);
			TextView vRowAuthor = (TextView) vComment
					.findViewById(R.id.networking_row_author);
			TextView vRowDate = (TextView) vComment
					.findViewById(R.id.networking_row_date);
			TextView vRowText = (TextView) vComment
					.findViewById(R.id.networking_row_text);
			// Reply rows never show favorite stars.
			vComment.findViewById(R.id.networking_row_favorite_add)
					.setVisibility(View.GONE);
			vComment.findViewById(R.id.networking_row_favorite_remove)
					.setVisibility(View.GONE);
			// Only replies whose type is not 2 and that have an image get one loaded.
			if (comment.getMessageType() != 2
					&& comment.getImage() != null) {
				// image
				AsyncImageLoader.displayImage(vImage, comment.getImage()
						.getId());
			}
			vRowAuthor
					.setText(!TextUtils.isEmpty(comment.getAuthorname()) ? comment
							.getAuthorname() : comment.getForeignauthor());
			vRowDate.setText(DateUtils.format(this, DateUtils.Type.NETWORKING,
					new Date(comment.getCreated()), true, timeZone,
					Global.currentLanguage).toLowerCase()
					.replaceAll("\\.", ""));
			vRowText.setText(comment.getText());

			// The click listener reads the model back from this tag.
			vComment.setTag(comment);

			vComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MMBasemodel message = (MMBasemodel) v.getTag();
					// Unlike the header logo listener, this passes only the author id plus
					// event_id and title, not this screen's extras.
					int userId = message.getAuthorId();
					if (userId != 0) {
						if (!NetworkingUtils.checkUserExist(
								NetworkingMessageDetails.this, userId)) {
							return;
						}
					}

					Intent intent = new Intent(NetworkingMessageDetails.this,
							NetworkingProfileActivity.class);
					intent.putExtra(ARG_USER_ID, userId);
					intent.putExtra(
							"event_id",
							getIntent().getIntExtra(
									"event_id", 0));
					intent.putExtra(
							"title",
							getIntent().getStringExtra(
									"title"));

					startActivityForResult(intent, 0);
				}
			});

			vCommentsContainer.addView(vComment);

			// Divider
			View view = new View(this);
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			view.setBackgroundColor(getResources().getColor(R.color.grey));
			vCommentsContainer.addView(view);
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		// In the background: sync messages, query both tables for this message id with the ALL
		// list type for the current user, and report whether either query returned a row, meaning
		// the message is still listed.
		new BaseAsyncTask<Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				diffUpdateRun = true;
				SQLiteDataHelper helper = OpenHelperManager.getHelper(
						NetworkingMessageDetails.this,
						SQLiteDataHelper.class);
				Cursor mb = null;
				Cursor other = null;
				try {
					currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
					FetchNetworkingMessagesTask.fetchMessagesSync(
							NetworkingMessageDetails.this, helper, true);
					Set<Integer> ids = new HashSet<>();
					ids.add(mMessageId);
					mb = helper
							.getPreparedQueries()
							.getNetworkingPublicMessages(
									"messages_mb",
									NetworkingListFragment.NetworkingListType.ALL,
									currentUserId,
									ids,
									null, false, "_id");
					other = helper
							.getPreparedQueries()
							.getNetworkingPublicMessages(
									"messages_other",
									NetworkingListFragment.NetworkingListType.ALL,
									currentUserId,
									ids,
									null, false, "_id");
					// MergeCursor's count is the sum of both cursors, so 0 + 1 = 1 gives true. The
					// count is taken before finally closes both cursors.
					return new MergeCursor(new Cursor[] {
							mb, other
					}).getCount() != 0;
				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
					if (mb != null && !mb.isClosed()) {
						mb.close();
					}
					if (other != null && !other.isClosed()) {
						other.close();
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (diffUpdateRun) {
					// When the message is still listed, replies are reloaded without another sync,
					// and cancelling closes the screen. Otherwise the screen reports removal and
					// finishes.
					if (result) {
						// The field is overwritten without cancelling any load it still refers to.
						mFetchAndUpdateContentTask = null;
						mFetchAndUpdateContentTask = new FetchAndUpdateContentTask(
								NetworkingMessageDetails.this,
								NetworkingMessageDetails.this.mMessage
										.getId(), false, true);
						mFetchAndUpdateContentTask.safeExecute();
					} else {
						setResultRemoved();
						finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * needFetchMessages decides whether messages are synced from the server before replies are
	 * read. finishActivityOnCancel decides whether cancelling closes the screen.
	 */
	private class FetchAndUpdateContentTask extends
			AsyncTaskCompat<Void, Void, List<MMBasemodel>> {
		private Context mContext;
		private CustomProgressDialog progress;
		private int messageId;
		private boolean needFetchMessages;
		private boolean finishActivityOnCancel;

		public FetchAndUpdateContentTask(Context ctx, int messageId,
				boolean needFetchMessages, boolean finishActivityOnCancel) {
			this.mContext = ctx;
			this.messageId = messageId;
			this.needFetchMessages = needFetchMessages;
			this.finishActivityOnCancel = finishActivityOnCancel;
		}

		@Override
		protected void onPreExecute() {
			progress = new CustomProgressDialog(mContext);
			// Cancelling the dialog cancels the task with interruption and clears the dialog, so
			// onCancelled does not dismiss it again.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					progress = null;

					if (finishActivityOnCancel && !isFinishing()) {
						finish();
					}
				}

			});
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<MMBasemodel> doInBackground(Void... params) {
			SQLiteDataHelper helper = OpenHelperManager.getHelper(mContext,
					SQLiteDataHelper.class);
			try {
				if (needFetchMessages) {
					FetchNetworkingMessagesTask.fetchMessagesSync(mContext,
							helper, true);
				}

				try {
					// An interrupt, such as the one from cancel(true), just ends this 300 ms pause
					// early.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// ignored
				}

				List<MMBasemodel> comments = new ArrayList<MMBasemodel>();
				// Replies are rows in either table whose parent_msg_id equals this message id. The
				// merged list is sorted by MMBasemodel's natural ordering. On SQLException the
				// list holds whatever was added before the failure, possibly nothing.
				try {
					List<MMmodel> mbComments = helper.getMessageMbDAO()
							.queryBuilder().where()
							.eq("parent_msg_id", messageId).query();
					List<MMOtherModel> otherComments = helper
							.getMessageOtherDAO().queryBuilder().where()
							.eq("parent_msg_id", messageId).query();

					comments.addAll(mbComments);
					comments.addAll(otherComments);
					Collections.sort(comments);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				return comments;
			} finally {
				if (helper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}

		@Override
		protected void onPostExecute(List<MMBasemodel> comments) {
			// Runs on the UI thread and clears the shared field, so a later reply result can start
			// a new load.
			populateComments(comments);
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			mFetchAndUpdateContentTask = null;
		}

		@Override
		protected void onCancelled(List<MMBasemodel> result) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
			mFetchAndUpdateContentTask = null;
			// The isFinishing check keeps finish from running again when the dialog's cancel
			// listener has already called it.
			if (finishActivityOnCancel && !isFinishing()) {
				finish();
			}
		}
	}

	/**
	 * Fixed answers to BaseActivity: the action bar is shown, there is no top-image height for its
	 * animation, the layout comes from networking_message_details, and this counts as a details
	 * screen.
	 */
	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.networking_message_details;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}
}
