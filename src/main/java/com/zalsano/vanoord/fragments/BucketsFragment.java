/*
 * Lists buckets, either ongoing or completed, in a ListView. setMode must run before
 * onActivityCreated. That method reads the user token and the "eventsTimeZone" setting and builds
 * a BucketCursorAdapter over getCursor. update swaps in a fresh cursor built from the same
 * settings. For the user's own buckets, getCursor replaces the user id with the one from
 * NetworkingUtils.ensureSelfUserExist. A tapped row opens a details activity with request code
 * 10001.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BucketDetailsActivity;
import com.zalsano.vanoord.activities.BucketOtherDetailsActivity;
import com.zalsano.vanoord.adapters.BucketCursorAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BucketsFragment extends BaseFragment {
    private BucketCursorAdapter adapter;
    private Mode mode = Mode.ON_GOING;
    private boolean isMyBuckets;
    private int userId;
    private ListView listView;
    private String userToken;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the cursor's _id, cast to int. The host intent's "title" is passed on
            // unchanged.
            startActivityForResult(new Intent(getActivity(), isMyBuckets ? BucketDetailsActivity.class : BucketOtherDetailsActivity.class).
                    putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);

        }
    };

    public BucketsFragment setMode(Mode mode, int userId, boolean isMyBuckets) {
        this.mode = mode;
        // -1 becomes 0, so setMode(COMPLETED, -1, false) queries user 0.
        this.userId = userId == -1 ? 0 : userId;
        this.isMyBuckets = isMyBuckets;
        return this;
    }

    /**
     * _id comes first because cursor adapters and the click listener's id rely on it.
     */
    public static String[] COLUMNS = new String[]{"_id", "achievedDate", "status", "title"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dataHelper = getHelperInternal();
        try {
            // The token must be set before getCursor runs, because the query uses it.
            userToken = NetworkingUtils.getUserToken();
            adapter = new BucketCursorAdapter(getActivity(),
                    getCursor(),
                    mode,
                    ConfigUnits.getString(dataHelper, "eventsTimeZone"), isMyBuckets);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);
        } finally {
            // This releases only the helper taken above. getCursor takes and releases its own,
            // which keeps the count balanced.
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper dataHelper = getHelperInternal();
        try {
            if (isMyBuckets) {
                int userId = NetworkingUtils.ensureSelfUserExist(dataHelper);
                // The same -1 to 0 mapping as in setMode. It overwrites any id given there.
                this.userId = userId == -1 ? 0 : userId;
            }

            return dataHelper.getPreparedQueries().getBuckets(-1, userId, userToken, !isMyBuckets, mode, COLUMNS);
        } finally {
            if (dataHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    public void update() {
        // Before onActivityCreated the adapter is null, so the call does nothing.
        if (adapter != null) adapter.changeCursor(getCursor());
    }

    public enum Mode {
        ON_GOING, COMPLETED
    }
}
