/*
 * Turns push notification data into something the user can open. processDataNotification maps a
 * media or content-page action to a NotificationActivity launch, and either posts it as a system
 * notification or starts it at once. buildContentIntent resolves a module number and item
 * reference to the matching detail screen, and returns null when the item is absent or hidden.
 * Both methods read the local database through a helper from OpenHelperManager and release it in a
 * finally block. isDataNotification names the action types that processDataNotification maps to a
 * dialog mode.
 */
package com.zalsano.vanoord.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.AuctionDetails;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.ContentPageActivity;
import com.zalsano.vanoord.activities.DialogActivity;
import com.zalsano.vanoord.activities.ExhibitorDetailsActivity;
import com.zalsano.vanoord.activities.NewsDetailsActivity;
import com.zalsano.vanoord.activities.NotificationActivity;
import com.zalsano.vanoord.activities.NoveltyDetailsActivity;
import com.zalsano.vanoord.activities.PollActivity;
import com.zalsano.vanoord.activities.PollsActivity;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.activities.TimeLineActivity;
import com.zalsano.vanoord.activities.TimeLineMessageDetailsActivity;
import com.zalsano.vanoord.activities.WebViewActivity;
import com.zalsano.vanoord.adapters.TimeLineCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.widgets.dialogs.NotificationDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Things related to push notification processing
 */

@SuppressWarnings("SameParameterValue")
public class NotificationsUnits {
    /**
     * notificationId is used both as the PendingIntent request code and as the notification id, so
     * a second push with the same id replaces the first notification and its extras rather than
     * adding another.
     */
    public static void processDataNotification(@NonNull Context context, @NonNull ActionModel.ActionType actionType,
                                               int notificationId, @Nullable String url, int contentId, @NonNull String title,
                                               @NonNull String body, boolean showSystemNotification, boolean notificationsSilent) {

        // -1 stays for any action type outside the four handled below, and NotificationActivity
        // then receives mode -1.
        int mode = -1;

        switch (actionType) {
            case ACTION_SHOW_IMAGE:
                mode = NotificationDialog.MODE_IMAGE;
                break;
            case ACTION_PLAY_VIDEO:
                mode = NotificationDialog.MODE_VIDEO;
                break;
            case ACTION_LOAD_URL:
                mode = NotificationDialog.MODE_WEB;
                break;
            case ACTION_SHOW_CONTENT_PAGE:
                mode = NotificationDialog.MODE_CONTENT_PAGE;
                break;
        }

        // These extras are set for every mode, so url and contentPageId are sent even when they do
        // not apply; contentId matters only for MODE_CONTENT_PAGE.
        Intent contentIntent = new Intent(context, NotificationActivity.class)
                .putExtra("mode", mode)
                .putExtra("url", url)
                .putExtra("contentPageId", contentId)
                .putExtra("title", title)
                .putExtra("message", body);

        // The content page is checked before anything is shown, so a tap never opens a page that
        // is missing or hidden. In that case the intent is replaced by a DialogActivity one
        // showing the localized no-data label, or the built-in nothing_to_show string when that
        // label is empty.
        if (mode == NotificationDialog.MODE_CONTENT_PAGE) {
            final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

            try {
                ContentPageModel contentPageModel = dbHelper.getContentPagesDAO().queryForId(contentId);
                if (contentPageModel == null || !contentPageModel.isVisible()) {
                    String message = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
                    // there is no page - showing that nothing found message
                    contentIntent = new Intent(context, DialogActivity.class)
                            .putExtra("positiveButton", context.getString(R.string.ok))
                            .putExtra("message", TextUtils.isEmpty(message) ? context.getString(R.string.nothing_to_show) : message);

                }
            } finally {
                // ORMLite keeps a reference count for getHelper and releaseHelper, so each get
                // must be matched by one release, even when the query throws.
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }

        // A system notification is posted only when the caller asks for one, no BaseActivity is in
        // the foreground and the push is not silent. For example, showSystemNotification true
        // while the app is in the foreground goes to the else branch and starts the screen
        // directly.
        if (showSystemNotification && !BaseActivity.isActive && !notificationsSilent) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder;

            // Create a default notification channel in case if app in the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), "Name", NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel whose id already exists does not add a second channel, so
                // this can run on every push.
                mNotifyMgr.createNotificationChannel(channel);

                mBuilder = new NotificationCompat.Builder(context, channel.getId());
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

            mBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                    .setAutoCancel(true);

            // addParentStack adds the parent activities declared for the target's component, so
            // Back from the opened screen leads into the app rather than out of it.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            if (contentIntent.getComponent() != null) {
                stackBuilder.addParentStack(contentIntent.getComponent());
            }
            stackBuilder.addNextIntent(contentIntent);

            // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
            // the new extras instead of keeping the old ones.
            PendingIntent pintent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pintent);

            mNotifyMgr.notify(notificationId, mBuilder.build());

