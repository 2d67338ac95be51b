/*
 * Shows the stored push notifications in a list fed by a cursor loader, refreshes them from the
 * server and opens a notification's content when it is tapped. onCreateView builds the list.
 * onActivityCreated attaches the adapter, starts loader 0 so cached rows appear at once and runs
 * one or two DiffUpdateTask passes, after which the loader is restarted. It also registers a
 * receiver whose broadcasts call update, and onDestroy unregisters that receiver. A tap re-queries
 * the single row by its id and chooses between a NotificationDialog, a content intent and an
 * "nothing to show" alert.
 */
package com.zalsano.vanoord.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.adapters.NotificationsAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.NotificationsUnits;
import com.zalsano.vanoord.widgets.dialogs.NotificationDialog;

import java.util.HashSet;
import java.util.Set;

public class NotificationsFragment extends BaseFragment {

    /**
     * Projection shared by the list loader and the click lookup. The click handler reads "type",
     * "title", "localizedTitle", "content_type", "data" and "content_data" by name, so those must
     * stay in this array.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "title",
            "message",
            "data",
            "type",
            "content_data",
            "content_type",
            "localizedTitle",
            "localizedMessage"
    };

    private NotificationsAdapter adapter;
    private ListView notificationsListView;
    /**
     * Passed to every list query; it stays 0 unless setData was called before the loader is
     * created.
     */
    private int eventId = 0;
    private BroadcastReceiver notificationsBroadcast;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            //go to details activity if required (image, video, html, content page)
            SQLiteDataHelper helper = getHelperInternal();
            Cursor cursor = null;
            try {
                Set<Integer> set = new HashSet<Integer>();
                // A set holding only the clicked row's id, narrowed to int, limits the query to
                // that one notification.
                set.add((int) l);
                cursor = helper.getPreparedQueries().getPushNotifications(Global.currentLanguage, set, 0, COLUMNS);
                if (cursor.moveToFirst()) {
                    String actionStr = cursor.getString(cursor.getColumnIndex("type"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // Falls back to the localized title when the plain title is empty.
                    if (TextUtils.isEmpty(title)) {
                        title = cursor.getString(cursor.getColumnIndex("localizedTitle"));
                    }
                    int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                    if (!TextUtils.isEmpty(actionStr)) {
                        // valueOf throws for a string that is not an ActionType constant; nothing
                        // catches it here, but the finally block still closes the cursor.
                        ActionModel.ActionType action = ActionModel.ActionType.valueOf(actionStr);
                        if (NotificationsUnits.isDataNotification(action)) {
                            // Stays -1 for any data action other than the four handled below.
                            int type = -1;
                            switch (action) {
                                case ACTION_LOAD_URL:
                                    type = NotificationDialog.MODE_WEB;
                                    break;
                                case ACTION_PLAY_VIDEO:
                                    type = NotificationDialog.MODE_VIDEO;
                                    break;
                                case ACTION_SHOW_IMAGE:
                                    type = NotificationDialog.MODE_IMAGE;
                                    break;
                                case ACTION_SHOW_CONTENT_PAGE:
                                    type = NotificationDialog.MODE_CONTENT_PAGE;
                                    break;
                            }
                            String notifData = cursor.getString(cursor.getColumnIndex("data"));
                            // 1004: content page
                            if (type == NotificationDialog.MODE_CONTENT_PAGE) {
                                // For content pages the "data" column holds the page id; a
                                // non-numeric value makes Integer.valueOf throw.
                                ContentPageModel contentPageModel = helper.getContentPagesDAO().queryForId(Integer.valueOf(notifData));
                                // A missing or hidden page shows an alert, using the label text or
                                // the built-in string when the label is empty, and returns without
                                // opening the dialog; the finally block still runs.
                                if (contentPageModel == null || !contentPageModel.isVisible()) {
                                    String errorMessage = LabelsModel.getLabel(helper, "deep_linking_notification_no_data");
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(title)
                                            .setMessage(TextUtils.isEmpty(errorMessage) ? getString(R.string.nothing_to_show) : errorMessage)
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.ok), null)
                                            .create().show();
                                    return;
                                }
                            }
                            NotificationDialog.showInfo(
                                    getActivity(),
                                    type,
                                    title,
                                    notifData,
                                    type == NotificationDialog.MODE_CONTENT_PAGE ? Integer.valueOf(notifData) : -1,
                                    null
                            );
                        }
                    } else if (contentType != -1 && contentType != 0) {
                        Intent intent = NotificationsUnits.buildContentIntent(
                                getActivity(),
                                title,
                                contentType,
                                cursor.getString(cursor.getColumnIndex("content_data"))
                        );
                        // A null intent means the content could not be resolved, so an alert is
                        // shown instead.
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else {
                            String errorMessage = LabelsModel.getLabel(helper, "deep_linking_notification_no_data");
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(TextUtils.isEmpty(errorMessage) ? getString(R.string.nothing_to_show) : errorMessage)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.button_yes, null)
                                    .create().show();
                        }
                    }
                }
            } finally {
                // Both the cursor and the helper obtained above are released on every exit path.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    /**
     * Returns this so it can be chained after construction; it has to run before onCreateLoader
     * reads eventId.
     */
    public NotificationsFragment setData(int eventId) {
        this.eventId = eventId;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.notifications_fragment, container, false);
        notificationsListView = (ListView) v.findViewById(R.id.notifications_list_view);
        // The empty view is shown whenever the adapter has no rows.
        notificationsListView.setEmptyView(v.findViewById(R.id.empty_view));
        notificationsListView.setOnItemClickListener(onItemClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SQLiteDataHelper helper = getHelperInternal();
        try {
            ((BaseActivity) getActivity()).updateProgressBarVisibility(true);
            adapter = new NotificationsAdapter(getActivity(), null, LFUtils.getInteractiveTextColor(helper));
            notificationsListView.setAdapter(adapter);
            // Shows the rows already stored while the server update runs.
            getLoaderManager().initLoader(0, null, mLoaderCallbacks);
            new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NOTIFICATIONS, false, false) {
                @Override
                protected void onPostExecute(UpdateResult updateResult) {
                    super.onPostExecute(updateResult);
                    // A null activity means the fragment was detached before the update finished,
                    // so no UI work is done.
                    if (getActivity() != null) {
                        int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);
                        if (selfUserId != -1) {
                            // A second update, differing only in its last flag being true, runs
                            // only when a self user exists. The progress bar is hidden and the
                            // list reloaded after it.
                            new DiffUpdateTask(getActivity(), null, null, DiffUpdateTask.UPDATE_NOTIFICATIONS, false, true) {
                                @Override
                                protected void onPostExecute(UpdateResult updateResult) {
                                    super.onPostExecute(updateResult);
                                    if (getActivity() != null) {
                                        ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                                        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                                    }
                                }
                            }.execute();
                        }
                        else {
                            ((BaseActivity) getActivity()).updateProgressBarVisibility(false);
                            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
                        }
                    }
                }
            }.execute();
            notificationsBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each notification broadcast reloads the list from the database.
                    update();
                }
            };
            // The action is built from NOTIFICATION_BROADCAST through the same helper used for
            // other custom actions.
            getActivity().registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits
                    .buildCustomIntentAction(getActivity(), GcmIntentService.NOTIFICATION_BROADCAST)));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is set only once onActivityCreated reaches that point, so the check avoids
        // unregistering one that was never registered.
        if (notificationsBroadcast != null) {
            getActivity().unregisterReceiver(notificationsBroadcast);
        }
    }

    public void update() {
        // Skips the reload while the fragment has no activity.
        if (activity != null) {
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the helper and eventId are fixed when the
     * loader is created.
     */
    private static class MyCursorLoader extends CursorLoader {

        protected SQLiteDataHelper dbHelper;
        private int eventId;

        public MyCursorLoader(Context context, SQLiteDataHelper helper, int eventId) {
            super(context);
            this.dbHelper = helper;
            this.eventId = eventId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread and passes a null id set instead of a single
            // id, together with the fragment's eventId.
            return dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, null, eventId, COLUMNS);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            SQLiteDataHelper helper = getHelperInternal();
            try {
                // Built with the eventId current at creation time, so restartLoader picks up a
                // changed value.
                return new MyCursorLoader(getActivity(), helper, eventId);
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results that arrive before the adapter exists are dropped.
            if (adapter == null) {
                return;
            }
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter == null) {
                return;
            }
            // Drops the adapter's reference to the loader's cursor once the loader is reset.
            adapter.changeCursor(null);
        }
    };

}
