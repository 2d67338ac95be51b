/*
 * Builds the answer radio buttons once from the database. showPoll then shows the poll texts and
 * the voted state, and runs again after every change of that state. A vote is always stored
 * locally through keepVote, flagged as not sent when there is no network or the server call fails.
 * storeVoted writes the voted flag, the not-sent flag and the chosen answer. The server check
 * started in onCreate can overwrite the stored voted state, but not while a local vote still waits
 * to be sent.
 */
package com.zalsano.vanoord.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.CheckIfVotedTask;
import com.zalsano.vanoord.tasks.SendVoteTask;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

/**
 * One poll (module 39): its question and answers, and the user's vote. Started with the poll
 * "id", or without one when the event has a single poll. Whether the user voted is kept on the
 * device and asked from the server (CheckIfVotedTask) when the screen opens; a poll voted in
 * shows its thank-you texts instead of the vote button.
 */
public class PollActivity extends BaseActivity {

    private TextView pollTitle, description, votedText;
    private RadioGroup answers;
    private Button vote;
    private int pollId;
    /**
     * Id of the user's own record from ensureSelfUserExist, sent with both server tasks.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pollTitle = (TextView) findViewById(R.id.poll_title);
        description = (TextView) findViewById(R.id.poll_description);
        answers = (RadioGroup) findViewById(R.id.poll_answers);
        vote = (Button) findViewById(R.id.poll_vote);
        votedText = (TextView) findViewById(R.id.poll_voted);
        vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVote();
            }
        });

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String title = getIntent().getStringExtra("title");
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(39, helper) : title);
            userId = NetworkingUtils.ensureSelfUserExist(helper);
            // -1 means no poll id was given; the first stored poll is used instead.
            pollId = getIntent().getIntExtra("id", -1);
            if (pollId == -1) {
                pollId = helper.getPollDao().queryForAll().get(0).getId();
            }
            // The answers are added here only, once; showPoll later just enables or disables these
            // same buttons.
            showAnswers(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Runs after the helper is released, because showPoll takes its own helper.
        showPoll();

        new CheckIfVotedTask(this, userId, pollId) {
            @Override
            protected void onPostExecute(Boolean voted) {
                super.onPostExecute(voted);
                // null: the server could not be asked, the stored state stays;
                // a vote kept as not sent stays until it is sent
                if (voted != null && (voted || !isVoteNotSent())) {
                    // Passing -1 leaves the stored answers as they are, and the not-sent flag is
                    // cleared. Example: the server reports a vote, so the poll is stored as voted
                    // and sent.
                    storeVoted(voted, -1, false);
                    showPoll();
                }
            }
        }.execute();
    }

    private boolean isVoteNotSent() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Reads the flag fresh from the database, because the check task may finish after a
            // vote was stored.
            return helper.getPollDao().queryForId(pollId).isNotSent();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void showAnswers(SQLiteDataHelper helper) {
        Cursor cursor = helper.getPreparedQueries().getPollAnswers(Global.currentLanguage, -1, pollId, false,
                "L._id", "title", "checked");
        try {
            while (cursor.moveToNext()) {
                RadioButton answer = new RadioButton(this);
                // Each radio button's id is the answer's row id, so getCheckedRadioButtonId in
                // sendVote yields the answer id directly.
                answer.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                answer.setText(cursor.getString(cursor.getColumnIndex("title")));
                answers.addView(answer);
                // An answer stored as chosen is checked again, so a poll already voted in shows
                // its choice.
                if (cursor.getInt(cursor.getColumnIndex("checked")) == 1) {
                    answers.check(answer.getId());
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Shows the poll's texts and, once voted, its thank-you texts in place of the vote button.
     */
    private void showPoll() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // a vote not sent yet keeps its poll among the not-sent ones
            boolean notSent = helper.getPollDao().queryForId(pollId).isNotSent();
            cursor = helper.getPreparedQueries().getPolls(Global.currentLanguage, pollId, -1, -1, null, notSent, false,
                    false, 0, null, "title", "description", "thanksTitle", "thanksDescription", "voted");
            // With no matching row the views keep whatever they showed before.
            if (cursor.moveToFirst()) {
                pollTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
                description.setText(cursor.getString(cursor.getColumnIndex("description")));
                boolean voted = cursor.getInt(cursor.getColumnIndex("voted")) == 1;
                vote.setVisibility(voted ? View.GONE : View.VISIBLE);
                // Once voted, every answer is disabled and the vote button is hidden, so the
                // choice can no longer change.
                for (int i = 0; i < answers.getChildCount(); i++) {
                    answers.getChildAt(i).setEnabled(!voted);
                }
                votedText.setVisibility(voted ? View.VISIBLE : View.GONE);
                if (voted) {
                    String thanksTitle = cursor.getString(cursor.getColumnIndex("thanksTitle"));
                    String thanksDescription = cursor.getString(cursor.getColumnIndex("thanksDescription"));
                    // Example: with no thanks title the default poll_voted text shows. A title
                    // without a description shows the title alone, and both together give two
                    // lines.
                    votedText.setText(TextUtils.isEmpty(thanksTitle) ? getString(R.string.poll_voted)
                            : TextUtils.isEmpty(thanksDescription) ? thanksTitle : thanksTitle + "\n" + thanksDescription);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Stores whether the user voted, whether that vote still waits to be sent and, when answerId
     * is not -1, that answer as the chosen one.
     */
    private void storeVoted(boolean voted, int answerId, boolean notSent) {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            PollModel poll = helper.getPollDao().queryForId(pollId);
            poll.setVoted(voted);
            poll.setNotSent(notSent);
            helper.getPollDao().update(poll);
            // -1 leaves the stored answers unchanged; only a real answer id is marked as checked.
            if (answerId != -1) {
                PollAnswerModel answer = helper.getPollAnswerDao().queryForId(answerId);
                answer.setChecked(true);
                helper.getPollAnswerDao().update(answer);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void sendVote() {
        final int answerId = answers.getCheckedRadioButtonId();
        // -1 means no answer is chosen: a snackbar asks for one, and nothing is stored.
        if (answerId == -1) {
            CancelableSnackBar.show(getView(), this, R.string.poll_choose_answer, 0).show();
            return;
        }
        // When offline, the vote is kept at once as not sent, without trying the server.
        if (!Network.isNetworkAvailable(this)) {
            keepVote(answerId, true);
            return;
        }
        new SendVoteTask(this, userId, pollId, answerId) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A null or false result counts as not sent. Either way the poll is shown as
                // voted.
                keepVote(answerId, result == null || !result);
            }
        }.execute();
    }

    /**
     * Shows the poll as voted. A vote not sent yet goes out when the polls list opens again
     * (PreparedQueries.sendNotSendPollsToServer).
     */
    private void keepVote(int answerId, boolean notSent) {
        // The order matters: the state is stored before showPoll reads it back from the database.
        storeVoted(true, answerId, notSent);
        setResultUpdated();
        showPoll();
    }

    @Override
    public int getContentViewId() {
        return R.layout.poll_details;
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
        return false;
    }
}