            // broadcast
            context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "notifications_broadcast")));
        } else {
            // show_dialog is false only for silent pushes. FLAG_ACTIVITY_NEW_TASK is required to
            // start an activity from a context that is not an activity.
            contentIntent.putExtra("show_dialog", !notificationsSilent);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(contentIntent);
        }
    }

    /**
     * Returns true for exactly the four action types that processDataNotification maps to a
     * NotificationDialog mode.
     */
    public static boolean isDataNotification(@NonNull ActionModel.ActionType actionType) {
        return actionType == ActionModel.ActionType.ACTION_LOAD_URL || actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO || actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE || actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE;
    }

    // for every module except web links (22) the item id is passed in requestedUrl
    @Nullable
    public static Intent buildContentIntent(@NonNull Context context, @NonNull String title, int requestedModuleId, @NonNull String requestedUrl) {
        // The item id stays -1 only for module 22, where requestedUrl is a link rather than an id.
        int requestedItemId = -1;
        Intent targetIntent = null;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Set<Integer> positiveFilter = new HashSet<>();

        // For every module but 22, requestedUrl must hold a decimal integer, or Integer.valueOf
        // throws NumberFormatException. positiveFilter then limits the list queries below to that
        // one id; for example, "42" gives requestedItemId 42 and the filter {42}.
        if (requestedModuleId != 22) {
            requestedItemId = Integer.valueOf(requestedUrl);
            positiveFilter.add(requestedItemId);
        }

        Cursor requestedObjectCursor = null;

        try {
            // Each branch builds an intent only when the item is found, and for the two DAO
            // lookups also visible. Otherwise targetIntent stays null.
            if (requestedModuleId == 19) {
                ContentPageModel contentPageModel = dbHelper.getContentPagesDAO().queryForId(requestedItemId);
                if (contentPageModel != null && contentPageModel.isVisible()) {
                    targetIntent = new Intent(context, ContentPageActivity.class)
                            .putExtra("id", requestedItemId)
                            .putExtra("title", title);
                }
            } else if (requestedModuleId == 1) {
                ProgramModel programModel = dbHelper.getProgramsDAO().queryForId(requestedItemId);
                if (programModel != null && programModel.isVisible()) {
                    targetIntent = new Intent(context, ProgramDetailsActivity.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 2) {
                // The cursor only tests that the row exists under the current language and
                // filters; moveToFirst returns false on an empty result.
                requestedObjectCursor = dbHelper.getPreparedQueries().getExhibitors(Global.currentLanguage, 0, false, false, positiveFilter, null, false, BaseColumns._ID);

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, ExhibitorDetailsActivity.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 5) {
                boolean personalNews = ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled");
                // The personalNewsEnabled config flag is passed into the news query, so whether
                // the item counts as found can depend on it.
                requestedObjectCursor = dbHelper.getPreparedQueries().getNews(5, false, true, personalNews, Global.currentLanguage, positiveFilter, null, BaseColumns._ID);

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, NewsDetailsActivity.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 13) {
                requestedObjectCursor = dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage, false, null, positiveFilter, null, null, BaseColumns._ID);

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, NoveltyDetailsActivity.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 9) {
                requestedObjectCursor = dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, positiveFilter, null, null, "A._id");

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, AuctionDetails.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 39) {
                // getPolls takes a single poll's id in its second argument; module 69 below passes
                // a series id in the third argument instead and opens the series list under the
                // seriesId extra.
                requestedObjectCursor = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, requestedItemId, -1, -1, null, false, false, false, 0, null, BaseColumns._ID);

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, PollActivity.class)
                            .putExtra("id", requestedItemId);
                }
            } else if (requestedModuleId == 69) {
                requestedObjectCursor = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, requestedItemId, -1, null, false, false, false, 0, null, BaseColumns._ID);

                if (requestedObjectCursor.moveToFirst()) {
                    targetIntent = new Intent(context, PollsActivity.class)
                            .putExtra("seriesId", requestedItemId);
                }

            } else if (requestedModuleId == 66) {
                // ensureSelfUserExist returns the own user id, which the timeline query takes as
                // its first argument.
                int selfId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                requestedObjectCursor = dbHelper.getPreparedQueries().getTimeLineMessages(selfId, false, false, positiveFilter, null, 0, TimeLineCursorAdapter.COLUMNS);

                // Module 66 never yields null. A found message opens its details with the eventId
                // read from the cursor row, and a missing one falls back to the full timeline.
                targetIntent = requestedObjectCursor.moveToFirst() ? new Intent(context, TimeLineMessageDetailsActivity.class)
                        .putExtra("id", requestedItemId)
                        .putExtra("event_id", requestedObjectCursor.getInt(requestedObjectCursor.getColumnIndex("eventId"))) :
                        new Intent(context, TimeLineActivity.class);
            } else if (requestedModuleId == 22) {
                // For web links an empty URL gives null, and the URL is passed through unparsed.
                if (!TextUtils.isEmpty(requestedUrl)) {
                    targetIntent = new Intent(context, WebViewActivity.class)
                            .putExtra("url", requestedUrl)
                            .putExtra("title", title);
                }
            }
        } finally {
            // The cursor is closed here whichever branch ran or threw.
            if (requestedObjectCursor != null && !requestedObjectCursor.isClosed()) {
                requestedObjectCursor.close();
            }

            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // Null means the module id is not handled, or the item is hidden or not found. For
        // example, module 1 with "7", where program 7 is invisible, returns null.
        return targetIntent;
    }
}
