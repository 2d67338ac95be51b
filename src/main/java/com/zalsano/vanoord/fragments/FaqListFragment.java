/*
 * Shows FAQ entries grouped by category using the same loader pattern. MyCursorLoader loads the
 * category rows in the background. onLoadFinished then shows either a flat ListView of one
 * category's entries (exactly one category) or an ExpandableListView whose children come from
 * getChildCursor through mChildrenCursorListener. The scroll position is stored only when
 * updateCurrentScrollPosition is called, and it is applied on the next load started by update.
 */
package com.zalsano.vanoord.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FaqExpandableListAdapter;
import com.zalsano.vanoord.adapters.FaqListAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * FAQ fragment with list of categories
 */
public class FaqListFragment extends BaseFragment {
    private ListView listView;
    private ExpandableListView expandableListView;
    private TextView nothingToShow;
    private View view;
    private Mode mode = Mode.FULL;
    /**
     * First visible position saved by updateCurrentScrollPosition; it is applied after each load
     * to whichever list is shown.
     */
    private int currentPosition = 0;
    /**
     * Records which list is visible, so updateCurrentScrollPosition reads the right one.
     */
    private boolean useExpandableListView;
    /**
     * Position of the open group, or -1 when none is open; re-expanded after each reload.
     */
    private int currentOpenGroup = -1;

    /**
     * Same single-open-group behaviour as the facilities list. Returning true consumes the click,
     * and the group that was just opened is scrolled to the top.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                if (expandableListView.getChildAt(groupPosition) != null) {
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                }
                currentOpenGroup = -1;
                return true;
            } else {
                currentOpenGroup = groupPosition;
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
     * children cursor listener
     */
    private FaqExpandableListAdapter.ChildrenCursorListener mChildrenCursorListener = new FaqExpandableListAdapter.ChildrenCursorListener() {

        @Override
        public Cursor getChildrenFacilitiesCursor(Cursor groupCursor) {
            return getChildCursor(groupCursor.getInt(groupCursor.getColumnIndex("_id")));
        }
    };

    /**
     * FULL is the only constant, so the default branches below, which return null, are never
     * reached with it.
     */
    public static enum Mode {
        FULL
    }

    /**
     * Set list mode
     *
     * @param mode
     */
    public FaqListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.faq_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setGroupIndicator(null);
        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard hider is set up once the activity exists, before loading starts with loader
        // id 0.
        ViewUtils.setUpKeyBoardHider(view, getActivity());
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    private void setUseExpandableListView(boolean useExpandableListView) {
        this.useExpandableListView = useExpandableListView;
        listView.setVisibility(useExpandableListView ? View.GONE : View.VISIBLE);
        expandableListView.setVisibility(useExpandableListView ? View.VISIBLE : View.GONE);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MyCursorLoader(getActivity(), mode);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Exactly one category skips the group level and lists its FAQ rows directly.
            if (data.getCount() == 1) {
                data.moveToFirst();
                setUseExpandableListView(false);
                listView.setAdapter(new FaqListAdapter(getActivity(), getChildCursor(data.getInt(data.getColumnIndex("_id")))));
                // Restores the saved position; a value saved from the expandable list is a flat
                // row index there.
                listView.setSelection(currentPosition);
            } else {
                setUseExpandableListView(true);
                FaqExpandableListAdapter adapter = new FaqExpandableListAdapter(getActivity(), data, mChildrenCursorListener);
                expandableListView.setAdapter(adapter);
                if (currentOpenGroup != -1) {
                    expandableListView.expandGroup(currentOpenGroup);
                }
                // Runs after the remembered group is expanded, so the saved row index counts that
                // group's children.
                expandableListView.setSelection(currentPosition);
            }
            // A count of 0 takes the expandable branch with no groups and shows the empty text.
            nothingToShow.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Get FAQ items for category
     *
     * @param categoryId
     */
    private Cursor getChildCursor(int categoryId) {
        SQLiteDataHelper dataHelper = getHelperInternal();
        Cursor result;
        try {
            switch (mode) {
                case FULL:
                    result = dataHelper.getPreparedQueries().faqByCategory(Global.currentLanguage, categoryId, "_id", "localizedSectionDescription", "is_open");
                    break;
                default:
                    // Returning inside the try still runs the finally block, so the helper is
                    // released here as well.
                    return null;
            }
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        return result;
    }

    /**
     * CursorLoader for get categories list
     */
    static class MyCursorLoader extends CursorLoader {
        private Context context;
        private Mode mode;

        public MyCursorLoader(Context context, Mode mode) {
            super(context);
            this.context = context;
            this.mode = mode;
        }

        @Override
        public Cursor loadInBackground() {
            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            Cursor result;
            try {
                switch (mode) {
                    case FULL:
                        result = dataHelper.getPreparedQueries().categoriesInFaq(Global.currentLanguage, new String[]{"localizedCategoryTitle"}
                        );
                        break;
                    default:
                        return null;
                }
            } finally {
                if (dataHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return result;
        }
    }

    public void update() {
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), mLoaderCallbacks);
        }
    }

    /**
     * Has to be called before update for the reload to keep the reader's place; until it is
     * called, currentPosition stays 0 and each load scrolls to the top.
     */
    public void updateCurrentScrollPosition() {
        currentPosition =
                useExpandableListView ?
                        expandableListView.getFirstVisiblePosition() :
                        listView.getFirstVisiblePosition();
    }
}
