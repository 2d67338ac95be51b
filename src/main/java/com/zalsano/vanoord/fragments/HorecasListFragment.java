/*
 * Shows horeca entries grouped by category, loading the categories in the background through a
 * CursorLoader and fetching each category's items on demand. onLoadFinished picks the view: one
 * category becomes a flat ListView of its items, and any other count becomes an ExpandableListView
 * whose adapter asks mChildrenCursorListener for each group's children. The mode and currentQuery
 * fields drive both the category query and the per-category item query, and update or updateSearch
 * restart loader 0 to re-run them. A tap on an item in either list opens HorecasDetailsActivity
 * with the item id and its category id.
 */
package com.zalsano.vanoord.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.HorecasDetailsActivity;
import com.zalsano.vanoord.adapters.FacilitiesCursorAdapter;
import com.zalsano.vanoord.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class HorecasListFragment extends BaseFragment {

    private ExpandableListView expandableListView;
    private TextView nothingToShow;
    private ListView listView;

    private FacilitiesExpandableListAdapter expandableListAdapter;
    private FacilitiesCursorAdapter listAdapter;

    private boolean useExpandableListView;

    private View view;

    /**
     * Selects which queries both the loader and getChildCursor run; onCreateLoader reads it, so
     * setMode must be called before the loader is created or restarted.
     */
    private Mode mode = Mode.FULL;
    /**
     * Null means no filter; otherwise a "%text%" pattern passed to both the category query and the
     * item query.
     */
    private String currentQuery;

    /**
     * Category id of the single category shown in the flat list; it stays -1 until a load returns
     * exactly one row, and flat-list clicks forward it as group_id.
     */
    private int groupId = -1;

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private void setUseExpandableListView(boolean value) {
        useExpandableListView = value;
        listView.setVisibility(value ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public HorecasListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because onActivityCreated passes it to the keyboard hider.
        view = inflater.inflate(R.layout.tourist_list_fragment, container, false);

        nothingToShow = (TextView) view.findViewById(R.id.no_items);

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        // A null indicator removes the default expand arrow from the group rows.
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewUtils.setUpKeyBoardHider(view, getActivity());

        // Loader id 0 is the same id that updateFragment and update restart.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    /**
     * A tap on an expanded group collapses it; a tap on a collapsed group collapses every group,
     * expands the tapped one and scrolls it to the top.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
            } else {
                // keep only one group expanded at a time
                for (int i = 0; i < expandableListView.getCount(); i++) {
                    expandableListView.collapseGroup(i);
                    if (expandableListView.getChildAt(i) != null)
                        expandableListView.getChildAt(i).setSelected(false);
                }
                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                expandableListView.expandGroup(groupPosition);
                expandableListView.setSelectionFromTop(groupPosition, 0);
            }

            // Returning true consumes the click, so ExpandableListView does not toggle the group
            // again and undo the manual expand or collapse.
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // getGroup returns the group cursor moved to groupPosition, and its _ID is the
            // category id.
            Cursor cursor = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
            int group_id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

            // The id argument is the child's row id as reported by the adapter.
            startDetailsActivity((int) id, group_id);

            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

            // Every row of the flat list belongs to the one category remembered in groupId.
            int group_id = groupId;

            startDetailsActivity((int) id, group_id);
        }
    };

    /**
     * The expandable adapter calls this with a group cursor row and gets back the items of that
     * row's category.
     */
    private FacilitiesExpandableListAdapter.ChildrenCursorListener mChildrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor cursor) {
            return getChildCursor(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        }
    };
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader copies mode and currentQuery when it is created, so a changed query takes
            // effect only through restartLoader.
            return new MyCursorLoader(getActivity(), mode, currentQuery);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor.getCount() == 1) {
                // a single category is shown as a flat list of its items
                cursor.moveToFirst();
                setUseExpandableListView(false);

                // Stores the category id for flat-list clicks and queries that category's items
                // directly.
                groupId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                listAdapter = new FacilitiesCursorAdapter(getActivity(), getChildCursor(groupId));
                listView.setAdapter(listAdapter);
            } else {
                // Captures the scroll position before the adapter is replaced so a reload keeps
                // the user's place; top is the first visible row's pixel offset, or 0 when the
                // list is empty.
                int index = expandableListView.getFirstVisiblePosition();
                View v = expandableListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                setUseExpandableListView(true);

                expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), cursor, mChildrenCursorListener,
                        FacilitiesExpandableListAdapter.Mode.HORECAS);
                expandableListView.setAdapter(expandableListAdapter);

                // Restores the position captured before the adapter swap.
                expandableListView.setSelectionFromTop(index, top);
            }
            // The empty label depends only on the category count, so a single category with no
            // items still shows the flat list.
            nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private void startDetailsActivity(int object_id, int group_id) {
        Intent intent = new Intent(getActivity(), HorecasDetailsActivity.class);
        // The title is forwarded from the host activity's own intent; the request is started on
        // the activity, so its onActivityResult receives result 10001, not this fragment.
        intent.putExtra("id", object_id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", group_id);
        getActivity().startActivityForResult(intent, 10001);
    }

    /**
     * Returns the items of category id for the current language and search pattern; the helper is
     * released in finally after the cursor has been produced.
     */
    private Cursor getChildCursor(int id) {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            switch (mode) {
                case FULL:
                    return helper.getPreparedQueries()
                            .horecasByCategory(Global.currentLanguage, id, null, currentQuery);
                default:
                    return null;
            }
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Does nothing while the inherited activity field is null; otherwise re-runs the loader with
     * the current mode and query.
     */
    public void updateFragment() {
        if (activity != null)
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
    }

    /**
     * Does the same as updateFragment and is the method updateSearch calls.
     */
    public void update() {
        if (activity != null)
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
    }

    public void updateSearch(String query) {
        // wrapped in wildcards for a LIKE match
        if (!TextUtils.isEmpty(query))
            currentQuery = "%" + query + "%";
        else
            currentQuery = null;

        // Example: "bar" becomes "%bar%", while an empty string or null clears the filter; the
        // restart then re-queries the categories with it.
        update();
    }

    /**
     * Being a static nested class, the loader holds no reference to the fragment and gets mode,
     * query and context through its constructor.
     */
    static class MyCursorLoader extends CursorLoader {
        private Mode mode;
        private String currentQuery;
        private Context context;

        public MyCursorLoader(Context context, Mode mode, String query) {
            super(context);
            this.mode = mode;
            this.context = context;
            currentQuery = query;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread, so it takes its own helper from
            // OpenHelperManager rather than the fragment's helper methods.
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                switch (mode) {
                    case FULL:
                        return helper.getPreparedQueries()
                                .categoriesInHorecas(Global.currentLanguage, null, currentQuery, new String[]{"localizedCategoryTitle"});
                    default:
                        return null;
                }
            } finally {
                // Each getHelper is paired with one releaseHelper, even when the query throws.
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * FULL is the only constant, and it maps to the category and item queries in the two switches.
     */
    public enum Mode {
        FULL
    }
}
