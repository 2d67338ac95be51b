/*
 * Shows the users matched with one user id in a list: a background task fetches the matches, then
 * the rows are read from the local database. The user id comes from the fragment arguments on
 * first creation and from saved state after that. Loading starts from onActivityCreated or update,
 * but only while the views exist and no fetch is running. The task's completion or cancellation
 * switches the layout between the progress, empty and list views. Tapping a row opens a profile
 * screen, and the adapter's chat control opens a chat screen; both forward the host activity's
 * "title" extra.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.NetworkingChatActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.adapters.NetworkingUsersCursorAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.tasks.FetchMMUserMatchesTask;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class MatchedUsersListFragment extends BaseFragment {

    /**
     * Set true in onActivityCreated and false in onDestroyView, so setDataAsync only touches the
     * views while they are set up.
     */
    private boolean readyForDataLoading = false;
    private static final String ARG_USER_ID = "user_id";
    private int argUserId;
    private View vUpdateProgress;
    private View vNoMatches;
    private View vContent;
    private FetchMMUserMatchesTask mSelectDataTask;
    private ListView vListUsers;
    /**
     * The clicked view's tag must hold the other user's id as an Integer, or the cast throws; the
     * listener is handed to the adapter in populateMatches and starts the chat with request code
     * 0.
     */
    private View.OnClickListener mChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getActivity(), NetworkingChatActivity.class);
            i.putExtra("user_id", (Integer) view.getTag());
            i.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            getActivity().startActivityForResult(i, 0);
        }
    };
    /**
     * Uses the row id the list reports for the tapped item, narrowed to int, as the profile's user
     * id; the request code 10001 lets the host tell this result apart.
     */
    private AdapterView.OnItemClickListener onItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent(getActivity(), NetworkingProfileActivity.class);
            intent.putExtra("user_id", (int) l);
            intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
            getActivity().startActivityForResult(intent, 10001);
        }
    };

    /**
     * Putting the id into the arguments lets onCreate read it back when the framework recreates
     * the fragment; onCreate expects arguments to be set this way, since it reads them unchecked
     * when there is no saved state.
     */
    public static MatchedUsersListFragment newInstance(int userId) {
        MatchedUsersListFragment fragment = new MatchedUsersListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            this.argUserId = getArguments().getInt(ARG_USER_ID);
        else
            this.argUserId = savedInstanceState.getInt(ARG_USER_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated only once and reused on later view creations. The reused view
        // is first removed from the container so it can be returned without already having a
        // parent. It starts with the list hidden and the no-matches view shown.
        if (vContent == null) {
            vContent = inflater.inflate(R.layout.fragment_matched_users, container, false);
            vUpdateProgress = vContent.findViewById(R.id.progress);
            vNoMatches = vContent.findViewById(R.id.no_data);
            vListUsers = (ListView) vContent.findViewById(R.id.list);
            vListUsers.setVisibility(View.GONE);
            vNoMatches.setVisibility(View.VISIBLE);
            vUpdateProgress.setVisibility(View.GONE);
        } else {
            container.removeView(vContent);
        }
        return vContent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_USER_ID, this.argUserId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Goes through the same guards as setDataAsync, so the call is ignored while a fetch is
     * running or before onActivityCreated.
     */
    public void update() {
        setDataAsync(argUserId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readyForDataLoading = true;
        setDataAsync(argUserId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        readyForDataLoading = false;
        // Cancelling and clearing the task lets the next onActivityCreated start a new fetch,
        // because setDataAsync refuses while a task is held.
        if (mSelectDataTask != null) {
            mSelectDataTask.cancel(true);
            mSelectDataTask = null;
        }
    }

    /**
     * At most one fetch runs at a time. Both callbacks clear mSelectDataTask so that a later call
     * can fetch again. The progress view stays visible until one of the callbacks swaps the state.
     */
    private void setDataAsync(int userId) {
        if (mSelectDataTask != null || !readyForDataLoading)
            return;
        vUpdateProgress.setVisibility(View.VISIBLE);
        mSelectDataTask = new FetchMMUserMatchesTask(getActivity(), null) {

            @Override
            protected void onPostExecute(List<Integer> ids) {
                mSelectDataTask = null;
                // The returned ids only choose the state; populateMatches reads the matched users
                // again from the database for the list.
                if (ids.size() > 0) {
                    populateMatches();
                } else {
                    showNoMatches();
                }
            }

            @Override
            protected void onCancelled() {
                mSelectDataTask = null;
                showNoMatches();
            }
        };
        // The user id is the task's only parameter.
        mSelectDataTask.safeExecute(new Integer[]{userId});
    }

    private void showNoMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.VISIBLE);
        vListUsers.setVisibility(View.GONE);
    }

    /**
     * Each getHelper is paired with releaseHelper in the finally block. The cursor handed to the
     * adapter stays in use after the helper is released. The invitation and score flags are read
     * from the stored configuration on every call.
     */
    private void populateMatches() {
        vUpdateProgress.setVisibility(View.GONE);
        vNoMatches.setVisibility(View.GONE);
        vListUsers.setVisibility(View.VISIBLE);
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            Cursor mAllChatsCursor = dataHelper.getPreparedQueries().selectMatchedUsers(argUserId, NetworkingUsersCursorAdapter.COLUMNS);
            vListUsers.setAdapter(new NetworkingUsersCursorAdapter(getActivity(), mAllChatsCursor, argUserId, mChatClickListener,
                    ConfigUnits.getBoolean(dataHelper, "networkingInvitationsEnabled"), ConfigUnits.getBoolean(dataHelper, "scoreEnabled"),
                    true));
            vListUsers.setOnItemClickListener(onItemClickListener);
        } finally {
            if (dataHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
