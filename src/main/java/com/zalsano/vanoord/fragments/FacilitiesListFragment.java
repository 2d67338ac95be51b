/*
 * Shows facilities grouped by category. loaderCallbacks builds a MyCursorLoader that loads the
 * category rows in the background. onLoadFinished then shows either a flat ListView (exactly one
 * category) or an ExpandableListView (any other count), and the facility rows for each category
 * come from getChildCursor. The mode field picks the id filter: FULL filters by tag results, and
 * any other mode filters by nearby ids. update, updateSearch and the beacon-tag task all restart
 * loader 0, so mode, currentQuery and currentOpenGroup are read again on every load. onCreateView
 * reads mode, so setMode has to run before the view is built for the nearby empty text to appear.
 */
package com.zalsano.vanoord.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.FacilityDetailsActivity;
import com.zalsano.vanoord.adapters.FacilitiesCursorAdapter;
import com.zalsano.vanoord.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.tasks.GetInBeaconTagsTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Facilities fragment with list of categories
 */
public class FacilitiesListFragment extends BaseFragment {
    private ListView listView;
    private ExpandableListView expandableListView;
    private TextView nothingToShow;
    private FacilitiesExpandableListAdapter expandableListAdapter;
    private View view;
    /**
     * FULL takes the tag-filter path in onCreateLoader and getChildCursor; every other value takes
     * the nearby-ids path.
     */
    private Mode mode = Mode.FULL;
    /**
     * LIKE pattern wrapped in percent signs by updateSearch, or null when no search is active;
     * passed to both the category and the facility queries.
     */
    private String currentQuery;
    /**
     * Position of the single expanded group, or -1 when none is open; re-expanded after every
     * reload so an open category survives a search or refresh.
     */
    private int currentOpenGroup = -1;
    /**
     * Assigned only when a load returns exactly one category; flat-list clicks send it as the
     * group id.
     */
    private int singleCategoryId;
    private UpdateInterface updateSubTitleInterface;
    /**
     * Set on FULL-mode loads to the filter-on text when any tag set has values, otherwise null;
     * the host reads it through getSubTitle once updateSubTitleInterface fires.
     */
    private String subTitle;
    private GetInBeaconTagsTask getInBeaconTagsTask = null;

