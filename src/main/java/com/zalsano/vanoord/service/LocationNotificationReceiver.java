/*
 * Shows or cancels a notification for one geo location id, in response to broadcasts about that
 * location. A location-update broadcast carries the previous and current in-range states. The
 * receiver loads the location's notification content from the database, then posts on entry or,
 * for repeatable locations, while inside, and cancels on leaving. Posting goes through
 * postNotification, which throttles by the last post time kept in Settings and schedules a
 * PostNotificationRunnable on the main looper. An application-started broadcast acts only if an
 * earlier update stored the in-area flag; it then marks the app as started there and removes the
 * notification.
 */
package com.zalsano.vanoord.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.DialogActivity;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.activities.MessagesActivity;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ActionModel.ActionType;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.NotificationsUnits;
import com.zalsano.vanoord.utils.StringToSHA1;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import lombok.SneakyThrows;

public class LocationNotificationReceiver extends BroadcastReceiver {

    /**
     * Handler on the main looper, so posts run on the UI thread and can be withdrawn with
     * removeCallbacks using the same Runnable reference.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static final String ACTION_APPLICATION_WAS_STARTED = "ACTION_APPLICATION_WAS_STARTED";

    public static final String ACTION_LOCATION_UPDATE = "ACTION_LOCATION_UPDATE";

    public static final String ARG_GEO_LOCATION_ID = "geo_location_id";

    public static final String ARG_PREVIOUS_IN_RANGE_STATE = "prev_in_range";

    public static final String ARG_CURRENT_IN_RANGE_STATE = "curr_in_range";

    /**
     * Pending runnable per geo location id, used by postNotification and removeNotification to
     * cancel a scheduled post. An entry holding null means nothing is pending; the map belongs to
     * this receiver instance.
     */
    private LinkedHashMap<Integer, Runnable> postingRunnables = new LinkedHashMap<>();

    @SneakyThrows
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // A missing id reads as -1 and ends handling before any Settings or database access.
            int geoLocationId = intent.getIntExtra(ARG_GEO_LOCATION_ID, -1);
            if (geoLocationId == -1)
                return;

            // Keys are suffixed with the id, e.g. id 7 gives "is_in_area7" and
            // "app_started_in_area7", so each location keeps its own flags.
            String keyInArea = String.format("%s%d", "is_in_area", geoLocationId);
            String keyAppStartedInArea = String.format("%s%d", "app_started_in_area", geoLocationId);
            boolean wasInArea = Settings.get().getBoolean(keyInArea);
            boolean appStartedInArea = Settings.get().getBoolean(keyAppStartedInArea);

