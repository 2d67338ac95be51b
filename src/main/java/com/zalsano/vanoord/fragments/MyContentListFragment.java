/*
 * Lists the "my content" entries for one event in the current language, read into a cursor from
 * the local database, and opens an entry when tapped. setData stores the mode and event id before
 * the fragment is attached. onCreate restores the event id from saved state, and onActivityCreated
 * builds the adapter on a fresh cursor. After that, update swaps in a newly queried cursor.
 */
package com.zalsano.vanoord.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.MyContentCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ActivityUnits;

public class MyContentListFragment extends BaseFragment {

    /**
     * Stays null until onActivityCreated, which update relies on to skip refreshes before the list
     * is set up.
     */
    private MyContentCursorAdapter adapter;
    private ListView listView;
    /**
     * Columns requested from getMyContent; "_id" supplies the row id that the click listener
     * passes on.
     */
    private final String[] COLUMNS = {
            "title",
            "_id",
            "fileUrl",
            "url",
    };

    private Mode mode = Mode.FULL;
    private int eventId;

    /**
     * Must be called before the fragment is attached. eventId is kept in the instance state so it
     * survives recreation.
     */
    public MyContentListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    public enum Mode {
        FULL
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The current eventId is the default, so a value set through setData survives if the saved
        // bundle lacks the key.
        if (savedInstanceState != null)
            eventId = savedInstanceState.getInt("eventId", eventId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventId", eventId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.my_content_activity, container, false);
        listView = (ListView) v.findViewById(R.id.items_container);
        // The ListView shows this view by itself whenever the adapter has no rows.
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new MyContentCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is narrowed to int and passed on as the content id.
            ActivityUnits.tryOpenMyContent(view, (int) id);
        }
    };

    /**
     * The helper is released before the caller uses the returned cursor, which the adapter then
     * keeps.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dataHelper = getHelperInternal();
        try {
            return dataHelper.getPreparedQueries().getMyContent(Global.currentLanguage, true, -1, eventId, null, COLUMNS);
        } finally {
            if (dataHelper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Does nothing before onActivityCreated; otherwise it re-runs the query and hands the new
     * cursor to the adapter.
     */
    public void update() {
        if (adapter == null)
            return;
        adapter.changeCursor(getCursor());
    }
}
