/*
 * Lets the user write a networking message of up to 500 characters, optionally as a reply and
 * tagged with channels, then sends it and finishes. onCreate wires both send buttons to
 * sendMessage and attaches a text watcher that keeps the counter and button state in line with the
 * length. It also loads the tag list that sendMessage later scans for checked entries. A
 * successful send refetches networking messages before finishing with RESULT_OK, while an
 * authentication failure deletes the stored users and closes. A diff update re-checks in the
 * background that the self user still exists and closes the screen if it does not.
 */
package com.zalsano.vanoord.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.TagsAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.tasks.SendMessageTask;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalizationUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for creating a new networking message or replying to one
 */
public class NetworkingNewMessageActivity extends BaseActivity {

    /**
     * Length limit checked on every text change; above it the create button is disabled and the
     * send button hidden.
     */
    private final int MAX_CHARS = 500;
    private ImageButton btSendMessage;
    private EditText etMessageText;
    private TextView tvMessageCharCount;
    /**
     * Intent extra key for the message being replied to.
     */
    public static final String ARG_PARENT_MESSAGE_ID = "parentMessageId";
    private DrawableAlignedButton btCreateMessage;
    /**
     * Stays -1 when the intent carries no parent id, and is passed to SendMessageTask as is.
     */
    private int mParentMessageId;
    private ListView tagsListView;
    /**
     * The same list instance is handed to TagsAdapter, and sendMessage later reads isChecked on
     * these objects to build the channel ids.
     */
    private List<TagModel> allTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        // One helper serves every database read in onCreate (title, action bar colour, tags) and
        // is released in the finally block, so those reads must stay inside the try.
        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            // A non-empty "title" extra wins; a missing or empty one falls back to
            // LFUtils.getTitle.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(61, helper) : title);

            btCreateMessage = (DrawableAlignedButton) findViewById(R.id.createMessageBtn);

            btCreateMessage.setTextColor(getResources().getColor(R.color.black));

            btCreateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });

            btSendMessage = (ImageButton) findViewById(R.id.send);
            // The cast requires the send button's background to be a GradientDrawable, which is
            // then tinted with the action bar colour.
            final GradientDrawable btn = (GradientDrawable) btSendMessage.getBackground();

            btn.setColor(LFUtils.getActionBarColor(helper));

            btSendMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });

            etMessageText = (EditText) findViewById(R.id.messageText);
            tvMessageCharCount = (TextView) findViewById(R.id.messageCharCount);

            // With 520 characters the watcher shows "520 / 500" as text, disables create and hides
            // send; with 0 it shows "0 / 500" as a hint, enables create and hides send.
            etMessageText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the field's full length rather than relying on the callback's count
                    // arguments.
                    int charsEntered = etMessageText.getText().length();
                    boolean isOverflowed = charsEntered > MAX_CHARS;
                    String text = String.format("%d / %d", charsEntered, MAX_CHARS);
                    if (isOverflowed) {

                        btCreateMessage.setEnabled(false);
                        btSendMessage.setVisibility(View.GONE);

                        tvMessageCharCount.setText(text);
                        // In overflow the count is shown as real text; otherwise it is only a
                        // hint, which renders in the hint style while the text is empty.
                        tvMessageCharCount.setHint("");
                    } else {
                        btCreateMessage.setEnabled(true);
                        btSendMessage.setVisibility(charsEntered > 0 ? View.VISIBLE : View.GONE);

                        tvMessageCharCount.setText("");
                        tvMessageCharCount.setHint(text);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Setting the text runs the watcher once, so the counter hint and button states are
            // initialised before the user types anything.
            etMessageText.setText("");

            mParentMessageId = getIntent().getIntExtra(ARG_PARENT_MESSAGE_ID, -1);

            tagsListView = (ListView) findViewById(R.id.create_message_tags);

            // Tags are filtered by LocalizationUtils and then sorted, so the list relies on
            // TagModel's natural ordering.
            allTags = helper.getTagsDAO().queryForAll();
            LocalizationUtils.filter(allTags);
            Collections.sort(allTags);

            // With no tags the list's parent container is hidden, not just the list.
            if (!allTags.isEmpty()) {
                final TagsAdapter tagAdapter = new TagsAdapter(this, allTags, false, 0);
                tagsListView.setAdapter(tagAdapter);
                tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View item, int i, long l) {
                        tagAdapter.clickOnItem(item);
                    }
                });
            } else {
                ((View)tagsListView.getParent()).setVisibility(View.GONE);
            }

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Checks run in order: a trimmed empty body sets an error on the field, and no network shows a
     * snackbar; only then is the request built.
     */
    private void sendMessage() {
        String message = etMessageText.getText().toString().trim();

        if (message.length() == 0) {
            etMessageText.setError(getResources().getString(R.string.message_body_empty));
            return;
        }

        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }

        // Ids follow allTags order; for example, with tags 3 and 7 checked the array becomes [3,
        // 7].
        List<Integer> channelIds = new ArrayList<>();
        for (TagModel tag : allTags) {
            if (tag.isChecked()) {
                channelIds.add(tag.getId());
            }
        }

        // Unboxes the ids into the int[] that SendMessageTask takes.
        int[] arr = new int[channelIds.size()];
        for (int i=0; i<channelIds.size(); i++) {
            arr[i] = channelIds.get(i);
        }

        new SendMessageTask(this, message, mParentMessageId, arr) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // RESULT_OK is set and the screen closed only after the refetch finishes, so the
                // caller returns to data that already holds the new message.
                if (result.getStatus() == RequestResult.Status.OK) {
                    new FetchNetworkingMessagesTask(NetworkingNewMessageActivity.this, true, true) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            setResult(RESULT_OK, getResultIntent());
                            finish();
                        }
                    }.execute();
                } else if (result.getStatus() == RequestResult.Status.NEED_AUTH) {
                    // On NEED_AUTH every stored user row is deleted before closing; any other
                    // non-OK status leaves the screen open with the text kept.
                    SQLiteDataHelper helper = getHelperInternal(NetworkingNewMessageActivity.this);
                    try {
                        helper.getUsersDAO().delete(helper.getUsersDAO().queryForAll());
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_new_message;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;   //there is no any fade action
    }


    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }


    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }


    /**
     * Runs ensureSelfUserExist off the main thread; a return of -1 counts as a missing self user.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                // The background thread takes its own helper from OpenHelperManager and releases
                // it in finally.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(NetworkingNewMessageActivity.this, SQLiteDataHelper.class);
                try {
                    return NetworkingUtils.ensureSelfUserExist(helper) != -1;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Closes only when a diff-update check actually ran and found no self user.
                if (diffUpdateRun && !aBoolean) {
                    //self user was deleted. Need to exit
                    finish();
                }
            }
        }.execute();
    }
}