            // Actions are matched by suffix, so any action string ending in the constant is
            // accepted.
            if (intent.getAction().endsWith(ACTION_LOCATION_UPDATE)) {
                Log.i(getClass().getSimpleName(), String.format("%s, id = %s", ACTION_LOCATION_UPDATE, geoLocationId));

                // Both range states must be present; otherwise the update is ignored and no flag
                // changes.
                if (intent.hasExtra(ARG_CURRENT_IN_RANGE_STATE) && intent.hasExtra(ARG_PREVIOUS_IN_RANGE_STATE)) {
                    boolean prevInArea = intent.getBooleanExtra(ARG_PREVIOUS_IN_RANGE_STATE, false);
                    boolean currInArea = intent.getBooleanExtra(ARG_CURRENT_IN_RANGE_STATE, false);

                    SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    Cursor cursor = null;
                    try {
                        // Only the first row for this id is read; the cursor and helper are
                        // released in the finally block.
                        cursor = dataHelper.getPreparedQueries().getGeoLocations(geoLocationId, new String[]{"repeatable",
                                "repeat_interval", "title", "message", "save_to_db", "link", "contentPageId", "type",
                                "moduleActionType", "moduleItemId"});

                        if (cursor.moveToFirst()) {
                            boolean repeatable = cursor.getInt(cursor.getColumnIndex("repeatable")) == 1;
                            // -1 marks a non-repeatable location, and postNotification then posts
                            // at once as long as the stored last post time is not ahead of the
                            // current clock.
                            long delay = -1;

                            if (repeatable) {
                                // repeat_interval is in seconds, e.g. 600 becomes 600000 ms.
                                delay = 1000 * cursor.getInt(cursor.getColumnIndex("repeat_interval"));
                            }

                            String title = cursor.getString(cursor.getColumnIndex("title"));
                            String message = cursor.getString(cursor.getColumnIndex("message"));
                            boolean saveToDb = cursor.getInt(cursor.getColumnIndex("save_to_db")) == 1;
                            String link = cursor.getString(cursor.getColumnIndex("link"));
                            int contentPageId = cursor.getInt(cursor.getColumnIndex("contentPageId"));
                            int contentActionType = cursor.getInt(cursor.getColumnIndex("moduleActionType"));
                            String contentData = cursor.getString(cursor.getColumnIndex("moduleItemId"));
                            // The stored type must match an ActionType constant name exactly,
                            // otherwise valueOf throws and the remaining handling is skipped.
                            ActionType actionType = ActionType.valueOf(cursor.getString(cursor.getColumnIndex("type")));

                            Log.d(getClass().getSimpleName(), String.format("currInArea=%s, prevInArea=%s, appStartedInArea=%s, id=%s",
                                    currInArea, prevInArea, appStartedInArea, geoLocationId));

                            // Entering (false to true) always posts, subject to the repeat
                            // throttle in postNotification.
                            if (!prevInArea && currInArea) {
                                //came
                                postNotification(context, delay, title, message, geoLocationId, saveToDb,
                                        link, contentPageId, actionType, contentActionType, contentData);
                            } else if (prevInArea && currInArea) {
                                //inside
                                if (delay > 0 && !appStartedInArea) {
                                    // While staying inside, only repeatable locations post again,
                                    // and not once the app was started in this area, so opening
                                    // the app silences repeats until a leave transition.
                                    postNotification(context, delay, title, message, geoLocationId, saveToDb,
                                            link, contentPageId, actionType, contentActionType, contentData);
                                }
                            } else if (prevInArea && !currInArea) {
                                //left
                                removeNotification(context, geoLocationId);

                                // Leaving clears the app-started flag so the next entry can notify
                                // normally; it is persisted below because the state changed.
                                appStartedInArea = false;
                            }

                            // Flags are written only on a transition, so a stay inside leaves them
                            // as they are, and on entry the app-started flag is written back
                            // unchanged.
                            if (prevInArea != currInArea) {
                                Settings.get().putBoolean(keyInArea, currInArea);
                                Settings.get().putBoolean(keyAppStartedInArea, appStartedInArea);
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                        if (dataHelper != null)
                            OpenHelperManager.releaseHelper();
                    }
                }
            } else if (intent.getAction().endsWith(ACTION_APPLICATION_WAS_STARTED)) {
                // wasInArea comes from the flag persisted by location updates, so this branch
                // depends on an earlier transition for this id.
                if (wasInArea) {
                    Log.i(getClass().getSimpleName(), "ACTION_APPLICATION_WAS_STARTED in the area - remove notification -" + geoLocationId);
                    // Setting this flag stops repeat posts while inside until a leave transition
                    // resets it.
                    Settings.get().putBoolean(keyAppStartedInArea, true);

                    removeNotification(context, geoLocationId);
                } else {
                    Log.i(getClass().getSimpleName(), "ACTION_APPLICATION_WAS_STARTED outside the area - do nothing -" + geoLocationId);
                }
            }
        }
    }

