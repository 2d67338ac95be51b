/*
 * Lists networking users from the database and queries again whenever the search text changes or
 * the screen resumes, swapping each new cursor into the adapter. onCreate makes sure the current
 * user's own record exists and keeps its id for the queries and the adapter. The adapter's
 * invitation, score and chat flags are read from the configuration only once. A row click opens
 * the profile, and a chat button opens a chat with the user id held in the button's tag.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.NetworkingUsersCursorAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.NetworkingProfileFragment;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;

/**
 * Networking users (module 62): every visible attendee by name, narrowed by the search field. A
 * row opens the user's profile, its buttons the chat and the invitation form.
 */
public class ParticipantsUsersActivity extends BaseActivity {

    private ListView listView;
    private EditText searchField;
    private NetworkingUsersCursorAdapter adapter;
    /**
     * Id returned by ensureSelfUserExist; it is passed both to the adapter and to every query in
     * update.
     */
    private int currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");

        listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        searchField = (EditText) findViewById(R.id.search_field);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(62, helper) : title);
            currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
            // Created with no cursor. The first cursor arrives from update in onResume, which
            // always follows onCreate.
            adapter = new NetworkingUsersCursorAdapter(this, null, currentUserId, chatClickListener,
                    ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled"),
                    ConfigUnits.getBoolean(helper, "scoreEnabled"),
                    ConfigUnits.getBoolean(helper, "chatsTabEnabled"));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change of the text runs a fresh query through update.
                update();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A profile opened from here may have changed a favourite or the user's own data.
        update();
    }

    private void update() {
        // The search is trimmed. An empty search passes null instead of a pattern; otherwise it is
        // wrapped in %, so " ann " becomes "%ann%".
        String search = searchField.getText().toString().trim();
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Cursor cursor = helper.getPreparedQueries().getNetworkingUsers(currentUserId, false, true, null,
                    search.isEmpty() ? null : "%" + search + "%", MMUserModel.ORDER_BY_CURRENT_NAME,
                    null, null, null, null, false, false, false, NetworkingUsersCursorAdapter.COLUMNS);
            // changeCursor closes the previous cursor, so each new query replaces the old one
            // without leaving it open.
            adapter.changeCursor(cursor);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the user's id; the own profile opened from the list is shown as others
            // see it.
            startActivityForResult(new Intent(ParticipantsUsersActivity.this, NetworkingProfileActivity.class)
                    .putExtra(NetworkingProfileActivity.ARG_USER_ID, (int) id)
                    .putExtra(NetworkingProfileFragment.ARG_CURRENT_USER_FROM_LIST, true)
                    .putExtra("title", getIntent().getStringExtra("title")), 10001);
        }
    };

    private View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Relies on the clicked view's tag holding the other user's id as an Integer.
            startActivityForResult(new Intent(ParticipantsUsersActivity.this, NetworkingChatActivity.class)
                    .putExtra("user_id", (Integer) view.getTag())
                    .putExtra("title", getIntent().getStringExtra("title")), 0);
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.participants_users_activity;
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
