/*
 * Shows a content list for one action type. Rows come through a CommonCursorLoader on the host
 * activity's LoaderManager. setData must be called before onActivityCreated starts the loader. The
 * worker then queries getContentList for that type in Global.currentLanguage. onLoadFinished
 * builds the adapter from the first non-null cursor and after that only swaps cursors. A tapped
 * row is routed by its content type to a content page, a web container or a module. update
 * restarts the loader so the query runs again.
 */
package com.zalsano.vanoord.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.ContentListCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.loaders.CommonCursorLoader;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ContentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView vList;
    /**
     * initLoader and restartLoader use the same id, so a restart replaces this list's load.
     */
    private static final int LOADER_ID = 435715;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list_fragment, container, false);

        vList = (ListView) view.findViewById(R.id.list1);
        vList.setEmptyView(view.findViewById(R.id.empty_view));
        vList.setDivider(null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the activity's loader manager, and update() restarts through the same manager.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    private int actionType;
    /**
     * When true and the query returns exactly one row, that row opens at once and the activity
     * finishes.
     */
    private boolean openItemIfWeHaveOnlyOneItem = false;

    public ContentListFragment setData(int actionType, boolean openItemIfWeHaveOnlyOneItem) {
        this.actionType = actionType;
        this.openItemIfWeHaveOnlyOneItem = openItemIfWeHaveOnlyOneItem;
        return this;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // bundle is always null here, because both initLoader and restartLoader pass null.
        return new CommonCursorLoader(getActivity(), bundle, new CommonCursorLoader.CursorLoaderWorker() {
            @Override
            public Cursor loadCursor(Context context, Bundle bundle) {
                // The worker takes a helper from the loader's context and releases it in finally,
                // so each load is balanced.
                SQLiteDataHelper contextHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    return contextHelper.getPreparedQueries().
                            getContentList(actionType, actionType == 0, 0, Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);
                } finally {
                    if (contextHelper != null) OpenHelperManager.releaseHelper();
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Once an adapter exists, every new cursor, even a null one, goes through changeCursor.
        // Before that, a null cursor leaves the list without an adapter.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(cursor);
        } else if (cursor != null) {
            vList.setAdapter(new ContentListCursorAdapter(getActivity(), cursor,
                    R.layout.content_list_row, onContentClickListener));

            // A single entry is opened directly and this screen is closed
            if (openItemIfWeHaveOnlyOneItem && cursor.getCount() == 1) {
                // A new cursor starts before the first row, so it must be moved before reading.
                // valueOf throws if content_type does not name a ContentType constant.
                cursor.moveToFirst();
                onContentClickListener.onClick(ContentListModel.ContentType.valueOf(
                        cursor.getString(cursor.getColumnIndex("content_type"))),
                        cursor.getString(cursor.getColumnIndex("content")),
                        cursor.getString(cursor.getColumnIndex("localized_title")));
                // Runs after onClick has started the next screen, so the user skips this one-item
                // list.
                activity.finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor lets the adapter release the loader's cursor before the loader
        // closes it.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(null);
        }
    }

    private ContentListCursorAdapter.OnContentClickListener onContentClickListener = new ContentListCursorAdapter.OnContentClickListener() {
        @Override
        public void onClick(ContentListModel.ContentType type, String content, String localizedTitle) {
            // Types not listed below do nothing.
            switch (type) {
                case CONTENT_PAGE:
                    String title = getActivity().getIntent().getStringExtra("title");
                    SQLiteDataHelper dataHelper = getHelperInternal();
                    try {
                        // The host intent's "title" comes first. If it is empty, LFUtils.getTitle
                        // looks one up from the intent's "action_type", which defaults to -1.
                        if (TextUtils.isEmpty(title)) title = LFUtils.getTitle(getActivity().getIntent().
                                getIntExtra("action_type", -1), dataHelper);
                    } finally {
                        releaseHelperInternal();
                    }

                    // For content pages, content holds a numeric id. Integer.valueOf throws
                    // NumberFormatException otherwise.
                    ActivityUnits.showContentPageById(getActivity(), Integer.valueOf(content), title);
                    break;
                case WEB_CONTAINER:
                    ActivityUnits.goToWebSiteFromContentList(getActivity(), content, localizedTitle, null);
                    break;
                case MODULE:
                    // Modules are chosen by this fragment's actionType, not by the row's content.
                    ActivityUnits.goToModuleByActionType(actionType, getActivity(), localizedTitle, null);
                    break;
            }
        }
    };

    public void update() {
        // Before onAttach, activity is null and nothing restarts. restartLoader throws away the
        // current load and runs the worker again.
        if (activity != null) getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }
}
