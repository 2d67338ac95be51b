/*
 * Shows timeline messages from the local database, chosen by a fixed mode, an optional search text
 * and an event id. getCursor builds the message cursor, onActivityCreated hands it to a
 * TimeLineCursorAdapter, and update or updateSearch swap in a fresh one. getCursor also sets
 * subTitle, which the host reads through getSubTitle. A swipe only calls the checkNewMessages
 * callback, so the host must call hideRefresh to stop the spinner.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.TimeLineMessageDetailsActivity;
import com.zalsano.vanoord.adapters.TimeLineCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TimeLineListFragment extends BaseFragment {

    /**
     * FAVORITE and MY become flags to getTimeLineMessages, while FILTERS also requires active tag
     * filters or the list is empty.
     */
    public enum Mode {
        ALL, FAVORITE, MY, FILTERS
    }

    private static final String ARG_TYPE = "mode";
    private static final String ARG_TITLE = "title";
    private Mode mode;
    private SwipeRefreshLayout refresh;
    private ListView list;
    private String title, subTitle;
    /**
     * Search pattern wrapped in percent signs, or null for no search, passed as-is to
     * getTimeLineMessages.
     */
    private String currentQuery;
    private int eventId;
    private UpdateInterface userLoggedInListenerForActivity;
    private UpdateInterface checkNewMessages;
    private UpdateInterface updateFragmentListener;

    public void setCheckNewMessages(UpdateInterface checkNewMessages) {
        this.checkNewMessages = checkNewMessages;
    }

    public void setUserLoggedInListenerForActivity(UpdateInterface userLoggedInListenerForActivity) {
        this.userLoggedInListenerForActivity = userLoggedInListenerForActivity;
    }

    public void setUpdateFragmentListener(UpdateInterface listener) {
        this.updateFragmentListener = listener;
    }

    /**
     * A fixed forwarder handed to the adapter, so the activity listener can be set or replaced
     * later; it does nothing while none is set.
     */
    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            if (userLoggedInListenerForActivity != null) {
                userLoggedInListenerForActivity.update();
            }
        }
    };

    private TimeLineCursorAdapter adapter;

    public TimeLineListFragment() {
    }

    /**
     * onCreate reads these arguments back without a null check, so instances should come from this
     * factory.
     */
    public static TimeLineListFragment newInstance(Mode type, String title, int eventId) {
        TimeLineListFragment fragment = new TimeLineListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        args.putInt("event_id", eventId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mode = (Mode) args.getSerializable(ARG_TYPE);
        title = args.getString(ARG_TITLE);
        // 0 means no event; getCursor passes eventId != 0 as a separate flag to the tag queries.
        eventId = args.getInt("event_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.timeline_list, container, false);

        list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemClickListener(onItemClickListener);
        list.setEmptyView(view.findViewById(R.id.empty_view));
        ((TextView) view.findViewById(R.id.empty_view)).setText(getString(R.string.timeline_nothing_to_show));

        refresh = (SwipeRefreshLayout) view.findViewById(R.id.networking_list_refresh);
        refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light, R.color.holo_blue_light, R.color.holo_orange_light);
        // The refresh only asks the host to check for new messages; the spinner keeps running
        // until hideRefresh is called.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (checkNewMessages != null) {
                    checkNewMessages.update();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper helper = getHelperInternal();

        try {
            // The title given to the adapter comes from the host activity's "title" extra, not
            // from this fragment's title argument.
            adapter = new TimeLineCursorAdapter(getActivity(), getCursor(), getActivity().getIntent().getStringExtra("title"), userLoggedInListener, eventId);

            list.setAdapter(adapter);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void hideRefresh() {
        if (refresh != null) {
            refresh.setRefreshing(false);
        }
    }

    public void update() {
        if (adapter != null) {
            // changeCursor closes the previous cursor; a null from getCursor leaves the list empty
            // and shows the empty view.
            adapter.changeCursor(getCursor());
        }

    }

    /**
     * For example "bus" becomes "%bus%"; an empty or null search clears the filter, and the list
     * reloads at once.
     */
    public void updateSearch(String search) {
        if (!TextUtils.isEmpty(search)) {
            this.currentQuery = "%" + search + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    /**
     * Opens and releases its own helper on each call, and in FILTERS mode may return null,
     * clearing subTitle.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        Cursor data = null, data2;

        try {

            int selfId;
            Set<Integer> favIds = null;

            if (mode == Mode.FILTERS) {
                // This first group cursor is only used for its row count; count > 0 is passed as
                // the last flag to both tag queries.
                data = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, true, false);
                int count = data.getCount();

                Set<Integer> allFiltersIds = helper.getPreparedQueries().tagsByActionType(66, null, null, eventId, eventId != 0, Global.currentLanguage, true, false, false, null, count > 0);

                // No filter tags at all, so nothing is shown.
                if (allFiltersIds.isEmpty()) {
                    subTitle = null;
                    return null;
                }

                data2 = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, allFiltersIds, false, true);

                // data now refers to the filtered group cursor, which is closed before the method
                // returns.
                data = data2;

                // Same query as above with the eighth argument set to true; the result is the tag
                // set that restricts messages, and an empty set means no filter is switched on.
                favIds = helper.getPreparedQueries().tagsByActionType(66, null, null, eventId, eventId != 0, Global.currentLanguage, true, true, false, null, count > 0);
                if (!favIds.isEmpty()) {
                    subTitle = getString(R.string.tags_filter_on);
                } else {
                    subTitle = null;
                    return null;
                }
            }

            // Makes sure a row for the current user exists and returns its id, which the message
            // query needs.
            selfId = NetworkingUtils.ensureSelfUserExist(helper);

            data2 = helper.getPreparedQueries()
                    .getTimeLineMessages(
                            selfId, mode == Mode.FAVORITE, mode == Mode.MY,
                            mode == Mode.FILTERS ? favIds : null,
                            currentQuery, eventId, TimeLineCursorAdapter.COLUMNS);

            // The group cursor was only needed to compute ids, so only the message cursor leaves
            // this method.
            if (data != null) {
                data.close();
            }

            return data2;

        } finally {
            // Covers early returns and exceptions; the isClosed check skips the cursor already
            // closed on the normal path.
            if (data != null && !data.isClosed()) {
                data.close();
            }

            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * mode is set only in onCreate, so outside FILTERS this stays null.
     */
    public String getSubTitle() {
        return subTitle;
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is cast to the message id, and the request code 10001 returns the result
            // to this fragment.
            startActivityForResult(new Intent(getActivity(), TimeLineMessageDetailsActivity.class).
                            putExtra("id", (int)id).
                            putExtra("event_id", eventId).
                            putExtra("title", title)
                    , 10001);
        }
    };

}
