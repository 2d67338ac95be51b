/*
 * Shows a networking user's profile in a NetworkingProfileFragment, using the user id from the
 * intent or, when none is given, the self user. After diff updates a background query checks
 * whether that user still appears among networking users. If the user is gone, the screen reports
 * a removed result and closes; otherwise the fragment refreshes. Child results marked updated
 * trigger the same check, and removed ones are passed on. On back press the result carries whether
 * the favourite state changed, under result code 10001, which NewsActivity checks.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.NetworkingProfileFragment;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Activity for showing networking user profile
 */
public class NetworkingProfileActivity extends BaseActivity {

    private NetworkingProfileFragment fragment;
    public static final String ARG_USER_ID = "user_id";

    /**
     * Resolved in onCreate from the intent extra or the self user; -1 means unresolved.
     */
    private int currentUserId = -1;

    /**
     * Set when a background check runs and cleared on back press, so a check finishing after the
     * user leaves neither closes the screen nor refreshes the fragment.
     */
    private boolean diffUpdateRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUserId = getIntent().getIntExtra(ARG_USER_ID, -1);

        SQLiteDataHelper helper = getHelperInternal(this);

        String title = getIntent().getStringExtra("title");

        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(62, helper) : title);
            // Only a missing extra falls back to the self user; an explicit extra is used even
            // when its value is -1.
            if (!getIntent().hasExtra(ARG_USER_ID)){
                currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // The fragment is built after the helper is released and replaces whatever is in
        // top_content_container.
        fragment = new NetworkingProfileFragment();
        fragment.setUserId(currentUserId);
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    private void updateFragment() {
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated child result re-runs the existence check; a removed one is passed up and the
        // screen closes.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {


            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;

                // Queries networking users limited to the single id in usersIds; the boolean
                // result is true when at least one row matches.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(NetworkingProfileActivity.this, SQLiteDataHelper.class);
                Cursor usersCursor = null;
                try {
                    Set<Integer> usersIds = new HashSet<>();
                    usersIds.add(currentUserId);
                    usersCursor = helper.getPreparedQueries().getNetworkingUsers(
                            -1,         //searchType
                            false,
                            true,      //showGlobal
                            usersIds, //ids
                            null,   //firstName
                            null,   //lastName
                            null,   //eqType
                            null,   //country
                            null,   //searchString
                            null,   //startLetter
                            true,       //fromFavorite
                            false,      //newMessages,
                            false,      //meetingSchedule
                            "_id");

                    return usersCursor.getCount() != 0;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    // The cursor is closed in the same finally block as the helper release, so it
                    // is closed even when the query or count fails.
                    if (usersCursor != null && !usersCursor.isClosed()) {
                        usersCursor.close();
                    }
                }
            }


            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (diffUpdateRun) {
                    // A missing user yields a removed result for the caller; otherwise the
                    // fragment reloads its data.
                    if (!aBoolean) {
                        setResultRemoved();
                        finish();
                    } else {
                        updateFragment();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        if (fragment != null) {
            // Reuses any intent from getResultIntent so extras already set stay in place, and adds
            // the favourite flag.
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("favorite_is_changed", fragment.isFavoriteChanged());
            // NewsActivity reloads its lists when both the request and result codes are 10001 and
            // "favorite_is_changed" is true.
            setResult(10001, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // The header height drives the action bar animation; it is 0 until the fragment exists.
        return fragment != null ? fragment.getHeaderHeight() : 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }


    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }


    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
