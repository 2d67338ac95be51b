/*
 * Lists tourist items grouped by category. A loader runs MyCursorLoader, which loads the category
 * cursor in the background. onLoadFinished then uses a flat ListView when there is exactly one
 * category, and otherwise an ExpandableListView whose child cursors come from
 * childrenCursorListener and getChildCursor. In FULL mode, onCreateLoader computes tag filter sets
 * on the calling thread to set the subtitle, the allowed item ids and whether to force an empty
 * result. setMode should run before the loader starts, because it sets the action type used by
 * every tag query. Searching or calling update restarts the loader.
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
import com.zalsano.vanoord.activities.TouristInfoDetailsActivity;
import com.zalsano.vanoord.adapters.TouristCursorAdapter;
import com.zalsano.vanoord.adapters.TouristExpandableAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TouristListFragment extends BaseFragment {

    /**
     * RETURN_EMPTY is produced by onCreateLoader to make the category query return nothing;
     * getChildCursor returns null for it.
     */
    public enum Mode {
        FULL, FAVORITE, RETURN_EMPTY
    }

    /**
     * Called after every finished load, once subTitle has been recomputed.
     */
    private UpdateInterface updateSubTitleInterface;

    private Mode mode = Mode.FULL;
    private ExpandableListView expandableListView;
    private ListView listView;
    /**
     * Stays 0 until setMode sets it to 15; every tag query receives it.
     */
    private int actionType;
    private TextView nothingToShow;
    private View view;
    private String currentQuery;
    private TouristExpandableAdapter expandableListAdapter;
    /**
     * Position of the one expanded group, or -1 when none is open; reopened after each reload.
     */
    private int currentOpenGroup = -1;
    private String subTitle;
    /**
     * Category id of the single category shown in the flat list.
     */
    private int listGroupId;

    /**
     * Keeps at most one group open: clicking an open group closes it, and clicking a closed one
     * closes every group before opening it.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                // getChildAt indexes the visible row views, so it may return null when the row is
                // off screen.
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = groupPosition;
                // The flattened list has at least one row per group, so looping up to getCount
                // reaches every group.
                int groupCount = expandableListView.getCount();

                // close all other groups
                for (int i = 0; i < groupCount; i++) {
                    expandableListView.collapseGroup(i);
                    if (expandableListView.getChildAt(i) != null) {
                        expandableListView.getChildAt(i).setSelected(false);
                    }
                }

                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }

                // expand header that was clicked
                expandableListView.expandGroup(groupPosition);
                // keep this header always at the top of the scrollview
                expandableListView.setSelectionFromTop(groupPosition, 0);
            }

            // Returning true stops the list's default expand and collapse from running as well.
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            // getGroup returns the group cursor moved to the clicked group, so its _ID is that
            // category's id.
            Cursor cursor = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);

            int groupId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

            startDetailsActivity((int) id, groupId);

            // Returning false leaves the click unconsumed after the details screen is started.
            return false;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

            // The flat list only ever shows one category, whose id onLoadFinished stored in
            // listGroupId.
            int groupId = listGroupId;
            startDetailsActivity((int) id, groupId);
        }
    };

    /**
     * The expandable adapter calls this for each group; the children use the current mode and
     * search text.
     */
    private TouristExpandableAdapter.ChildrenCursorListener childrenCursorListener = new TouristExpandableAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor groupCursor) {
            int groupColumn2 = groupCursor.getColumnIndex(BaseColumns._ID);
            int groupId = groupCursor.getInt(groupColumn2);

            return getChildCursor(groupId);
        }
    };

    /**
     * Shows exactly one of the two lists.
     */
    private void setUseExpandableListView(boolean value) {
        listView.setVisibility(value ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(!value ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);

        nothingToShow = (TextView) view.findViewById(R.id.no_items);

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

        // Loader id 0 is reused by restartLoader in update; onCreateLoader ignores the bundle.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    /**
     * Returns this for chaining; the hard-coded action type 15 selects the tags for every later
     * tag query.
     */
    public TouristListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
        this.mode = mode;
        this.updateSubTitleInterface = updateSubTitleInterface;

        actionType = 15;

        return this;
    }

    private void startDetailsActivity(int id, int groupId) {
        Intent intent = new Intent(getActivity(), TouristInfoDetailsActivity.class)
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId);
        // Started through the activity, so the activity receives the result for request code
        // 10001.
        getActivity().startActivityForResult(intent, 10001);
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * FULL limits each category's items to the ids allowed by the current tag filters, FAVORITE
     * lists favourites with no tag limit, and any other mode yields null.
     */
    private Cursor getChildCursor(int groupId) {

        SQLiteDataHelper helper = getHelperInternal();
        try {
            Cursor data = null;

            switch (mode) {
                case FULL:
                    boolean allForEventsOrInactive = false;
                    Set<Integer> allIncludeTagIds;
                    Set<Integer> allIncludeConditionalTagIds;

                    allIncludeTagIds = helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, false, Global.currentLanguage, true, false, false, allForEventsOrInactive, null);
                    // Same as the query above except the tenth argument is true, giving the
                    // conditional include tags.
                    allIncludeConditionalTagIds = helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);

                    Set<Integer> allowedIds = helper.getPreparedQueries().getItemsWithConditionalTags(actionType, Global.currentLanguage, allIncludeTagIds, allIncludeConditionalTagIds);

                    data = helper.getPreparedQueries().touristsByCategory(Global.currentLanguage, groupId, allowedIds, false, currentQuery);

                    break;
                case FAVORITE:
                    return helper.getPreparedQueries().touristsByCategory(Global.currentLanguage, groupId, null, true, currentQuery);
            }

            return data;

        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    public void update() {
        // Relies on the inherited activity field, so a reload is only requested while it is set.
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
        }
    }

    public void updateSearch(String search) {
        if (!TextUtils.isEmpty(search)) {
            // For example "museum" becomes "%museum%"; an empty search removes the text filter.
            this.currentQuery = "%" + search + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    // region -------------------- Cursor loader --------------------

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // May differ from mode, because an active filter with no matches switches the loader
            // to RETURN_EMPTY.
            Mode thisMode;
            Set<Integer> intersection = null;

            if (mode == Mode.FULL) {

                boolean allForEventsOrInactive = false;
                Set<Integer> allIncludeTagIds;
                Set<Integer> allIncludeConditionalTagIds;
                Set<Integer> notFiltered;

                // These queries run here, before the loader starts, so the subtitle and empty
                // decision are ready when the background load begins.
                SQLiteDataHelper helper = getHelperInternal();
                try {
                    allIncludeTagIds = helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, false, Global.currentLanguage, true, false, false, allForEventsOrInactive, null);
                    allIncludeConditionalTagIds = helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, false, Global.currentLanguage, true, false, false, true, null);
                    // Unlike the two sets above, the seventh argument is false here.
                    notFiltered = helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, false, Global.currentLanguage, false, false, false, true, null);

                    intersection = helper.getPreparedQueries().getItemsWithConditionalTags(actionType, Global.currentLanguage, allIncludeTagIds, allIncludeConditionalTagIds);

                } finally {
                    if (helper != null) {
                        releaseHelperInternal();
                    }
                }

                // tagFiltersOn is true when either include set is non-empty; selectionNotEmpty is
                // true when some item id survives the filters.
                boolean tagFiltersOn = !allIncludeTagIds.isEmpty() || !allIncludeConditionalTagIds.isEmpty(), selectionNotEmpty = intersection != null && !intersection.isEmpty();
                subTitle = (tagFiltersOn) ? getString(R.string.tags_filter_on) : null;

                // When both sets are non-empty the later terms are false, so either branch gives
                // !selectionNotEmpty; for example, filters on with an empty intersection gives
                // RETURN_EMPTY.
                boolean isEmpty = !allIncludeTagIds.isEmpty() && !allIncludeConditionalTagIds.isEmpty()
                        ? !selectionNotEmpty || allIncludeTagIds.isEmpty() || allIncludeConditionalTagIds.isEmpty() && !notFiltered.isEmpty()
                        : !selectionNotEmpty;

                // active tag filters without matching items show nothing
                thisMode = tagFiltersOn && isEmpty ? Mode.RETURN_EMPTY : mode;
            } else {
                thisMode = mode;
            }

            // intersection stays null outside FULL mode, so those loads have no id restriction.
            return new MyCursorLoader(getActivity(), thisMode, currentQuery, intersection);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // With one category the group header is skipped and its items go straight into the
            // flat list; the category cursor itself is not given to an adapter here.
            if (data.getCount() == 1) {
                data.moveToFirst();
                setUseExpandableListView(false);

                listGroupId = data.getInt(data.getColumnIndex(BaseColumns._ID));
                TouristCursorAdapter adapter = new TouristCursorAdapter(getActivity(), getChildCursor(listGroupId));
                listView.setAdapter(adapter);
            } else {
                // The scroll position is saved before the adapter is replaced and restored
                // afterwards, so a reload does not jump to the top.
                int index = expandableListView.getFirstVisiblePosition(); // this is the top visible row
                View v = expandableListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                setUseExpandableListView(true);
                expandableListAdapter = new TouristExpandableAdapter(getActivity(), data, childrenCursorListener);
                expandableListView.setAdapter(expandableListAdapter);

                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
                expandableListView.setSelectionFromTop(index, top);

            }

            // Zero categories shows the no-items text; the expandable list still receives an
            // adapter over the empty cursor.
            nothingToShow.setVisibility(data.getCount() != 0 ? View.GONE : View.VISIBLE);
            if (updateSubTitleInterface != null) {
                updateSubTitleInterface.update();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * A static class, so it keeps no reference to the fragment; mode, query and ids are fixed when
     * it is built, so a change needs restartLoader.
     */
    private static class MyCursorLoader extends CursorLoader {

        private String currentQuery;
        private Set<Integer> ids;
        private Mode mode;
        private Context context;

        public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
            super(context);
            this.context = context;
            this.mode = mode;
            this.currentQuery = currentQuery;
            this.ids = ids;
        }

        @Override
        public Cursor loadInBackground() {

            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                // FAVORITE turns on the favourites flag and RETURN_EMPTY turns on the last flag,
                // which makes the query return no rows.
                return helper.getPreparedQueries().categoriesInTourists(Global.currentLanguage, new String[]{"localizedCategoryTitle"}, null, mode == Mode.FAVORITE, ids, currentQuery, mode == Mode.RETURN_EMPTY);

            } finally {
                if (helper != null) {
                    // Releases the helper taken at the start of each background load.
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }
    // endregion

}