    private void postNotification(Context context, long delay, String title, String message, int geoLocationId,
                                  boolean saveToDb, String link, int contentPageId, ActionType actionType, int contentActionType, String contentData) {
        // Any pending post for the same id is withdrawn first, so at most one runnable per
        // location waits on the handler.
        if (postingRunnables.get(geoLocationId) != null) {
            Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");

            mUiHandler.removeCallbacks(postingRunnables.get(geoLocationId));
            postingRunnables.put(geoLocationId, null);
        }

        // The last post time is written by PostNotificationRunnable.run for this id.
        long lastPostingTime = Settings.get().getLong(String.format("%s%d", "last_time_notif_posted", geoLocationId));
        long currentTime = System.currentTimeMillis();

        PostNotificationRunnable postNotificationRunnable = new PostNotificationRunnable(context, title, message, geoLocationId, saveToDb, link, contentPageId, actionType, contentActionType, contentData);
        // Registered before posting, so a later remove or re-post can cancel it.
        postingRunnables.put(geoLocationId, postNotificationRunnable);
        // Example: with delay 600000 ms and the last post 200000 ms ago, 200000 < 600000, so the
        // remaining 400000 ms is scheduled below; after 700000 ms it posts at once.
        if (currentTime - lastPostingTime >= delay) {
            Log.d(getClass().getSimpleName(), "Post notification immediately ");

            mUiHandler.post(postNotificationRunnable);
        } else {
            delay = delay - (currentTime - lastPostingTime);
            Log.d(getClass().getSimpleName(), String.format("Schedule notification with the delay of %1$.2f seconds", delay / 1000.0f));

            mUiHandler.postDelayed(postNotificationRunnable, delay);
        }
    }