    /**
     * Keeps at most one group open. Tapping an open group collapses it and clears
     * currentOpenGroup. Tapping a closed group first collapses every group, then expands it and
     * scrolls it to the top. Returning true consumes the click, so the widget does not toggle the
     * group a second time.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                // getChildAt indexes the visible row views, not groups, so it can return null for
                // a group that is scrolled off; the check guards that.
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                currentOpenGroup = -1;
                return true;
            } else {
                currentOpenGroup = groupPosition;
                // getCount counts list rows, children included, so the loop reaches at least every
                // group position.
                for (int i = 0; i < expandableListView.getCount(); i++) {
                    expandableListView.collapseGroup(i);
                    if (expandableListView.getChildAt(i) != null) {
                        expandableListView.getChildAt(i).setSelected(false);
                    }
                }
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                expandableListView.expandGroup(groupPosition);
                expandableListView.setSelectionFromTop(groupPosition, 0);
                return true;
            }
        }
    };

    /**
     * Sends the child row id and its group's _id to the details screen; returning false leaves the
     * click unmarked as handled.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The group comes back as a cursor, and its _id column is the category id passed as
            // group_id.
            Cursor groupCursor = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
            int groupId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
            startDetailsActivity((int) id, groupId);
            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In the flat list the group id is the single category's id, kept by onLoadFinished.
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
            int groupId = singleCategoryId;
            startDetailsActivity((int) id, groupId);
        }
    };

    /**
     * The expandable adapter calls this for each group to get that category's facilities, keyed by
     * the group row's _id.
     */
    private FacilitiesExpandableListAdapter.ChildrenCursorListener childrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor groupCursor) {
            return getChildCursor(groupCursor.getInt(groupCursor.getColumnIndex("_id")));
        }
    };

    public static enum Mode {
        FULL, RETURN_EMPTY, NEARBY
    }

    /**
     * Set list mode
     *
     * @param mode
     */
    public FacilitiesListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
        this.mode = mode;
        this.updateSubTitleInterface = updateSubTitleInterface;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, which is where the near-by refresh item is shown
        // or hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        // Only NEARBY mode replaces the empty-state text, inserting the nothing-to-show string
        // into the Bluetooth-off message.
        if (mode == Mode.NEARBY) {
            nothingToShow.setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));
        }
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        expandableListView.setGroupIndicator(null);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id update restarts, so a reload replaces this loader. It starts
        // here, after onCreateView, because onLoadFinished touches the views.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    /**
     * Exactly one of the two lists is visible at a time.
     */
    private void setUseExpandableListView(boolean useExpandableListView) {
        listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);
    }

    /**
     * Start FacilityDetailsActivity
     *
     * @param childId
     */
    private void startDetailsActivity(int childId, int groupId) {
        // The title extra is copied from the host activity's own intent. Starting through the
        // activity with code 10001 delivers the result to the activity's onActivityResult, not to
        // this fragment.
        Intent intent = new Intent(new Intent(getActivity(), FacilityDetailsActivity.class));
        intent.putExtra("id", childId).putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId).putExtra("fromFacilityModule", true);
        getActivity().startActivityForResult(intent, 10001);
    }


    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The tag and nearby queries run here, when the loader is created; only the category
            // query runs in loadInBackground.
            SQLiteDataHelper dataHelper = getHelperInternal();
            try {
                // 29 is the facility action type
                if (mode == Mode.FULL) {
                    // The three tag queries differ only in their seventh and tenth boolean
                    // arguments.
                    Set<Integer> basicTagsWithValue = dataHelper.getPreparedQueries().tagsByActionType(29, null, null, 0,
                            false, Global.currentLanguage, true, false, false,
                            false, null);
                    Set<Integer> conditionalTagsWithValue = dataHelper.getPreparedQueries().tagsByActionType(29, null, null, 0,
                            false, Global.currentLanguage, true, false, false,
                            true, null);
                    Set<Integer> conditionalTagsWithoutConditions = dataHelper.getPreparedQueries().tagsByActionType(29, null, null, 0,
                            false, Global.currentLanguage, false, false, false,
                            true, null);

                    // Facility ids that match the two valued tag sets; they become the id filter
                    // for the category query.
                    Set<Integer> entitiesWithTags = dataHelper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage,
                            basicTagsWithValue, conditionalTagsWithValue);

                    // The filter counts as applied when either valued set is non-empty, and the
                    // subtitle follows that.
                    boolean filterApplied = !basicTagsWithValue.isEmpty() || !conditionalTagsWithValue.isEmpty();
                    subTitle = filterApplied ? getString(R.string.tags_filter_on) : null;
                    // A local copy, so forcing RETURN_EMPTY affects only this loader; the next
                    // load starts again from the value setMode stored.
                    Mode mode = FacilitiesListFragment.this.mode;
                    // Both ternary branches reduce to the same test. With basic {3} and
                    // conditional {7}, the first branch runs and its extra terms are false because
                    // both sets are non-empty. With basic {3} and conditional {}, the second
                    // branch runs. Either way the loader becomes RETURN_EMPTY only when
                    // entitiesWithTags is null or empty.
                    if (filterApplied &&
                            (!basicTagsWithValue.isEmpty() && !conditionalTagsWithValue.isEmpty() ?
                                    (entitiesWithTags == null || entitiesWithTags.isEmpty()
                                            || basicTagsWithValue.isEmpty() || conditionalTagsWithValue.isEmpty() && !conditionalTagsWithoutConditions.isEmpty()) :
                                    (entitiesWithTags == null || entitiesWithTags.isEmpty()))) {
                        mode = Mode.RETURN_EMPTY;
                    }
                    return new MyCursorLoader(getActivity(), mode, currentQuery, entitiesWithTags);
                } else {
                    HashSet<Integer> nearByIds = dataHelper.getPreparedQueries().getNearBy(29);
                    Mode mode = FacilitiesListFragment.this.mode;
                    // An empty nearby set or Bluetooth being off forces RETURN_EMPTY; a null set
                    // alone does not.
                    if ((nearByIds != null && nearByIds.isEmpty()) || !isBluetoothEnabled()) {
                        mode = Mode.RETURN_EMPTY;
                    }
                    return new MyCursorLoader(getActivity(), mode, currentQuery, nearByIds);
                }
            } finally {
                if (dataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Exactly one category skips the group level and lists its facilities directly. Zero
            // or several categories use the expandable list.
            if (data.getCount() == 1) {
                data.moveToFirst();
                singleCategoryId = data.getInt(data.getColumnIndex("_id"));
                setUseExpandableListView(false);
                FacilitiesCursorAdapter adapter =
                        new FacilitiesCursorAdapter(getActivity(), getChildCursor(data.getInt(data.getColumnIndex("_id"))));
                listView.setAdapter(adapter);
            } else {
                // The first visible position and its pixel offset are read before the adapter is
                // replaced, because setAdapter resets the scroll. For example, position 4 at top
                // -20 is restored to the same place below.
                int index = expandableListView.getFirstVisiblePosition();
                View firstItem = expandableListView.getChildAt(0);
                int top = firstItem == null ?
                        0 :
                        firstItem.getTop();
                setUseExpandableListView(true);
                expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), data, childrenCursorListener, FacilitiesExpandableListAdapter.Mode.FACILITIES);
                expandableListView.setAdapter(expandableListAdapter);
                // Re-opens the group remembered by the group click listener before the scroll
                // position is restored.
                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
                expandableListView.setSelectionFromTop(index, top);
            }
            // A count of 0 takes the expandable branch with no groups and shows the empty text.
            nothingToShow.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
            // Called after every load, so the host reads the subTitle that onCreateLoader just
            // set.
            if (updateSubTitleInterface != null) {
                updateSubTitleInterface.update();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Runs the beacon-tag task and reloads the list when it finishes, but only while the host
     * activity is still alive.
     */
    public void getInBeaconTags(boolean needToShowProgress) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }
        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), needToShowProgress) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // isDestroyed exists only from API 17, so on API 16 and below that check is
                // skipped through short-circuiting.
                if (getActivity() != null && (Build.VERSION.SDK_INT <= 16 || !getActivity().isDestroyed())
                        && !getActivity().isFinishing()) {
                    update();
                }
            }
        };
        getInBeaconTagsTask.execute();
    }

    /**
     * Get facilities for category
     *
     * @param categoryId
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dataHelper = getHelperInternal();
        try {
            switch (mode) {
                case FULL:
                    HashSet<Integer> basicTagsWithValue = dataHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false,
                            Global.currentLanguage, true, false, false,
                            false, null);
                    HashSet<Integer> conditionalTagsWithValue = dataHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, false,
                            Global.currentLanguage, true, false, false,
                            true, null);
                    HashSet<Integer> entitiesWithTags = dataHelper.getPreparedQueries().getItemsWithConditionalTags(29,
                            Global.currentLanguage, basicTagsWithValue, conditionalTagsWithValue);
                    return dataHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, entitiesWithTags, currentQuery);
                default:
                    HashSet<Integer> nearByIds = dataHelper.getPreparedQueries().getNearBy(29);
                    return dataHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, nearByIds, currentQuery);
            }
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Only restarts when the activity field is set, so calls made before attachment do nothing.
     */
    public void update() {
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
        }
    }

    /**
     * Update list with search filter
     *
     * @param query
     */
    public void updateSearch(String query) {
        // For example, "cafe" becomes "%cafe%"; a null or empty query clears the search.
        if (!TextUtils.isEmpty(query)) {
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * CursorLoader for get categories list
     */
    private static class MyCursorLoader extends CursorLoader {
        private Context context;
        private Mode mode;
        private String currentQuery;
        private Set<Integer> ids;

        public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
            super(context);
            this.context = context;
            this.mode = mode;
            this.currentQuery = currentQuery;
            this.ids = ids;
        }

        @Override
        public Cursor loadInBackground() {
            // Gets its own helper through OpenHelperManager and releases it in finally, even when
            // the query throws.
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                return dataHelper.getPreparedQueries().categoriesInFacilities(Global.currentLanguage, null, ids, currentQuery,
                        mode == Mode.RETURN_EMPTY, new String[]{"localizedCategoryTitle"});
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    private boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on a device without Bluetooth, which is treated as
        // disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
