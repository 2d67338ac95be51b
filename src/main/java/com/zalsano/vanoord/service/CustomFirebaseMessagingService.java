/*
 * Turns incoming Firebase data messages into stored notifications and system notifications. Only
 * the "message" entry of the data payload is read, as a JSON string, and nothing happens if it is
 * empty or the user is not logged in. sendNotification picks the language, parses the title,
 * message and ids, and branches on the optional metadata "type". Each type shows its own
 * notification, broadcasts or saves data. Pushes without metadata, and content pushes whose "at"
 * is not 66, are deduplicated by a SHA-1 of title, message and id, then written to the push table.
 * Only pushes without metadata get the generic notification that opens the notification list. One
 * ORMLite helper is held across each message; SaveUsersMatchTask takes its own.
 */
package com.zalsano.vanoord.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.DialogActivity;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.activities.MessagesActivity;
import com.zalsano.vanoord.activities.SuggestAndSwipeActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.MMUserMatchesModel;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.TempPushNotificationModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.NotificationsUnits;
import com.zalsano.vanoord.utils.StringToSHA1;
import com.zalsano.vanoord.utils.ViewUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // All failures, such as a missing "message" key or bad JSON, are caught here, so a
        // malformed push is dropped after logging.
        try {
            Map<String, String> dataMap = remoteMessage.getData();
            String data = dataMap.get("message");
            sendNotification(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String responseData) throws JSONException {
        // The early returns happen before the database helper is acquired, so no release is needed
        // on these paths.
        if (TextUtils.isEmpty(responseData))
            return;
        boolean isLoggedin = Settings.get().getBoolean("loggedInToApp", false);
        if (!isLoggedin)
            return;

        // Acquired here and released in the finally block at the end of the method, so every path
        // after this point goes through the release.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        PushNotificationModel newNotificationModel;
        // Defaults for a plain push: store it in the notification list and show the generic
        // notification. The metadata branch below overrides both.
        boolean addToDBNewMessage = true;
        int notificationId;
        String title, message;
        boolean noNotify = false;
        int defaultEventId = 0;
        int eventId;

        try {
            SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String sharedPrefLang = sp.getString("app_language", "");
            String currentAppLang;
            if (TextUtils.isEmpty(sharedPrefLang)) {
                currentAppLang = Locale.getDefault().getLanguage();
            }
            else {
                currentAppLang = sharedPrefLang;
            }
            // Only Global.currentLanguage falls back to the configured default. The resource
            // language below is set from currentAppLang exactly as read from the preference or the
            // locale.
            if (Global.availableLanguages.contains(currentAppLang)) {
                Global.currentLanguage = currentAppLang;
            }
            else {
                Global.currentLanguage = ConfigUnits.getString(helper, "defaultLanguage");
            }
            ViewUtils.setDefaultResourceLanguage(this, currentAppLang);
            ViewUtils.checkAndSendCurrentLanguageToServer(this, Global.currentLanguage);

            // Runs before the payload is parsed, so it happens even for a push whose JSON later
            // fails.
            helper.getPreparedQueries().deleteAllConnectionBetweenEventsAndPush(this);

            // parse notification
            JSONObject json = new JSONObject(responseData);

            long now = System.currentTimeMillis();

            // getString throws if "title" or "message" is missing, which ends in the outer catch
            // with nothing stored or shown. The optInt reads fall back to 0 instead.
            title = json.getString("title");
            message = json.getString("message");
            notificationId = json.optInt("notificationId");
            eventId = json.optInt("accountId", defaultEventId);

            newNotificationModel = new PushNotificationModel();
            newNotificationModel.setTimeStamp(now);
            newNotificationModel.setTitle(title);
            newNotificationModel.setMessage(message);
            newNotificationModel.setId(notificationId);
            newNotificationModel.setEventId(eventId);
            // A missing "metadata" key yields null, so such a push skips the whole type switch
            // below.
            newNotificationModel.setMetadata(json.optString("metadata", null));

            if (newNotificationModel.getMetadata() != null) {
                try {
                    // With metadata present, the generic notification is always suppressed, and
                    // storing is off unless case 5 turns it back on.
                    noNotify = true;
                    // only content pushes are stored in the notification list
                    addToDBNewMessage = false;
                    json = new JSONObject(newNotificationModel.getMetadata());
                    // A missing "type" throws into the catch below. A type not listed in the
                    // switch shows nothing, and since storing is already off, nothing is saved
                    // either.
                    switch (json.getInt("type")) {
                        case 1: // chat message
                            // The request code is also the notification id, offset per type. For
                            // userId 42 it is 2000000 + 42 = 2000042, so a later chat push from
                            // the same user replaces the earlier notification instead of adding
                            // one.
                            int requestCode = 2000000 + json.getInt("userId");
                            Intent intentMessage = new Intent(this, MessagesActivity.class);
                            intentMessage.putExtra("open_chats", true);
                            intentMessage.putExtra("ShowChat", true);
                            intentMessage.putExtra("user_id", json.getInt("userId"));
                            processNetworkingMessageIntent(intentMessage, requestCode, title, message);
                            break;
                        case 2: // invitation
                            int invitationId = json.getInt("invitationId");
                            // The invitation row is written before the notification. If this
                            // throws, the catch below skips both the notification and the
                            // broadcast.
                            updateLocalInvitationState(helper, invitationId);
                            requestCode = 3000000 + json.getInt("userId");
                            intentMessage = new Intent(this, MessagesActivity.class);
                            intentMessage.putExtra("open_invitations", true);
                            processNetworkingMessageIntent(intentMessage, requestCode, title, message);

                            // The broadcast is sent only after the notification has been posted,
                            // so receivers already find the updated invitation row.
                            intentMessage = new Intent(ActivityUnits.buildCustomIntentAction(this, "INVITATION_NOTIFICATION"));
                            sendBroadcast(intentMessage);
                            break;
                        case 3: // new user matches
                            // For userId 42 this gives 4000042. The code is carried in the bundle
                            // as "id" so the callback can use it after the background work ends.
                            requestCode = 4000000 + json.getInt("userId");
                            intentMessage = new Intent(this, SuggestAndSwipeActivity.class);
                            Log.i("FetchMMUserMatches", String.format("Puss for user match. Title=%s; Message=%s", title, message));
                            Bundle bundleMatches = new Bundle();
                            bundleMatches.putInt("id", requestCode);
                            bundleMatches.putString("title", title);
                            bundleMatches.putString("message", message);
                            // onComplete runs after the task's background step. By then
                            // sendNotification has returned and released its helper, which is why
                            // the task opens its own.
                            new SaveUsersMatchTask(this, intentMessage, bundleMatches) {
                                @Override
                                public void onComplete(Intent intent, Bundle data, int currentUserId) {
                                    // if no such user in server and DB than we can't show matches.
                                    if (getCurrentUserId() > 0) {
                                        // The callback tests getCurrentUserId(), the value the
                                        // task stored during its background step.
                                        intent.putExtra("current_user_id", getCurrentUserId());
                                        intent.putExtra("show_matches", true);
                                        processIntentWithParentStack(intent, data.getInt("id"),
                                                data.getString("title"), data.getString("message"));

                                        Intent intent2 = new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "MATCHED_USERS_NOTIFICATION"));
                                        sendBroadcast(intent2);
                                    }
                                }
                            }.safeExecute(json.getInt("userId"));
                            break;
                        case 5: // content push
                            // Keyed by the push's notificationId rather than a user, e.g.
                            // notificationId 7 gives 6000007.
                            requestCode = 6000000 + notificationId;
                            addToDBNewMessage = true;
                            noNotify = true;
                            String contentData = json.optString("val");
                            int contentAction = json.optInt("at");
                            // An "at" value of 66 still shows a notification, but that push is not
                            // added to the stored list.
                            if (contentAction == 66) {
                                addToDBNewMessage = false;
                            }
                            try {
                                // The content fields are set on the model before the intent is
                                // built, so a stored row keeps them even if the intent code
                                // throws. The local catch below keeps such a failure from blocking
                                // storage.
                                newNotificationModel.setContentData(contentData);
                                newNotificationModel.setContentActionType(contentAction);
                                Intent intentContent = NotificationsUnits.buildContentIntent(this, title, contentAction, contentData);
                                if (intentContent != null) {
                                    processIntentWithParentStack(intentContent, requestCode, title, message);
                                }
                                else {
                                    // When no intent can be built, a dialog is shown instead. Its
                                    // text is the "deep_linking_notification_no_data" label, or
                                    // the nothing_to_show string resource if that label is empty.
                                    String templateNoDataExist = LabelsModel.getLabel(helper, "deep_linking_notification_no_data");
                                    intentContent = new Intent(this, DialogActivity.class);
                                    intentContent.putExtra("positiveButton", getString(R.string.ok));
                                    intentContent.putExtra("message", TextUtils.isEmpty(templateNoDataExist) ? getString(R.string.nothing_to_show) : templateNoDataExist);
                                    processIntentWithParentStack(intentContent, requestCode, title, message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4:
                            // Uses the 5000000 offset, e.g. userId 42 gives 5000042, and opens
                            // MainActivity.
                            requestCode = 5000000 + json.getInt("userId");
                            intentMessage = new Intent(this, MainActivity.class);
                            processNetworkingMessageIntent(intentMessage, requestCode, title, message);
                            break;
                    }
                } catch (Exception e) {
                    // Any failure in the metadata branch turns storage off. A notification that
                    // was already posted stays visible.
                    e.printStackTrace();
                    addToDBNewMessage = false;
                }
            }

            if (addToDBNewMessage) {
                RuntimeExceptionDao<TempPushNotificationModel, Integer> tempPushDao = helper.getRuntimeExceptionDao(TempPushNotificationModel.class);
                // If hashing or the lookup fails, isOld becomes false, and the empty-hash check
                // below also blocks saving when no hash was produced.
                String sha1 = "";
                boolean isOld = true;
                try {
                    // The key is title, message and id joined with no separator, e.g. "Hi",
                    // "There", 7 gives the hash of "HiThere7". A push delivered twice is therefore
                    // saved once.
                    sha1 = StringToSHA1.SHA1(String.format("%s%s%d", title, message, notificationId));
                    // isOld is true when no stored row has this hash yet, so the push has not been
                    // seen before.
                    isOld = tempPushDao.queryBuilder().where().eq("push_sha1", sha1).query().isEmpty();
                } catch (Exception e) {
                    e.printStackTrace();
                    isOld = false;
                }
                if (isOld && !sha1.isEmpty()) { // save only if we could make sha1 hash.
                    try {
                        TempPushNotificationModel tempPushModel = new TempPushNotificationModel();
                        tempPushModel.setSha1(sha1);
                        // The hash is recorded first, so a repeat of this push is skipped even if
                        // a later step fails.
                        tempPushDao.createOrUpdate(tempPushModel);

                        // A row with the same id keeps its existing isNew flag, e.g. a read
                        // notification updated with new text stays read. Only an unseen id starts
                        // as new.
                        List<PushNotificationModel> notifications = helper.getPushNotificationDao().queryBuilder().where().eq("_id", notificationId).query();
                        if (notifications.isEmpty()) {
                            newNotificationModel.setIsNew(true);
                        }
                        else {
                            newNotificationModel.setIsNew(notifications.get(0).isNew());
                        }
                        helper.getPushNotificationDao().createOrUpdate(newNotificationModel);

                        // Two broadcasts go out for every stored push, whether or not a
                        // notification is shown.
                        String action = ActivityUnits.buildCustomIntentAction(this, "NEW_PUSH");
                        Intent intentNewPush = new Intent(action);
                        sendBroadcast(intentNewPush);

                        String attentionAction = ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast");
                        Intent intentAttentionNotification = new Intent(attentionAction);
                        sendBroadcast(intentAttentionNotification);

                        Intent intent = new Intent(this, MessagesActivity.class);
                        intent.putExtra("open_notifications", true);
                        intent.putExtra("event_id", eventId);
                        // Only pushes without metadata reach here with noNotify still false.
                        if (!noNotify) {

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                            if (intent.getComponent() != null) {
                                stackBuilder.addParentStack(intent.getComponent());
                            }
                            stackBuilder.addNextIntent(intent);
                            // The current time, cast to int, serves as both request code and
                            // notification id. The cast keeps the low 32 bits, so each stored push
                            // normally gets its own notification and PendingIntent.
                            PendingIntent pending = stackBuilder.getPendingIntent((int) now, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationCompat.Builder builder;
                            // Android O and later require a channel. Creating one with an id that
                            // already exists does not create a duplicate.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                                        "Name", NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(channel);
                                builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
                            }
                            else {
                                builder = new NotificationCompat.Builder(getApplicationContext());
                            }
                            builder.setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(title)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setContentIntent(pending);
                            notificationManager.notify((int) now, builder.build());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Upserts the invitation, keeping any stored fields of a known one. An unseen id starts as new with
     * state UNKNOWN; a known one keeps its flag.
     */
    private void updateLocalInvitationState(SQLiteDataHelper helper, int invitationId) throws SQLException {
        // Starts with only the id set; it is replaced by the stored row when one exists, so
        // createOrUpdate writes back that row's own fields.
        InvitationModel invitationModel = new InvitationModel();
        invitationModel.setId(invitationId);

        List<InvitationModel> queryResult = helper.getInvitationsDao().queryBuilder().where().eq("_id", invitationId).query();
        if (!queryResult.isEmpty()) {
            invitationModel = queryResult.get(0);
        }
        // When a row was found, invitationModel is that row, so its flag is set back to its own
        // value.
        boolean isNewState = queryResult.isEmpty() || queryResult.get(0).isNew();
        invitationModel.setIsNew(isNewState);

        if (queryResult.isEmpty()) {
            invitationModel.setState(InvitationModel.State.UNKNOWN);
        }

        helper.getInvitationsDao().createOrUpdate(invitationModel);
    }

    /**
     * Shows a notification that opens the given intent on top of its parent stack.
     */
    private void processNetworkingMessageIntent(Intent intent, int requestCode, String title, String message) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "Name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
        }
        else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);

        if (intent != null) {
            // CLEAR_TOP means that if the target activity is already in the task, the activities
            // above it are closed instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (intent.getComponent() != null) {
                stackBuilder.addParentStack(intent.getComponent());
            }
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
        }

        // The request code doubles as the notification id, so a repeat for the same user replaces
        // the earlier notification.
        notificationManager.notify(requestCode, builder.build());
    }

    /**
     * Unlike processNetworkingMessageIntent, a null intent shows nothing here. The PendingIntent
     * is one-shot, and the notification adds a vibration pattern and the default notification
     * sound.
     */
    private void processIntentWithParentStack(@Nullable Intent intentMessage, int requestCode, String title, String message) {
        if (intentMessage != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (intentMessage.getComponent() != null) {
                stackBuilder.addParentStack(intentMessage.getComponent());
            }
            intentMessage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            stackBuilder.addNextIntent(intentMessage);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                        "Name", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
            }
            else {
                builder = new NotificationCompat.Builder(getApplicationContext());
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);
            // Standard pattern semantics: wait 200 ms, vibrate 300 ms, then pause 200 ms.
            builder.setVibrate(new long[]{200, 300, 200});
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationManager.notify(requestCode, builder.build());
        }
    }

    /**
     * Subclasses implement onComplete, which receives the intent and bundle given at construction
     * together with the user id resolved in the background.
     */
    private abstract class SaveUsersMatchTask extends AsyncTaskCompat<Integer, Void, Void> {
        private Context mContext;
        private Bundle data;
        private Intent intent;
        /**
         * Written in doInBackground and read later by onComplete through getCurrentUserId(); it
         * stays 0 if the lookup throws.
         */
        private int currentUserId;

        public SaveUsersMatchTask(Context context, Intent intent, Bundle data) {
            this.mContext = context;
            this.data = data;
            this.intent = intent;
        }

        public Context getContext() {
            return mContext;
        }

        public int getCurrentUserId() {
            return currentUserId;
        }

        @Override
        protected final Void doInBackground(Integer... userTo) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
            try {
                // Any id of 0 or below, or a pushed user id of 0 or below, skips storing the
                // match.
                currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
                // without a current user no match is stored
                if (currentUserId > 0 && userTo[0] > 0) {
                    List<MMUserMatchesModel> queryMMResult = helper.getMMUserMatchesDAO().queryBuilder().where()
                            .eq("this_user", currentUserId).and().eq("other_user", userTo[0]).query();
                    boolean newMatch = true;
                    if (!queryMMResult.isEmpty()) {
                        // An existing match keeps its isNew flag; a pair not seen before is
                        // flagged as new.
                        newMatch = queryMMResult.get(0).isNew();
                    }

                    helper.getMMUserMatchesDAO().createIfNotExists(new MMUserMatchesModel(currentUserId, userTo[0], newMatch));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // onComplete runs on both normal completion and cancellation, so the caller's callback
            // always gets a chance to act on the result.
            onComplete(this.intent, this.data, getCurrentUserId());
        }

        @Override
        protected void onCancelled(Void result) {
            onComplete(this.intent, this.data, getCurrentUserId());
        }

        public abstract void onComplete(Intent intent, Bundle data, int currentUserId);
    }
}
