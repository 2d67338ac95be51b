/*
 * Lists polls from a cursor that the database helper returns, showing each poll's title and a
 * badge for polls the user voted in. Before the list is built, votes that could not be sent
 * earlier are sent. Tapping a row opens PollActivity for that poll. Any result coming back from it
 * reloads the cursor, so a new vote shows its badge.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;

/**
 * The event's polls (module 39), or those of one series ("seriesId", module 69), each marked when
 * the user voted in it; a poll opens in PollActivity.
 */
public class PollsActivity extends BaseActivity {

    /**
     * "_id" must be present because SimpleCursorAdapter takes the row id from it, and that id
     * reaches onItemClick as the poll id.
     */
    private static final String[] COLUMNS = {"_id", "title", "voted"};

    private SimpleCursorAdapter adapter;
    private int seriesId;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays -1 when the intent has no "seriesId". The value is passed unchanged to getPolls as
        // its series argument.
        seriesId = getIntent().getIntExtra("seriesId", -1);
        String titleExtra = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing or empty "title" extra falls back to the module 39 title. Whichever title
            // results is also handed on to PollActivity.
            title = TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(39, helper) : titleExtra;
            // votes kept while they could not be sent go out now
            helper.getPreparedQueries().sendNotSendPollsToServer(this, NetworkingUtils.ensureSelfUserExist(helper));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setEmptyView(findViewById(R.id.empty_view));
        // Flags 0 turn off automatic requery. The list is refreshed only by changeCursor in
        // onActivityResult.
        adapter = new SimpleCursorAdapter(this, R.layout.poll_list_row, getCursor(),
                new String[]{"title", "voted"}, new int[]{R.id.title, R.id.poll_voted}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the voted view is handled here: a value of 1 shows the badge and any other
                // value hides it. Returning false for every other view lets the adapter bind
                // "title" as text.
                if (view.getId() == R.id.poll_voted) {
                    view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
                    return true;
                }
                return false;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's "_id" value, narrowed from long to int.
                startActivityForResult(new Intent(PollsActivity.this, PollActivity.class)
                        .putExtra("id", (int) id)
                        .putExtra("title", title), 10001);
            }
        });
    }

    /**
     * The cursor is returned after the helper is released. From then on the adapter owns it, and
     * changeCursor closes it when it is replaced.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getPolls(Global.currentLanguage, -1, seriesId, -1, null, false, false,
                    false, 0, null, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for every request code and result code, so a vote cast in PollActivity shows
        // here on return.
        adapter.changeCursor(getCursor());
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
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