    /**
     * Cancels both a pending post and a shown notification; the notification id equals the geo
     * location id passed to notify in the runnable.
     */
    private void removeNotification(Context context, int geoLocationId) {
        if (postingRunnables.get(geoLocationId) != null) {
            Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");

            mUiHandler.removeCallbacks(postingRunnables.get(geoLocationId));
            postingRunnables.put(geoLocationId, null);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(geoLocationId);
    }

    /**
     * Holds one notification's content, captured at scheduling time. When run on the main looper,
     * it stores the item if requested, shows it, records the post time and clears its pending
     * entry.
     */
    private final class PostNotificationRunnable implements Runnable {

        private Context context;

        private String title;
        private String message;
        private int geoLocationId;
        private boolean saveToDb;
        private String link;
        private int contentPageId;
        private ActionType actionType;
        private int contentActionType;
        private String contentData;

        public PostNotificationRunnable(Context context, String title, String message, int geoLocationId,
                                        boolean saveToDb, String link, int contentPageId, ActionType actionType, int contentActionType, String contentData) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.geoLocationId = geoLocationId;
            this.saveToDb = saveToDb;
            this.link = link;
            this.contentPageId = contentPageId;
            this.actionType = actionType;
            this.contentActionType = contentActionType;
            this.contentData = contentData;
        }

        @Override
        public void run() {
            // This value, incremented once when the item is saved, becomes the last post time that
            // postNotification reads.
            long timeStamp = System.currentTimeMillis();

            SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // Only a notification displayed in the list is stored; it is posted either way.
                if (saveToDb) {
                    String sha = "";
                    try {
                        // The hash covers title and message joined by a colon; if hashing throws,
                        // sha keeps its initial value.
                        sha = StringToSHA1.SHA1(title + ":" + message);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    PushNotificationModel pushNotificationModel = new PushNotificationModel();
                    // The pre-increment makes the stored timestamp one millisecond later than the
                    // clock reading; the id is that same value cast to int, keeping its low 32
                    // bits.
                    pushNotificationModel.setTimeStamp(++timeStamp);
                    pushNotificationModel.setTitle(title);
                    pushNotificationModel.setMessage(message);
                    pushNotificationModel.setSha1(sha);
                    pushNotificationModel.setId((int) timeStamp);
                    pushNotificationModel.setIsNew(true);

                    if (NotificationsUnits.isDataNotification(actionType)) {
                        // Beacon data is the content page id for ACTION_SHOW_CONTENT_PAGE and the
                        // link for other data types.
                        pushNotificationModel.setBeaconData(actionType == ActionType.ACTION_SHOW_CONTENT_PAGE ? String.valueOf(contentPageId) : link);
                        pushNotificationModel.setBeaconActionType(actionType);
                    }

                    // Module item details are kept only for ACTION_OPEN_MODULE_ITEM.
                    if (actionType == ActionType.ACTION_OPEN_MODULE_ITEM) {
                        pushNotificationModel.setContentActionType(contentActionType);
                        pushNotificationModel.setContentData(contentData);
                    }

                    // createOrUpdate inserts the row, or updates the row with the same id.
                    dataHelper.getPushNotificationDao().createOrUpdate(pushNotificationModel);
                }

                // Data notifications are handed to NotificationsUnits and skip the builder below;
                // the last post time is still recorded afterwards.
                if (NotificationsUnits.isDataNotification(actionType)) {
                    NotificationsUnits.processDataNotification(context, actionType, geoLocationId, link, contentPageId, title, message, true, false);
                } else {
                    Intent contentIntent = null;

                    if (actionType == ActionType.ACTION_OPEN_MODULE_ITEM) {
                        contentIntent = NotificationsUnits.buildContentIntent(context, title, contentActionType, contentData);

                        // When no content intent can be built for the module item, tapping opens
                        // DialogActivity with the stored label, or with the nothing_to_show string
                        // if the label is empty.
                        if (contentIntent == null) {
                            String dialogMessage = LabelsModel.getLabel(dataHelper, "deep_linking_notification_no_data");
                            contentIntent = new Intent(context, DialogActivity.class);
                            contentIntent.putExtra("positiveButton", context.getString(R.string.ok));
                            contentIntent.putExtra("message", TextUtils.isEmpty(dialogMessage) ? context.getString(R.string.nothing_to_show) : dialogMessage);
                        }
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    NotificationCompat.Builder builder = null;
                    // From Android O a channel is required; creating one whose id already exists
                    // adds no second channel, so this runs on every post.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;

                        NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), "Name", importance);
                        notificationManager.createNotificationChannel(notificationChannel);
                        builder = new NotificationCompat.Builder(context, notificationChannel.getId());
                    } else {
                        builder = new NotificationCompat.Builder(context);
                    }
                    builder.setContentTitle(title);
                    builder.setContentText(message);
                    builder.setVibrate(new long[]{200, 300, 200});
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    builder.setAutoCancel(true);

                    // The fallback opens the stored list, or the home screen for a notification
                    // that is not kept in the list.
                    if (contentIntent == null) {
                        if (saveToDb) {
                            contentIntent = new Intent(context, MessagesActivity.class);
                            contentIntent.putExtra("open_notifications", true);
                        } else {
                            contentIntent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);

                        }
                    }

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    // An intent from buildContentIntent may have no component, so the parent stack
                    // from the manifest is added only for explicit targets.
                    if (contentIntent.getComponent() != null) {
                        stackBuilder.addParentStack(contentIntent.getComponent());
                    }
                    stackBuilder.addNextIntent(contentIntent);

                    // The request code is the notification's id, so each notification keeps its
                    // own PendingIntent and extras.
                    PendingIntent pendingIntent = stackBuilder.getPendingIntent(geoLocationId, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // With the geo location id as the notification id, a new post for the same
                    // location replaces the shown one, and removeNotification cancels it.
                    manager.notify(geoLocationId, builder.build());

                    if (saveToDb) {
                        // Tells receivers of the custom notifications action that a new item was
                        // stored.
                        String action = ActivityUnits.buildCustomIntentAction(context, "notifications_broadcast");
                        Intent intent = new Intent(action);
                        context.sendBroadcast(intent);
                    }
                }

                // Also written when saveToDb is false, so the throttle applies to every posted
                // notification.
                Settings.get().putLong(String.format("%s%d", "last_time_notif_posted", geoLocationId), timeStamp);

                // Clears the pending entry, so a later removal does not try to withdraw a runnable
                // that already ran.
                postingRunnables.put(geoLocationId, null);
            } finally {
                if (dataHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    }
}
