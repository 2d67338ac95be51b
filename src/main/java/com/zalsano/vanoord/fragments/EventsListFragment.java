/*
 * Lists the events chosen by a Mode in a ListView with an empty view. onCreateView builds the
 * views, and onActivityCreated runs the query and attaches an EventsCursorAdapter, so setMode must
 * be called before then. update re-runs the same query and swaps the cursor in place.
 * onDestroyView hands the adapter a null cursor so the current one is let go when the view goes
 * away. Every query opens the database helper and releases it in a finally block.
 */
package com.zalsano.vanoord.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.EventsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;

/**
 * The events of one Mode. Rows open the event's preview, or its details once it is downloaded
 * (EventsCursorAdapter); the host activity must implement EventsCursorAdapter.UpdateFragmentListener.
 */
public class EventsListFragment extends BaseFragment {

    /**
     * FULL - public events that have not ended
     * FILTERS - all events that have not ended
     * FAVORITES - downloaded and favourite events, downloaded ones first
     * PAST - public events that have ended, newest first
     */
    public enum Mode {FULL, FILTERS, FAVORITES, PAST}

    /**
     * Event columns e_*, with the columns c_* of the event's content page as fallback.
     */
    private static final String[] COLUMNS = new String[]{
            "E._id",
            "E.isDownload as isDownload",
            "E.favorite as favorite",
            "EL.localizedPublicEventTitle as e_title",
            "E.startTime as e_start",
            "E.endTime as e_end",
            "E.image as e_image",
            "E.code as e_code",
            "CL.localizedContentPageTitle as c_title",
            "C.startTime as c_start",
            "C.endTime as c_end",
            "C.image as c_image",
            "C.code as c_code"
    };

    /**
     * FULL applies when setMode is never called.
     */
    private Mode mode = Mode.FULL;
    private ListView listView;
    private EventsCursorAdapter adapter;

    /**
     * Returns this so the call can be chained after the constructor. The mode is read only when a
     * query runs, so a later call takes effect at the next update.
     */
    public EventsListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.list1);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity's "title" intent extra is passed on to the adapter; it is null when
        // the extra is absent.
        adapter = new EventsCursorAdapter(getActivity(), getCursor(),
                getActivity().getIntent().getStringExtra("title"));
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // The adapter is null if the view is destroyed before onActivityCreated ran.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            // The mode selects which events are returned and in what order, as described on Mode.
            return helper.getPreparedQueries().getEvents(Global.currentLanguage, mode, null, null, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Reads the events again (after a download, a removal, a favourite change or a diff update).
     */
    public void update() {
        // Does nothing until onActivityCreated has built the adapter, or while the inherited
        // activity field is null.
        if (activity != null && adapter != null) {
            adapter.changeCursor(getCursor());
        }
    }
}
