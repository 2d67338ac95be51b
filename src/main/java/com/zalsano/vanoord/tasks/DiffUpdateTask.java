package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.SplashActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Downloads configuration and content changes in the background. The mode chooses between a
 * versioned diff of all content and loading one event by its code; the static fields let other
 * screens see when an update is running and when the last one finished.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    private SQLiteDataHelper dbHelper;
    private Mode mode;
    private int eventId;
    private boolean updateSingleModule = false;
    private boolean updateNavigationContentList = false;
    private boolean isDiffUpdateSectionsEmpty = false;
    private String selection;
    private boolean updateOnlyConfig = false;
    private boolean updateNotificationsForUser = false;

    public static final String PARTICIPANTS = "participants",
            NETWORKING_USERS = "networkingUsers",
            NOTIFICATIONS = "notifications",
            EXCLUDE = "?exclude=%s",
            SECTION = "?section=%s";

    public static final String
            UPDATE_PARTICIPANTS = String.format(SECTION, PARTICIPANTS),
            UPDATE_NETWORKING_USERS = String.format(SECTION, NETWORKING_USERS),
            UPDATE_NOTIFICATIONS = String.format(SECTION, NOTIFICATIONS);
    /**
     * Set only when a non-config run finishes, so config-only refreshes do not delay the next full
     * update.
     */
    public static long lastUpdateTime = 0;
    /**
     * Set on the UI thread in onPreExecute and cleared in onPostExecute; a cancelled task leaves
     * it true.
     */
    public static boolean isUpdateRun = false;
    private String eventCode;
    private boolean hasContentPageForEvent;
    private int updateVersion = 0;

    public DiffUpdateTask(final Context context, Mode mode, String eventCode, String selection, boolean updateOnlyConfig, boolean updateNotificationsForUser) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
        this.updateOnlyConfig = updateOnlyConfig;
        this.updateNotificationsForUser = updateNotificationsForUser;

        this.selection = selection;
        // Only these three exact section strings select the single-module path; any other
        // non-empty selection is appended as a suffix to the full diff URL instead.
        this.updateSingleModule = !TextUtils.isEmpty(selection) &&
                (selection.equals(UPDATE_PARTICIPANTS) ||
                        selection.equals(UPDATE_NETWORKING_USERS) ||
                        selection.equals(UPDATE_NOTIFICATIONS));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set before doInBackground starts so callers checking isUpdateRun do not start a second
        // update in the meantime.
        isUpdateRun = true;
    }

    @Override
    protected void onPostExecute(UpdateResult aResult) {
        super.onPostExecute(aResult);

        isUpdateRun = false;

        // Only event modes refresh the in-beacon user's events, and only when the event load
        // succeeded.
        if (mode == Mode.PRIVATE_EVENT || mode == Mode.PUBLIC_EVENT) {
            if (aResult.isSuccess()) {
                new UpdateEventsForInBeaconUserTask(getContext()).execute();
            }
        }

        if (!updateOnlyConfig) {
            lastUpdateTime = System.currentTimeMillis();

            if (mode == Mode.DIFF_UPDATE) {
                if (!isDiffUpdateSectionsEmpty && aResult.isSuccess()) {
                    int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                    // -1 from ensureSelfUserExist means no self user; the stored flag must also be
                    // set so that a user who was never downloaded is not treated as deleted on the
                    // server.
                    if (selfUserId != -1 && Settings.get().getBoolean("networkingCurrentUserDownloaded")) {
                        // The self user is missing after a successful diff, so push registration
                        // is removed first; local data is deleted and the app restarts at the
                        // splash screen only if that unregistration reports true.
                        if (!NetworkingUtils.checkUserExist(getContext(), selfUserId)) {
                            new UnRegisterUserNotifications(getContext(), selfUserId, false, true) {
                                @Override
                                protected void onPostExecute(Boolean aResult) {
                                    if (aResult) {
                                        NetworkingUtils.deleteCurrentUserData(getContext(), selfUserId);
                                        ((BaseActivity) getContext()).startActivityForResult(new Intent(getContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                    }
                                }
                            }.execute();
                        }
                    }

                    if (updateNavigationContentList) {
                        getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "action_update_navigation_menu")));
                    }
                }

                // This local helper shadows the field; the checks below read this.dbHelper (the
                // task's own helper) except the MyContent count, which uses the managed helper.
                // The managed helper must be released in finally to balance getHelper.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    if (!TextUtils.isEmpty(ApiUrls.get(this.dbHelper, "meetandmatch.svc/users/login")) && Settings.get().getBoolean("externallyLoggedIn")) {
                        // Each follow-up task calls onComplete(false) itself, so completion may
                        // fire once per started task, or not at all on this branch if none is
                        // started.
                        if (ConfigUnits.getBoolean(this.dbHelper, "externalFavoritesEnabled"))
                            new FetchFavoriteSchedulesTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean jsonObject) {
                                    super.onPostExecute(jsonObject);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        if (ConfigUnits.getBoolean(this.dbHelper, "personalNewsEnabled"))
                            new FetchFavoriteNewsTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean jsonObject) {
                                    super.onPostExecute(jsonObject);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        if (dbHelper.getMyContentDAO().queryForAll().size() > 0)
                            new GetMyContentTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            } else {
                // Event modes have no follow-up fetches, so completion is reported straight away
                // here.
                onComplete(false);
            }

            // Sent for every non-config run, whatever the result, so notification views refresh
            // after any update attempt.
            getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "notifications_broadcast")));
        }

        // The helper was opened in doInBackground and is closed here after all post-processing
        // reads; onPostExecute and onCancelled do not both run for the same execution, so on
        // cancel it stays open.
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled(UpdateResult aResult) {
        super.onCancelled(aResult);

        onComplete(true);
    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        // A fresh helper per run, opened here and closed at the end of onPostExecute.
        dbHelper = new SQLiteDataHelper(getContext());

        try {
            // Read before any saving; the diff request and the first-run branch both use this
            // starting version.
            updateVersion = LocalConfigUnits.getInt(dbHelper, "curVersion");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", "YOUR_EVENT_CODE");
            // On first database setup the config is always fetched, with no timestamp so the
            // server sends the full set.
            if (updateOnlyConfig || Global.isDBInitialization) {
                // Check if data in config changed
                String configTimestamp = Global.isDBInitialization ? null : Settings.get().getString("config_timestamp");
                String configApiUrl = String.format("%s%s", "https://api.appbackend.example/mobile.svc/v3/configurations",
                        configTimestamp == null ? "" : "?t=" + configTimestamp);
                NetworkResponse configResponse = Network.doRequest(new NetworkRequest(configApiUrl, null, NetworkRequest.Method.GET, headers));
                // 304 means the config is unchanged since the stored timestamp, so neither the
                // data nor the timestamp is replaced.
                if (configResponse.getResponseCode() != 304) {
                    fetchConfig(new JSONObject(configResponse.readResponse()));

                    Settings.get().putString("config_timestamp", configResponse.connection.getHeaderField("EO-Timestamp"));
                }

            }
            String apiUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update/");

            if (!updateOnlyConfig) {
                if (updateSingleModule) {
                    int  newVersion = 0;
                    if (selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS))
                        newVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionNetworkingUsers");
                    else if(selection.equalsIgnoreCase(UPDATE_PARTICIPANTS))
                        newVersion = LocalConfigUnits.getInt(dbHelper, "currentVersionParticipants");
                    else if(selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS))
                        newVersion = updateNotificationsForUser
                                ? LocalConfigUnits.getInt(dbHelper, "currentVersionNotificationsForUser")
                                : LocalConfigUnits.getInt(dbHelper, "currentVersionNotifications");

                    String eventCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                    if(!TextUtils.isEmpty(eventCodes))
                        headers.put("Account-Code", eventCodes);
                    // For user notifications the selection is not appended here, because the user
                    // path is added after the version below. Example: base ".../update/", version
                    // 12, selection "?section=participants" gives
                    // ".../update/12?section=participants".
                    String apiUrlFormat = !TextUtils.isEmpty(selection)
                            ? (updateNotificationsForUser ? "%s%d" : "%s%d%s")
                            : "%s%d";
                    apiUrl = String.format(apiUrlFormat, apiUrl, newVersion, selection);

                    if(updateNotificationsForUser){
                        int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (selfUserId != -1) {
                            // Example: ".../update/12" with user 5 becomes
                            // ".../update/12/notifications?userId=5". If there is no self user, no
                            // user path is added.
                            apiUrl = String.format("%s/%s?userId=%d", apiUrl, NOTIFICATIONS, selfUserId);
                        }
                    }

                    NetworkResponse response = Network.doRequest(new NetworkRequest(apiUrl, null, NetworkRequest.Method.GET, headers));

                    String json = response.readResponse();

                    // Each module keeps its own version, so a single-module update moves only that
                    // module's counter.
                    int version = fetchUpdate(new JSONObject(json));
                    if(selection.equalsIgnoreCase(UPDATE_NETWORKING_USERS))
                        saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(version));
                    else if(selection.equalsIgnoreCase(UPDATE_PARTICIPANTS))
                        saveToLocalConfig("currentVersionParticipants", String.valueOf(version));
                    else if(selection.equalsIgnoreCase(UPDATE_NOTIFICATIONS)) {
                        if(updateNotificationsForUser)
                            saveToLocalConfig("currentVersionNotificationsForUser", String.valueOf(version));
                        else saveToLocalConfig("currentVersionNotifications", String.valueOf(version));
                    }
                } else {
                    switch (mode) {
                        case DIFF_UPDATE:
                            headers.put("Connect-User-Id", String.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper)));
                            headers.put("Connect-Last-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastMessageId")));
                            headers.put("Connect-Last-Private-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastPrivateMessageId")));

                            // The update-info call runs before the full diff; it always updates
                            // the message counters, even when no content update follows.
                            String diffUpdateInfoApiUrl = ApiUrls.get(dbHelper, "mobile.svc/v3/update-info/") + updateVersion;
                            NetworkResponse diffUpdateInfoResponse = Network.doRequest(new NetworkRequest(diffUpdateInfoApiUrl, null, NetworkRequest.Method.GET, headers));
                            String diffUpdateInfoString = diffUpdateInfoResponse.readResponse();
                            JSONObject diffUpdateObject = new JSONObject(diffUpdateInfoString);
                            int unreadMessages = diffUpdateObject.optInt("connect-messages-amount");
                            // Unread counts add up across runs. Example: 3 stored plus 2 new gives
                            // 5. Last-seen ids are overwritten, and a missing field becomes 0.
                            saveToLocalConfig("connectUnreadMessages", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadMessages") + unreadMessages));
                            saveToLocalConfig("connectLastMessageId", String.valueOf(diffUpdateObject.optInt("connect-last-message-id")));

                            int unreadPrivateMessages = diffUpdateObject.optInt("connect-private-messages-amount");
                            saveToLocalConfig("connectUnreadPrivateMessages", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadPrivateMessages") + unreadPrivateMessages));
                            saveToLocalConfig("connectLastPrivateMessageId", String.valueOf(diffUpdateObject.optInt("connect-last-private-message-id")));

                            // Stops here with a failed result when isUpdateAvailable reports
                            // nothing new; onPostExecute then skips the self-user check and menu
                            // broadcast.
                            if (!isUpdateAvailable(dbHelper)) {
                                return new UpdateResult(false, 0);
                            }
                            String eventCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                            if(!TextUtils.isEmpty(eventCodes))
                                headers.put("Account-Code", eventCodes);
                            // Example: version 40 and no selection gives ".../update/40".
                            String updateApiUrl = String.format("%s%d%s", apiUrl, updateVersion, TextUtils.isEmpty(selection) ? "" : selection);
                            NetworkResponse updateResponse = Network.doRequest(new NetworkRequest(updateApiUrl, null, NetworkRequest.Method.GET, headers));

                            String updateString = updateResponse.readResponse();

                            int version = fetchUpdate(new JSONObject(updateString));
                            // On a first full download (version 0) the per-user notification
                            // counter starts at 0, so user notifications are fetched in full
                            // later. Otherwise it is left unchanged.
                            if (updateVersion == 0) {
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(version));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(version));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(version));
                                saveToLocalConfig("currentVersionNotificationsForUser", String.valueOf(0));
                            } else {
                                saveToLocalConfig("currentVersionNetworkingUsers", String.valueOf(version));
                                saveToLocalConfig("currentVersionParticipants", String.valueOf(version));
                                saveToLocalConfig("currentVersionNotifications", String.valueOf(version));
                            }
                            // Saved last, so a failure in the module saves above leaves curVersion
                            // at the old value and the whole diff is retried.
                            saveToLocalConfig("curVersion", String.valueOf(version));
                            break;
                        case PRIVATE_EVENT:
                            headers.put("Account-Code", eventCode);
                            // Load the event for this code
                            try {
                                // Version 0 requests the full account content; onlyPrivate limits
                                // it to private events.
                                String accountApiUrl = String.format("%s%d/account?onlyPrivate=true", apiUrl, 0);
                                NetworkResponse accountResponse = Network.doRequest(new NetworkRequest(accountApiUrl, null, NetworkRequest.Method.GET, headers));

                                String accountString = accountResponse.readResponse();
                                JSONObject accountObject = new JSONObject(accountString);
                                fetchEvent(accountObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return new UpdateResult(false, 0);
                            }

                            // Send push data about event selected
                            if (hasContentPageForEvent) {
                                try {
                                    String regApiUrl = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                                    String pushTokenFCM = Settings.get().getString("fcm regId");

                                    NetworkRequest loginRequest = new NetworkRequest(regApiUrl, null, NetworkRequest.Method.POST, headers);

                                    JSONObject registerObject = new JSONObject();
                                    registerObject.put("deviceId", pushTokenFCM);
                                    loginRequest.setData(registerObject.toString());

                                    NetworkResponse loginResponse = Network.doRequest(loginRequest);
                                    Log.i("PUSH", String.format("%d, eventCode: %s", loginResponse.getResponseCode(), eventCode));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Push registration failure still reports the event as loaded,
                                    // but with id 0, and the event row is not saved.
                                    return new UpdateResult(hasContentPageForEvent, 0);
                                }

                                EventModel eventModel = new EventModel();
                                eventModel.setId(eventId);
                                eventModel.setCode(eventCode);
                                eventModel.setIsDownload(true);
                                eventModel.setFavorite(true);
                                eventModel.setIsPublic(false);
                                dbHelper.getEventsDAO().createOrUpdate(eventModel);
                            }
                            // Unlike PUBLIC_EVENT, the private branch returns the event id to the
                            // caller.
                            return new UpdateResult(hasContentPageForEvent, eventId);
                        case PUBLIC_EVENT:
                            headers.put("Account-Code", eventCode);
                            // Load the event for this code
                            try {
                                String accountApiUrl = String.format("%s%d/account", apiUrl, 0);
                                NetworkResponse accountResponse = Network.doRequest(new NetworkRequest(accountApiUrl, null, NetworkRequest.Method.GET, headers));

                                String accountString = accountResponse.readResponse();
                                JSONObject accountObject = new JSONObject(accountString);
                                fetchEvent(accountObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return new UpdateResult(false, 0);
                            }

                            // Send push data about event selected
                            if (hasContentPageForEvent) {
                                try {
                                    String regApiUrl = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                                    String pushTokenFCM = Settings.get().getString("fcm regId");

                                    NetworkRequest loginRequest = new NetworkRequest(regApiUrl, null, NetworkRequest.Method.POST, headers);

                                    JSONObject registerObject = new JSONObject();
                                    registerObject.put("deviceId", pushTokenFCM);
                                    loginRequest.setData(registerObject.toString());

                                    NetworkResponse loginResponse = Network.doRequest(loginRequest);
                                    Log.i("PUSH", String.format("%d, eventCode: %s", loginResponse.getResponseCode(), eventCode));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return new UpdateResult(hasContentPageForEvent, 0);
                                }

                                RuntimeExceptionDao<EventModel, Integer> eventModelDao = dbHelper.getEventsDAO();
                                // The public event row is expected to exist after fetchEvent; only
                                // its download flag is changed.
                                EventModel eventModel = eventModelDao.queryForId(eventId);
                                eventModel.setIsDownload(true);
                                eventModelDao.createOrUpdate(eventModel);
                            }
                            return new UpdateResult(hasContentPageForEvent, 0);
                    }
                }
            }
            // Reached by single-module and config-only runs, and by DIFF_UPDATE after its break.
            return new UpdateResult(true, 0);
        } catch (Exception e) {
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
        }
        // Any exception on the main path, including JSON parsing or network errors, becomes a
        // plain failure with id 0.
        return new UpdateResult(false, 0);
    }

    public enum Mode {
        DIFF_UPDATE,
        PRIVATE_EVENT,
        PUBLIC_EVENT
    }

    /**
     * Result passed to onPostExecute; eventId is non-zero only when a private event loaded
     * successfully.
     */
    public static class UpdateResult {
        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId) {
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }
}
