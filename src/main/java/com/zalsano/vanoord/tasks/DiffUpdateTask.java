/*
 * Runs a background task that pulls data from the event backend and writes it into the local
 * ORMLite database. doInBackground first refreshes the stored configuration when asked to, or
 * while the database is being initialized. It then takes one of three paths: one module chosen by
 * a query string, a full diff from the locally stored version, or the sections of one private or
 * public event found by its code. fetchUpdate and fetchEvent send each JSON section, by its title,
 * to a handler that removes the listed deleted ids and rewrites the updated rows with their
 * localizations, tag relations, item relations and PDF links. onPostExecute then starts follow-up
 * tasks, sends broadcasts and closes the helper that doInBackground opened; onComplete is an empty
 * protected hook for subclasses.
 */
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
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.AuctionLocalization;
import com.zalsano.vanoord.models.localization.BuildingLocalization;
import com.zalsano.vanoord.models.localization.CategoryLocalization;
import com.zalsano.vanoord.models.localization.ContentListLocalization;
import com.zalsano.vanoord.models.localization.ContentPageLocalization;
import com.zalsano.vanoord.models.localization.ExhibitorLocalization;
import com.zalsano.vanoord.models.localization.FacilityLocalization;
import com.zalsano.vanoord.models.localization.FileEntityLocalization;
import com.zalsano.vanoord.models.localization.FloorLocalization;
import com.zalsano.vanoord.models.localization.HorecasLocalization;
import com.zalsano.vanoord.models.localization.LabelsModelLocalization;
import com.zalsano.vanoord.models.localization.LocationLocalization;
import com.zalsano.vanoord.models.localization.MMUserLocalization;
import com.zalsano.vanoord.models.localization.NewsLocalization;
import com.zalsano.vanoord.models.localization.NoveltiesLocalization;
import com.zalsano.vanoord.models.localization.ParticipantLocalization;
import com.zalsano.vanoord.models.localization.PollAnswerLocalization;
import com.zalsano.vanoord.models.localization.PollLocalization;
import com.zalsano.vanoord.models.localization.ProgramLocalization;
import com.zalsano.vanoord.models.localization.PushNotificationsLocalization;
import com.zalsano.vanoord.models.localization.RangeLocalization;
import com.zalsano.vanoord.models.localization.SectionLocalization;
import com.zalsano.vanoord.models.localization.SpeakerLocalization;
import com.zalsano.vanoord.models.localization.SponsorLocalization;
import com.zalsano.vanoord.models.localization.TagGroupsLocalization;
import com.zalsano.vanoord.models.localization.TagsLocalization;
import com.zalsano.vanoord.models.localization.TimeLineLocationLocalization;
import com.zalsano.vanoord.models.localization.TouristicInfoLocalization;
import com.zalsano.vanoord.models.localization.VideoAlbumLocalization;
import com.zalsano.vanoord.models.localization.VideoItemLocalization;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.models.mainmodels.AlbumModel;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.BuildingModel;
import com.zalsano.vanoord.models.mainmodels.CategoryModel;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.FileEntityModel;
import com.zalsano.vanoord.models.mainmodels.FloorModel;
import com.zalsano.vanoord.models.mainmodels.GeoLocationModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.LocationMapShape;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.MapIconModel;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.models.mainmodels.PdfModel;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.ProgramTheme;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.RangeModel;
import com.zalsano.vanoord.models.mainmodels.Ratings;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.SubmoduleModel;
import com.zalsano.vanoord.models.mainmodels.TagGroupModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineLocationModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.models.mainmodels.VideoAlbumModel;
import com.zalsano.vanoord.models.mainmodels.VideoItemModel;
import com.zalsano.vanoord.models.relations.ActionNearBy;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.Localizations;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.models.relations.ProgramSession;
import com.zalsano.vanoord.models.relations.ProgramsTourists;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.notifications.FavoritesSendService;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.FloorMapParser;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    /**
     * Created at the start of doInBackground, used by the instance section handlers and passed to
     * the static ones, then closed at the end of onPostExecute. Code that runs after that close
     * must get its own helper, as the OpenHelperManager block in onPostExecute does.
     */
    private SQLiteDataHelper dbHelper;
    /**
     * Picks the doInBackground branch when no single module is selected: DIFF_UPDATE pulls the
     * full diff from the stored version, and the two event modes load one event by eventCode.
     * onPostExecute also reads it to decide which follow-up work to start.
     */
    private Mode mode;
    /**
     * Set by fetchContentPages to the accountId of the last content page it processes.
     * PRIVATE_EVENT stores it as the EventModel id and returns it in UpdateResult, and
     * PUBLIC_EVENT looks up the stored event by it. It stays 0 when no content page arrives.
     */
    private int eventId;
    /**
     * Derived in the constructor. It is true when selection is exactly one of UPDATE_PARTICIPANTS,
     * UPDATE_NETWORKING_USERS or UPDATE_NOTIFICATIONS, and it switches doInBackground to the
     * single-module path, which keeps a separate version counter per module instead of curVersion.
     */
    private boolean updateSingleModule = false;
    /**
     * Raised by fetchContentList when a content list row is deleted or a submodule with actionType
     * 51 arrives. After a successful, non-empty DIFF_UPDATE, onPostExecute then sends the
     * action_update_navigation_menu broadcast.
     */
    private boolean updateNavigationContentList = false;
    /**
     * Set by fetchUpdate when the response has zero sections. In that case onPostExecute skips the
     * remote self-user check and the navigation broadcast, so an empty diff starts neither of
     * them.
     */
    private boolean isDiffUpdateSectionsEmpty = false;
    /**
     * Query suffix added to the update URL, normally one of the ?section= constants below, or
     * empty. Besides turning on single-module mode, a non-empty value is also added to the
     * DIFF_UPDATE diff URL.
     */
    private String selection;
    /**
     * When true, doInBackground only refreshes the configuration and returns success without
     * fetching data. onPostExecute then skips lastUpdateTime, onComplete and the notifications
     * broadcast, but still clears isUpdateRun and closes the helper.
     */
    private boolean updateOnlyConfig = false;
    /**
     * Selects the per-user variant of the notifications module: a separate version key, a URL
     * ending in /notifications?userId=, and the forUser flag that fetchNotifications writes onto
     * each notification row it stores.
     */
    private boolean updateNotificationsForUser = false;

    /**
     * Building blocks for selection strings. SECTION is a format whose %s takes one of the module
     * names; for example PARTICIPANTS gives ?section=participants.
     */
    public static final String PARTICIPANTS = "participants",
            NETWORKING_USERS = "networkingUsers",
            NOTIFICATIONS = "notifications",
            EXCLUDE = "?exclude=%s",
            SECTION = "?section=%s";

    /**
     * Ready-made selection values: ?section=participants, ?section=networkingUsers and
     * ?section=notifications. The constructor compares selection against these exact strings to
     * decide whether the run is single-module.
     */
    public static final String
            UPDATE_PARTICIPANTS = String.format(SECTION, PARTICIPANTS),
            UPDATE_NETWORKING_USERS = String.format(SECTION, NETWORKING_USERS),
            UPDATE_NOTIFICATIONS = String.format(SECTION, NOTIFICATIONS);
    /**
     * Wall-clock milliseconds at which the last run that was not config-only finished. Being
     * static, it is shared by every instance of the task in the process, and onPostExecute writes
     * it whether or not the run succeeded.
     */
    public static long lastUpdateTime = 0;
    /**
     * Static flag raised in onPreExecute and cleared in onPostExecute, so other code can tell
     * whether an update is running.
     */
    public static boolean isUpdateRun = false;
    /**
     * Account code of the event to load in PRIVATE_EVENT and PUBLIC_EVENT. It is sent as the
     * Account-Code header and logged next to the push registration response code.
     */
    private String eventCode;
    /**
     * Set by fetchContentPages to whether its updated array was non-empty. The event modes use it
     * as the success flag of their result and as the condition for push registration and for
     * storing the event row.
     */
    private boolean hasContentPageForEvent;
    /**
     * Local data version read from curVersion at the start of doInBackground. DIFF_UPDATE puts it
     * into its URLs, and a value of 0 makes the run reset currentVersionNotificationsForUser to 0
     * once the diff is stored.
     */
    private int updateVersion = 0;

    /**
     * Stores the run parameters and derives updateSingleModule. The comparison needs an exact,
     * case-sensitive match, so a selection such as ?section=participants&x=1 leaves the task in
     * mode-driven processing, where DIFF_UPDATE still appends that selection to its diff URL.
     */
    public DiffUpdateTask(final Context context, Mode mode, String eventCode, String selection, boolean updateOnlyConfig, boolean updateNotificationsForUser) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
        this.updateOnlyConfig = updateOnlyConfig;
        this.updateNotificationsForUser = updateNotificationsForUser;

        this.selection = selection;
        this.updateSingleModule = !TextUtils.isEmpty(selection) &&
                (selection.equals(UPDATE_PARTICIPANTS) ||
                        selection.equals(UPDATE_NETWORKING_USERS) ||
                        selection.equals(UPDATE_NOTIFICATIONS));
    }

    /**
     * Marks the update as running before doInBackground starts; onPostExecute clears the flag
     * again.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isUpdateRun = true;
    }

    /**
     * Finishes a run in this order. It clears isUpdateRun and starts the events follow-up task
     * after a successful event load. Unless the run was config-only, it records lastUpdateTime,
     * runs the DIFF_UPDATE follow-ups or calls onComplete(false), and broadcasts
     * notifications_broadcast. The task's own helper is closed last because the DIFF_UPDATE checks
     * still read from it.
     */
    @Override
    protected void onPostExecute(UpdateResult aResult) {
        super.onPostExecute(aResult);

        isUpdateRun = false;

        // Both event modes start the events follow-up task only when the result reports success.
        // In those modes that success is false when no content page arrived or when loading the
        // event threw.
        if (mode == Mode.PRIVATE_EVENT || mode == Mode.PUBLIC_EVENT) {
            if (aResult.isSuccess()) {
                new UpdateEventsForInBeaconUserTask(getContext()).execute();
            }
        }

        if (!updateOnlyConfig) {
            // Stamped even after a failed run, so the value tells when a data run last finished,
            // not when data last changed.
            lastUpdateTime = System.currentTimeMillis();

            // Only DIFF_UPDATE has follow-up work here; the event modes go straight to
            // onComplete(false) in the else branch.
            if (mode == Mode.DIFF_UPDATE) {
                // The self-user check and the navigation broadcast need a successful diff that
                // carried at least one section; fetchUpdate set isDiffUpdateSectionsEmpty during
                // doInBackground.
                if (!isDiffUpdateSectionsEmpty && aResult.isSuccess()) {
                    int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                    // The remote check runs only when the self user id is known (not -1) and
                    // fetchNetworkingUsers has already seen that user in a diff, which is what
                    // sets networkingCurrentUserDownloaded.
                    if (selfUserId != -1 && Settings.get().getBoolean("networkingCurrentUserDownloaded")) {
                        // When NetworkingUtils.checkUserExist reports the user as missing,
                        // notifications are unregistered first. Local user data is deleted and the
                        // splash screen restarted only when that unregistration returns true.
                        if (!NetworkingUtils.checkUserExist(getContext(), selfUserId)) {
                            new UnRegisterUserNotifications(getContext(), selfUserId, false, true) {
                                @Override
                                protected void onPostExecute(Boolean aResult) {
                                    if (aResult) {
                                        // The context is cast to BaseActivity to start the splash
                                        // screen with FLAG_ACTIVITY_CLEAR_TOP, so this path
                                        // requires the task to have been created with a
                                        // BaseActivity context.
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

                // A separate, reference-counted helper is taken from OpenHelperManager for the
                // MyContent count and released in the finally block. The ApiUrls and ConfigUnits
                // lookups just below use this.dbHelper, the task's own helper, which is still open
                // at this point.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    // The follow-ups run only when an external login URL is configured and the
                    // user is marked as logged in externally. Each follow-up that starts calls
                    // onComplete(false) from its own onPostExecute, so in DIFF_UPDATE mode
                    // onComplete runs once per started follow-up, from zero to three times.
                    if (!TextUtils.isEmpty(ApiUrls.get(this.dbHelper, ApiUrls.EXTERNAL_LOGIN)) && Settings.get().getBoolean("externallyLoggedIn")) {
                        // The schedule favorites follow-up depends on the externalFavoritesEnabled
                        // config flag that fetchConfig stores.
                        if (ConfigUnits.getBoolean(this.dbHelper, "externalFavoritesEnabled"))
                            new FetchFavoriteSchedulesTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean jsonObject) {
                                    super.onPostExecute(jsonObject);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        // The personal news follow-up depends on the personalNewsEnabled config
                        // flag that fetchConfig stores.
                        if (ConfigUnits.getBoolean(this.dbHelper, "personalNewsEnabled"))
                            new FetchFavoriteNewsTask(getContext(), false) {
                                @Override
                                protected void onPostExecute(Boolean jsonObject) {
                                    super.onPostExecute(jsonObject);
                                    DiffUpdateTask.this.onComplete(false);
                                }
                            }.execute();
                        // Personal content is refreshed only when at least one MyContent row
                        // already exists locally.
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
                // The event modes report completion at once, while DIFF_UPDATE reports it only
                // through the follow-up tasks above.
                onComplete(false);
            }

            // Sent after every run that is not config-only, successful or not.
            getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "notifications_broadcast")));
        }

        // Closes the helper created in doInBackground. Errors are printed and swallowed so that
        // onPostExecute itself does not throw.
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancellation forwards to onComplete(true) after the base handling; this is the only place
     * the hook receives true.
     */
    @Override
    protected void onCancelled(UpdateResult aResult) {
        super.onCancelled(aResult);

        onComplete(true);
    }

    /**
     * Opens the helper, refreshes the config when needed, then follows one of three data paths and
     * turns the outcome into an UpdateResult. An exception that escapes a path, such as a JSON,
     * network or date parsing error thrown by a handler, is logged and turned into
     * UpdateResult(false, 0) at the end.
     */
    @Override
    protected UpdateResult doInBackground(Void... params) {
        dbHelper = new SQLiteDataHelper(getContext());

        try {
            // Read before any branch because both the DIFF_UPDATE URLs and the version bookkeeping
            // after the fetch depend on it.
            updateVersion = LocalConfigUnits.getInt(dbHelper, "curVersion");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
            // The config is fetched when explicitly requested or while the database is being
            // initialized. In the second case the stored timestamp is ignored so that the full
            // config is downloaded.
            if (updateOnlyConfig || Global.isDBInitialization) {
                // Check if data in config changed
                String configTimestamp = Global.isDBInitialization ? null : Settings.get().getString("config_timestamp");
                // A known timestamp is added as ?t=<timestamp>; for example, a stored timestamp T
                // gives CONFIG_URL followed by ?t=T, while a null timestamp leaves CONFIG_URL as
                // it is.
                String configApiUrl = String.format("%s%s", Global.CONFIG_URL,
                        configTimestamp == null ? "" : "?t=" + configTimestamp);
                NetworkResponse configResponse = Network.doRequest(new NetworkRequest(configApiUrl, null, NetworkRequest.Method.GET, headers));
                // HTTP 304 means the stored configuration is current and nothing is written. Any
                // other status is parsed as a config body, so an error response whose body is not
                // JSON throws and fails the run.
                if (configResponse.getResponseCode() != 304) {
                    fetchConfig(new JSONObject(configResponse.readResponse()));

                    // The EO-Timestamp response header is saved for the next conditional request,
                    // and only after fetchConfig has finished without throwing.
                    Settings.get().putString("config_timestamp", configResponse.connection.getHeaderField("EO-Timestamp"));
                }

            }
            // Base update endpoint; each data path below adds a version number and, where needed,
            // a selection to it.
            String apiUrl = ApiUrls.get(dbHelper, ApiUrls.UPDATE);

            if (!updateOnlyConfig) {
                // Single-module path. It uses that module's own version counter, so participants,
                // networking users or notifications can be refreshed without moving curVersion.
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

                    // Account-Code is set to the string that getAllDownloadedEventsCodes returns,
                    // and left out when that string is empty.
                    String eventCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                    if(!TextUtils.isEmpty(eventCodes))
                        headers.put("Account-Code", eventCodes);
                    // For per-user notifications the format drops the selection, because the URL
                    // is extended with /notifications?userId= below; String.format ignores the
                    // extra argument. Example with version 12: participants gives base + 12 +
                    // ?section=participants, while per-user notifications for self user 42 give
                    // base + 12 + /notifications?userId=42. If the self user id is -1, that URL
                    // stays base + 12.
                    String apiUrlFormat = !TextUtils.isEmpty(selection)
                            ? (updateNotificationsForUser ? "%s%d" : "%s%d%s")
                            : "%s%d";
                    apiUrl = String.format(apiUrlFormat, apiUrl, newVersion, selection);

                    if(updateNotificationsForUser){
                        int selfUserId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                        if (selfUserId != -1) {
                            apiUrl = String.format(Locale.US, "%s/%s?userId=%d", apiUrl, NOTIFICATIONS, selfUserId);
                        }
                    }

                    NetworkResponse response = Network.doRequest(new NetworkRequest(apiUrl, null, NetworkRequest.Method.GET, headers));

                    String json = response.readResponse();

                    // fetchUpdate returns last-version from the response (0 when absent), and that
                    // number becomes the module's new counter. curVersion is not changed on this
                    // path.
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
                    // Full processing depends on the mode. DIFF_UPDATE breaks out to the final
                    // success result after storing the versions, while both event modes return
                    // from inside their case.
                    switch (mode) {
                        case DIFF_UPDATE:
                            // The version-info request carries the self user id and the last seen
                            // message ids, taken from the local config.
                            headers.put("Connect-User-Id", String.valueOf(NetworkingUtils.ensureSelfUserExist(dbHelper)));
                            headers.put("Connect-Last-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastMessageId")));
                            headers.put("Connect-Last-Private-Message-Id", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectLastPrivateMessageId")));

                            // The version-info URL is LAST_VERSION with updateVersion appended
                            // directly; version 12 gives LAST_VERSION followed by 12.
                            String diffUpdateInfoApiUrl = ApiUrls.get(dbHelper, ApiUrls.LAST_VERSION) + updateVersion;
                            NetworkResponse diffUpdateInfoResponse = Network.doRequest(new NetworkRequest(diffUpdateInfoApiUrl, null, NetworkRequest.Method.GET, headers));
                            String diffUpdateInfoString = diffUpdateInfoResponse.readResponse();
                            JSONObject diffUpdateObject = new JSONObject(diffUpdateInfoString);
                            // Unread counters add up: a stored count of 3 and a
                            // connect-messages-amount of 2 store 5. The last message id is then
                            // overwritten with the response value, or with 0 when the key is
                            // missing, because optInt defaults to 0.
                            int unreadMessages = diffUpdateObject.optInt("connect-messages-amount");
                            saveToLocalConfig("connectUnreadMessages", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadMessages") + unreadMessages));
                            saveToLocalConfig("connectLastMessageId", String.valueOf(diffUpdateObject.optInt("connect-last-message-id")));

                            // Private messages follow the same add-then-overwrite scheme under
                            // their own config keys.
                            int unreadPrivateMessages = diffUpdateObject.optInt("connect-private-messages-amount");
                            saveToLocalConfig("connectUnreadPrivateMessages", String.valueOf(LocalConfigUnits.getInt(dbHelper, "connectUnreadPrivateMessages") + unreadPrivateMessages));
                            saveToLocalConfig("connectLastPrivateMessageId", String.valueOf(diffUpdateObject.optInt("connect-last-private-message-id")));

                            // isUpdateAvailable makes another request that compares
                            // server-data-version with curVersion. When nothing newer exists, the
                            // run returns UpdateResult(false, 0) without downloading, after the
                            // message counters above have already been saved.
                            if (!isUpdateAvailable(dbHelper)) {
                                return new UpdateResult(false, 0);
                            }
                            // As on the single-module path, the codes of the downloaded events go
                            // into Account-Code when there are any.
                            String eventCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                            if(!TextUtils.isEmpty(eventCodes))
                                headers.put("Account-Code", eventCodes);
                            // Diff URL: base, current version, then the selection if one is set,
                            // for example base + 12 + S for a selection S. Locale.US keeps %d in
                            // ASCII digits.
                            String updateApiUrl = String.format(Locale.US, "%s%d%s", apiUrl, updateVersion, TextUtils.isEmpty(selection) ? "" : selection);
                            NetworkResponse updateResponse = Network.doRequest(new NetworkRequest(updateApiUrl, null, NetworkRequest.Method.GET, headers));

                            String updateString = updateResponse.readResponse();

                            // Every section in the diff is written before any version is stored,
                            // so if a handler throws, the version keys below are not updated and
                            // the next run asks for the same diff.
                            int version = fetchUpdate(new JSONObject(updateString));
                            // Starting from version 0 resets the per-user notifications counter to
                            // 0, and the result version seeds the three shared module counters.
                            // Otherwise only those three counters move to the new version.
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
                            // curVersion is written last, after all sections were handled and the
                            // module counters were stored.
                            saveToLocalConfig("curVersion", String.valueOf(version));
                            break;
                        // PRIVATE_EVENT asks for the account's sections from version 0 with
                        // onlyPrivate=true, scoped by the Account-Code header, and processes them
                        // with fetchEvent, which sets hasContentPageForEvent and eventId.
                        case PRIVATE_EVENT:
                            headers.put("Account-Code", eventCode);
                            // Load the event for this code
                            try {
                                String accountApiUrl = String.format(Locale.US, "%s%d/account?onlyPrivate=true", apiUrl, 0);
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
                                // Registers the push token stored under fcm regId for this account
                                // by POSTing {deviceId: token} to NOTIFICATION_REGISTER/account
                                // with the same headers, Account-Code included. The response code
                                // is only logged, so a non-success reply is not treated as a
                                // failure.
                                try {
                                    String regApiUrl = String.format("%s/account", ApiUrls.get(dbHelper, ApiUrls.NOTIFICATION_REGISTER));
                                    String pushTokenFCM = Settings.get().getString("fcm regId");

                                    NetworkRequest loginRequest = new NetworkRequest(regApiUrl, null, NetworkRequest.Method.POST, headers);

                                    JSONObject registerObject = new JSONObject();
                                    registerObject.put("deviceId", pushTokenFCM);
                                    loginRequest.setData(registerObject.toString());

                                    NetworkResponse loginResponse = Network.doRequest(loginRequest);
                                    Log.i("PUSH", String.format("%d, eventCode: %s", loginResponse.getResponseCode(), eventCode));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If registration throws, the result still reports success,
                                    // because hasContentPageForEvent is true in this branch, but
                                    // the event row below is not written.
                                    return new UpdateResult(hasContentPageForEvent, 0);
                                }

                                // The event row is built from scratch with eventId from the last
                                // content page and marked as downloaded, favorite and not public.
                                // createOrUpdate overwrites a stored row with the same id using
                                // these values.
                                EventModel eventModel = new EventModel();
                                eventModel.setId(eventId);
                                eventModel.setCode(eventCode);
                                eventModel.setIsDownload(true);
                                eventModel.setFavorite(true);
                                eventModel.setIsPublic(false);
                                dbHelper.getEventsDAO().createOrUpdate(eventModel);
                            }
                            // The result carries eventId, which stays 0 when no content page
                            // arrived.
                            return new UpdateResult(hasContentPageForEvent, eventId);
                        // PUBLIC_EVENT differs from PRIVATE_EVENT in three ways: the account
                        // request has no onlyPrivate filter, the existing event row is updated
                        // instead of created, and the result's eventId is 0.
                        case PUBLIC_EVENT:
                            headers.put("Account-Code", eventCode);
                            // Load the event for this code
                            try {
                                String accountApiUrl = String.format(Locale.US, "%s%d/account", apiUrl, 0);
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
                                    String regApiUrl = String.format("%s/account", ApiUrls.get(dbHelper, ApiUrls.NOTIFICATION_REGISTER));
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

                                // Expects a stored event row with id eventId; only its isDownload
                                // flag changes, and its other stored values stay as they are.
                                RuntimeExceptionDao<EventModel, Integer> eventModelDao = dbHelper.getEventsDAO();
                                EventModel eventModel = eventModelDao.queryForId(eventId);
                                eventModel.setIsDownload(true);
                                eventModelDao.createOrUpdate(eventModel);
                            }
                            return new UpdateResult(hasContentPageForEvent, 0);
                    }
                }
            }
            // Reached by config-only runs, finished single-module runs and finished DIFF_UPDATE
            // runs.
            return new UpdateResult(true, 0);
        } catch (Exception e) {
            Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after an exception was caught above.
        return new UpdateResult(false, 0);
    }

    /**
     * Chooses the data path of a run that is neither config-only nor single-module.
     */
    public enum Mode {
        DIFF_UPDATE,
        PRIVATE_EVENT,
        PUBLIC_EVENT
    }

    /**
     * Outcome handed to onPostExecute. isSuccess gates the follow-up work, and eventId is non-zero
     * only on the PRIVATE_EVENT path when a content page supplied an accountId.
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

    // Replaces the stored configuration with the values from the event response
    private void fetchConfig(JSONObject eventResponse) {
        // The stored config is cleared first, so keys missing from this response do not keep old
        // values. Every key below is then written again, and optString turns a missing key into an
        // empty string.
        dbHelper.deleteConfig();
        // The images.default-* values are stored as strings under imagesDefault* keys. The
        // auctions key reads images.default-actions-id, which matches the actions section title
        // that fetchUpdate routes to fetchAuctions.
        saveToConfig("imagesDefaultTouristicInfoId", eventResponse.optString("images.default-touristicinfos-id"));
        saveToConfig("imagesDefaultSchedulesId", eventResponse.optString("images.default-schedules-id"));
        saveToConfig("imagesDefaultContentPageId", eventResponse.optString("images.default-contentpageslocalized-id"));
        saveToConfig("imagesDefaultContentListId", eventResponse.optString("images.default-contentlists-id"));
        saveToConfig("imagesDefaultNewsId", eventResponse.optString("images.default-news-id"));
        saveToConfig("imagesDefaultFacilitiesId", eventResponse.optString("images.default-facilities-id"));
        saveToConfig("imagesDefaultHorecaId", eventResponse.optString("images.default-horecas-id"));
        saveToConfig("imagesDefaultNoveltiesId", eventResponse.optString("images.default-novelties-id"));
        saveToConfig("imagesDefaultSponsorsId", eventResponse.optString("images.default-sponsors-id"));
        saveToConfig("imagesDefaultExhibitorsId", eventResponse.optString("images.default-exhibitors-id"));
        saveToConfig("imagesDefaultAuctionsId", eventResponse.optString("images.default-actions-id"));
        saveToConfig("apiHost", eventResponse.optString("api.host"));
        saveToConfig("eventCode", eventResponse.optString("api.eventCode"));
        saveToConfig("participantsContact", eventResponse.optString("api.ParticipantsContact"));
        saveToConfig("speakersContact", eventResponse.optString("api.speakersContact"));
        saveToConfig("usersContactEnabled", eventResponse.optString("api.usersContactEnabled"));
        saveToConfig("isUseCodeLogin", eventResponse.optString("api.isUseCodeLogin"));
        saveToConfig("mediaGalleryEnabled", eventResponse.optString("module.mediaGalleryEnabled"));
        saveToConfig("participantsCode", eventResponse.optString("api.participantspassword"));
        saveToConfig("appPassword", eventResponse.optString("api.password"));
        saveToConfig("displayExternalLoginOnStartUp", eventResponse.optString("api.displayloginpageonstartup"));

        saveToConfig("externalLoginMessageEN", eventResponse.optString("api.externalloginmessage.en"));
        saveToConfig("externalLoginMessageNL", eventResponse.optString("api.externalloginmessage.nl"));
        saveToConfig("externalLoginMessageFR", eventResponse.optString("api.externalloginmessage.fr"));
        saveToConfig("externalLoginMessageDE", eventResponse.optString("api.externalloginmessage.de"));

        saveToConfig("externalLoginErrorEN", eventResponse.optString("api.wrongexternallogin.en"));
        saveToConfig("externalLoginErrorNL", eventResponse.optString("api.wrongexternallogin.nl"));
        saveToConfig("externalLoginErrorFR", eventResponse.optString("api.wrongexternallogin.fr"));
        saveToConfig("externalLoginErrorDE", eventResponse.optString("api.wrongexternallogin.de"));

        saveToConfig("loginMessageEN", eventResponse.optString("api.loginmessage.en"));
        saveToConfig("loginMessageNL", eventResponse.optString("api.loginmessage.nl"));
        saveToConfig("loginMessageFR", eventResponse.optString("api.loginmessage.fr"));
        saveToConfig("loginMessageDE", eventResponse.optString("api.loginmessage.de"));

        saveToConfig("loginErrorEN", eventResponse.optString("api.wronglogin.en"));
        saveToConfig("loginErrorNL", eventResponse.optString("api.wronglogin.nl"));
        saveToConfig("loginErrorFR", eventResponse.optString("api.wronglogin.fr"));
        saveToConfig("loginErrorDE", eventResponse.optString("api.wronglogin.de"));

        saveToConfig("isBucketListButtonEnabled", eventResponse.optString("modules.enableBucketlistButton"));
        saveToConfig("timeLineTagsEnabled", eventResponse.optString("modules.timelineTagsEnabled"));
        saveToConfig("userProfileTagsEnabled", eventResponse.optString("modules.userProfileTagsEnabled"));
        saveToConfig("isBucketDueRequired", eventResponse.optString("__system_bucket_list_deadline_not_required"));
        saveToConfig("isBucketPrivateEnabled", eventResponse.optString("__system_bucket_list_private_enabled"));
        saveToConfig("externalFavoritesEnabled", eventResponse.optString("module.scheduleExternalFavoritesEnable"));
        saveToConfig("personalNewsEnabled", eventResponse.optString("module.personalNewsEnabled"));
        saveToConfig("externalSkipButtonEnabled", eventResponse.optString("api.externallogin.showskipbutton"));
        saveToConfig("externalRegisterButtonEnabled", eventResponse.optString("api.externallogin.showregisterbutton"));
        saveToConfig("rateScheduleHoursLimit", eventResponse.optString("api.schedulesRatingDaysLimit"));
        saveToConfig("scoreEnabled", eventResponse.optString("api.scoreEnabled"));
        saveToConfig("exhibitorsNavigationButtonEnabled", eventResponse.optString("modules.exhibitorsNavigationButtonEnabled"));
        saveToConfig("sharingEnabled", eventResponse.optString("modules.sharingEnabled"));
        saveToConfig("chatsTabEnabled", eventResponse.optString("module.chatsEnabled"));
        saveToConfig("inBeaconClientId", eventResponse.optString("api.inBeaconClientId"));
        saveToConfig("inBeaconClientSecret", eventResponse.optString("api.inBeaconClientSecret"));
        saveToConfig("inBeaconAuthorizationToken", eventResponse.optString("api.inBeaconAuthorizationToken"));
        saveToConfig("isExhibitorsNearByTabEnabled", eventResponse.optString("api.inBeaconNearExhibitorsEnable"));
        saveToConfig("isFacilityNearByTabEnabled", eventResponse.optString("api.inBeaconNearFacilitiesEnable"));
        saveToConfig("isVisitedNoveltyFunctionalityEnabled", eventResponse.optString("api.visitedNoveltyEnable"));
        saveToConfig("isShowNextNovelty", eventResponse.optString("api.showNextNovelty"));
        saveToConfig("twitterUrl", eventResponse.optString("sn.tweetSourceURL"));
        saveToConfig("twitterOfficialUrl", eventResponse.optString("sn.officialTweetSourceURL"));
        saveToConfig("facebookKey", eventResponse.optString("sn.facebook-android-key"));
        saveToConfig("facebookSecret", eventResponse.optString("sn.facebook-android-secret"));
        saveToConfig("twitterKey", eventResponse.optString("sn.twitter-android-key"));
        saveToConfig("twitterSecret", eventResponse.optString("sn.twitter-android-secret"));
        saveToConfig("hashTag", eventResponse.optString("sn.twitterHashTag"));
        saveToConfig("linkedinKey", eventResponse.optString("sn.linkedin-android-key"));
        saveToConfig("linkedinSecret", eventResponse.optString("sn.linkedin-android-secret"));
        saveToConfig("shareUrl", eventResponse.optString("sn.default-URL-for-sharing"));
        saveToConfig("twitterSharingCallback", eventResponse.optString("sn.twitter-sharing-callback"));
        saveToConfig("facebookSharingCallback", eventResponse.optString("sn.facebook-sharing-callback"));
        saveToConfig("linkedinSharingCallback", eventResponse.optString("sn.linkedin-sharing-callback"));
        saveToConfig("twitterUpdateInterval", eventResponse.optString("sn.twitterUpdateInterval"));
        saveToConfig("sponsorSortOrder", eventResponse.optString("categories.sponsors.order"));
        saveToConfig("newsSortOrder", eventResponse.optString("categories.news.order"));
        saveToConfig("programSortOrder", eventResponse.optString("categories.schedules.order"));
        saveToConfig("exhibSortOrder", eventResponse.optString("categories.exhibitors.order"));
        saveToConfig("speakersSortOrder", eventResponse.optString("categories.speakers.order"));
        saveToConfig("noveltySortOrder", eventResponse.optString("categories.novelty.order"));
        saveToConfig("facilitySortOrder", eventResponse.optString("categories.facility.order"));
        saveToConfig("horecasSortOrder", eventResponse.optString("categories.horecas.order"));
        saveToConfig("touristSortOrder", eventResponse.optString("categories.touristInfo.order"));
        saveToConfig("participantsUsersSortOrder", eventResponse.optString("categories.participantsUsers.order"));
        saveToConfig("mapLatitude", eventResponse.optString("latitude"));
        saveToConfig("mapLongitude", eventResponse.optString("longitude"));
        saveToConfig("mapLatitudeDelta", eventResponse.optString("android-latitude-delta"));
        saveToConfig("mapLongitudeDelta", eventResponse.optString("android-longitude-delta"));

        saveToConfig("routeDestLatitude", eventResponse.optString("routeplanner.latitude"));
        saveToConfig("routeDestLongitude", eventResponse.optString("routeplanner.longitude"));

        saveToConfig("defaultFloorId", eventResponse.optString("fpb.defaultFloorID"));
        saveToConfig("calendarInitialTimeScale", eventResponse.optString("calendar.timeScaleLength"));
        saveToConfig("callNumber", eventResponse.optString("module.callNumber"));

        saveToConfig("webContainer1", eventResponse.optString("module.webContainer1"));
        saveToConfig("webContainer2", eventResponse.optString("module.webContainer2"));
        saveToConfig("webContainer3", eventResponse.optString("module.webContainer3"));

        saveToConfig("floorFacilityOrder", eventResponse.optString("module.facility1.order"));
        saveToConfig("floorHorecasOrder", eventResponse.optString("module.facility2.order"));
        saveToConfig("floorScheduleOrder", eventResponse.optString("module.schedules.order"));
        saveToConfig("floorExhibitorsOrder", eventResponse.optString("module.exhibitors.order"));
        saveToConfig("floorSponsorsOrder", eventResponse.optString("module.sponsor.order"));
        saveToConfig("floorNoveltiesOrder", eventResponse.optString("module.novelties.order"));
        saveToConfig("floorUsersOrder", eventResponse.optString("module.users.order"));

        saveToConfig("scheduleRatingEnabled", eventResponse.optString("module.scheduleRatingEnabled"));
        saveToConfig("networkingInvitationsEnabled", eventResponse.optString("module.networkingInvitationsEnabled"));
        saveToConfig("networkingShowAllUsersEnabled", eventResponse.optString("module.networking.showAllUsersEnabled"));
        saveToConfig("scheduleTimelineLocationEnabled", eventResponse.optString("module.scheduleTimelineEnabled"));
        saveToConfig("scheduleCalendarView", eventResponse.optString("module.scheduleCalendarView"));
        saveToConfig("myScheduleCalendarView", eventResponse.optString("module.myScheduleCalendarView"));
        saveToConfig("newsHtmlDescriptionEnabled", eventResponse.optString("module.newsHTMLEnabled"));
        saveToConfig("externalSocialLoginEnabled", eventResponse.optString("login.isShowExternalSocialLogin"));
        saveToConfig("networkingEditableFields", eventResponse.optString("modules-networking-editable-fields"));
        // Three keys have non-empty fallbacks when the server leaves them out: defaultLanguage
        // falls back to nl, and the two event date keys fall back to fixed date strings.
        saveToConfig("defaultLanguage", eventResponse.optString("default-language", "nl"));
        saveToConfig("eventsTimeZone", eventResponse.optString("event.eventsTimeZone"));
        saveToConfig("eventDateStart", eventResponse.optString("event.dateStart", "01-01-2000"));
        saveToConfig("eventDateEnd", eventResponse.optString("event.dateEnd", "02-01-2000"));
        // Started after the config rows have been written again, once per config refresh.
        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        // The venue icon is downloaded only when the config names one. An IOException is printed
        // and ignored, so the config that was already saved stays in place.
        String venueIconUrl = eventResponse.optString("map.venueicon");
        if(!TextUtils.isEmpty(venueIconUrl)) {
            try {
                Network.downloadImage(ImageUtils.getMapVenueIcon(), new NetworkRequest(venueIconUrl));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes server configuration through ConfigUnits, the store that fetchConfig clears with
     * deleteConfig before writing.
     */
    private void saveToConfig(String key, String value) {
        ConfigUnits.saveToConfig(dbHelper, key, value);
    }

    /**
     * Writes the device's own bookkeeping through LocalConfigUnits; curVersion, the per-module
     * versions and the message counters are stored this way.
     */
    private void saveToLocalConfig(String key, String value) {
        LocalConfigUnits.saveToConfig(dbHelper, key, value);
    }

    // Dispatches every section of a diff update to its handler; returns the latest version
    private int fetchUpdate(JSONObject eventResponse) throws Exception {
        // sections is required; a response without it throws JSONException and fails the run.
        JSONArray sections = eventResponse.getJSONArray("sections");
        // Read by onPostExecute to skip the self-user check and the navigation broadcast for an
        // empty diff.
        isDiffUpdateSectionsEmpty = sections.length() == 0;

        // Sections are handled in the order the server lists them, and a title that matches no
        // branch is skipped without error.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String title = section.optString("title", "");
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            } else if ("floors".equals(title)) {
                fetchFloors(section);
            } else if ("sponsors".equals(title)) {
                fetchSponsors(section);
            } else if ("buildings".equals(title)) {
                fetchBuildings(section);
            } else if ("locations".equals(title)) {
                fetchLocations(section);
            } else if ("timelines".equals(title)) {
                fetchTimeLineLocations(section);
            } else if ("tags".equals(title)) {
                fetchTags(section);
            } else if ("tagsGroups".equals(title)) {
                fetchTagsGroups(section);
            } else if ("exhibitors".equals(title)) {
                fetchExhibitors(section);
            } else if ("news".equals(title)) {
                fetchNews(section);
            } else if ("schedules".equals(title)) {
                // schedules goes to the static fetchPrograms with isMeeting false, so these rows
                // keep their own isPrivate value and the usual favorite rules.
                fetchPrograms(section, getContext(), dbHelper, false);
            } else if ("speakers".equals(title)) {
                fetchSpeakers(section);
            } else if ("participants".equals(title)) {
                fetchParticipants(section);
            } else if ("logos".equals(title)) {
                // The static fetchLogos downloads each image file while parsing, so this section
                // makes network calls inside the loop.
                fetchLogos(section, dbHelper);
            } else if ("topics".equals(title)) {
                fetchProgramThemes(section);
            } else if ("actions".equals(title)) {
                fetchAuctions(section);
            } else if ("novelties".equals(title)) {
                fetchNovelties(section);
            } else if ("ranges".equals(title)) {
                fetchRanges(section);
            } else if ("categories".equals(title)) {
                fetchCategories(section);
            } else if ("map-icons".equals(title)) {
                fetchMapIcons(section);
            } else if ("touristic-info".equals(title)) {
                fetchTouristInfo(section);
            } else if ("geolocations".equals(title)) {
                fetchGeoLocations(section);
            } else if ("albums".equals(title)) {
                fetchAlbums(section);
            } else if ("albumsImages".equals(title)) {
                fetchAlbumsImages(section);
            } else if ("videoAlbums".equals(title)) {
                fetchVideoAlbums(section);
            } else if ("videoItems".equals(title)) {
                fetchVideoItems(section);
            } else if ("notifications".equals(title)) {
                fetchNotifications(section);
            } else if ("facilities".equals(title)) {
                fetchFacility(section);
            } else if ("horecas".equals(title)) {
                fetchHorecas(section);
            } else if ("contentlist".equals(title)) {
                fetchContentList(section);
            } else if ("fileEntitiesPdf".equals(title)) {
                fetchFileEntities(section);
            } else if ("sections".equals(title)) {
                fetchSections(section);
            } else if ("polls".equals(title)) {
                fetchPolls(section);
            } else if ("pollAnswers".equals(title)) {
                fetchPollAnswers(section);
            } else if ("networkingUsers".equals(title)) {
                // Networking users arrive with isOnlineNetworking true, so their image comes from
                // logo-id and no photo is downloaded here.
                fetchNetworkingUsers(getContext(), dbHelper, section, true);
            } else if ("localizedLabels".equals(title)) {
                fetchLabels(section);
            } else if ("beacon_actions".equals(title)) {
                fetchActions(section);
            } else if ("ratingCategories".equals(title)) {
                fetchRatings(section);
            } else if("myContent".equals(title)) {
                fetchMyContent(section);
            }
        }

        // optInt gives 0 when last-version is missing, and callers store that value as the new
        // version.
        return eventResponse.optInt("last-version");
    }

    /**
     * Handles the subset of section titles used when one event is loaded; other titles, such as
     * floors or tags, are ignored. Unlike fetchUpdate it leaves isDiffUpdateSectionsEmpty
     * unchanged. Its separate if statements behave like a chain, because a title can match only
     * one of them.
     */
    private int fetchEvent(JSONObject eventResponse) throws Exception {
        JSONArray sections = eventResponse.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String title = section.optString("title");
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            }
            if ("schedules".equals(title)) {
                fetchPrograms(section, getContext(), dbHelper, false);
            }
            if ("logos".equals(title)) {
                fetchLogos(section, dbHelper);
            }
            if ("speakers".equals(title)) {
                fetchSpeakers(section);
            }
            if ("exhibitors".equals(title)) {
                fetchExhibitors(section);
            }
            if ("participants".equals(title)) {
                fetchParticipants(section);
            }
            if ("notifications".equals(title)) {
                fetchNotifications(section);
            }
            if ("contentlist".equals(title)) {
                fetchContentList(section);
            }
            if ("polls".equals(title)) {
                fetchPolls(section);
            }
            if ("pollAnswers".equals(title)) {
                fetchPollAnswers(section);
            }

            if("myContent".equals(title)) {
                fetchMyContent(section);
            }
        }
        return eventResponse.optInt("last-version");
    }

    //ALBUMS
    private void fetchAlbums(JSONObject section) throws JSONException {
        // In these section handlers, updated and deleted are read with getJSONArray, so a section
        // that lacks either one throws JSONException and doInBackground reports the run as failed.
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumModel, Integer> albumsDAO = dbHelper.getAlbumsDAO();
        // Deletions run before updates, so an id listed in both arrays ends up stored with the
        // updated values.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            albumsDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");

            // Albums have no localization rows. createOrUpdate inserts a new id or overwrites the
            // stored row with these values.
            AlbumModel albumModel = new AlbumModel();
            albumModel.setId(fields.optInt("id"));
            albumModel.setTitle(fields.optString("title"));
            albumModel.setOrder(fields.optInt("order"));
            albumModel.setImage(fields.optInt("logo-id"));
            albumsDAO.createOrUpdate(albumModel);
        }
    }

    //ALBUM IMAGES
    private void fetchAlbumsImages(JSONObject section) throws JSONException {
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO = dbHelper.getAlbumImageDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            albumImageDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");

            // album-id ties the image to a row written by fetchAlbums, and logo-id is stored as
            // its image id.
            AlbumImageModel albumModel = new AlbumImageModel();
            albumModel.setId(fields.optInt("id"));
            albumModel.setOrder(fields.optInt("order"));
            albumModel.setAlbum(fields.optInt("album-id"));
            albumModel.setImage(fields.optInt("logo-id"));
            albumImageDAO.createOrUpdate(albumModel);
        }
    }

    //VIDEO ALBUMS
    private void fetchVideoAlbums(JSONObject section) throws JSONException {
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO = dbHelper.getVideoAlbumDAO();
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            videoAlbumDAO.deleteById(id);
            // Deleting a video album also drops its localization rows, which are matched by the
            // owner column.
            removeLocalization(VideoAlbumLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");
            VideoAlbumModel videoAlbumModel = new VideoAlbumModel();
            videoAlbumModel.setId(fields.optInt("id"));
            videoAlbumModel.setOrder(fields.optInt("order"));
            videoAlbumModel.setImage(fields.optInt("logo-id"));

            // Old localization rows are removed even when the update has no localization array, so
            // an album sent without one ends up with no titles.
            removeLocalization(VideoAlbumLocalization.class, videoAlbumModel.getId());

            if (fields.has("localization")) {
                Map<String, VideoAlbumLocalization> localizationMap = new HashMap<String, VideoAlbumLocalization>();
                JSONArray localizations = fields.getJSONArray("localization");
                for (int j = 0; j < localizations.length(); j++) {
                    JSONObject localization = localizations.getJSONObject(j);
                    String locale = localization.optString("locale");

                    // Entries are grouped into one row per locale, and locales outside
                    // Global.availableLanguages are dropped. Example: nl title and en title
                    // entries give two rows, and a second nl title entry overwrites the first
                    // inside the same row.
                    if (Global.availableLanguages.contains(locale)) {
                        VideoAlbumLocalization videoAlbumLocalization = localizationMap.get(locale);
                        if (videoAlbumLocalization == null) {
                            videoAlbumLocalization = new VideoAlbumLocalization();
                            videoAlbumLocalization.setOwnerId(videoAlbumModel.getId());
                            videoAlbumLocalization.setLanguage(locale);

                            localizationMap.put(locale, videoAlbumLocalization);
                        }

                        String value = localization.optString("value");
                        String field = localization.optString("field");

                        if (field.equals("title")) {
                            videoAlbumLocalization.setTitle(value);
                        }
                    }
                }

                // saveLocaLization deletes the rows owned by this id once more before inserting,
                // so the map's values become the complete set.
                saveLocaLization(VideoAlbumLocalization.class, localizationMap.values(), videoAlbumModel.getId());
            }
            // The album row is written after its localization rows.
            videoAlbumDAO.createOrUpdate(videoAlbumModel);
        }
    }

  /**
   * Same delete-then-rewrite scheme as fetchVideoAlbums. videoAlbumId ties each item to its album,
   * and the youtubeId and youtubeUrlLink keys give its identifier and link.
   */
  private void fetchVideoItems(JSONObject root) throws JSONException {
    JSONArray videoItems = root.getJSONArray("updated");
    JSONArray deleted = root.getJSONArray("deleted");

    RuntimeExceptionDao<VideoItemModel, Integer> videoItemModelDao = dbHelper.getVideoItemDAO();
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      videoItemModelDao.deleteById(idToDelete);
      removeLocalization(VideoItemLocalization.class, idToDelete);
    }

    for (int i = 0; i < videoItems.length(); i++) {
      JSONObject videoItem = videoItems.getJSONObject(i);
      JSONObject fields = videoItem.getJSONObject("fields");
      VideoItemModel videoItemModel = new VideoItemModel();
      videoItemModel.setId(fields.optInt("id"));
      videoItemModel.setLink(fields.optString("youtubeUrlLink"));
      videoItemModel.setIdentifier(fields.optString("youtubeId"));
      videoItemModel.setOrder(fields.optInt("order"));
      videoItemModel.setAlbum(fields.optInt("videoAlbumId"));
      videoItemModel.setImage(fields.optInt("logo-id"));

      removeLocalization(VideoItemLocalization.class, videoItemModel.getId());

      if (fields.has("localization")) {
        HashMap<String, VideoItemLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          VideoItemLocalization videoItemLocalization = tasksLocalization.get(theLanguage);
          if (videoItemLocalization == null) {
            videoItemLocalization = new VideoItemLocalization();
            videoItemLocalization.setOwnerId(videoItemModel.getId());
            videoItemLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, videoItemLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            videoItemLocalization.setTitle(theValue);
        }

        saveLocaLization(VideoItemLocalization.class, tasksLocalization.values(), videoItemModel.getId());
      }

      videoItemModelDao.createOrUpdate(videoItemModel);
    }
  }

  /**
   * Rewrites content list rows, stores the referenced submodule, maps the numeric type to a
   * ContentType, and raises updateNavigationContentList for deletions and for submodules with
   * actionType 51.
   */
  private void fetchContentList(JSONObject json) throws JSONException, ParseException {
    JSONArray updated = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ContentListModel, Integer> contentListModelDao = dbHelper.getContentListDao();
    RuntimeExceptionDao<SubmoduleModel, Integer> submoduleDao = dbHelper.getSubModuleDAO();

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      contentListModelDao.deleteById(idToDelete);
      removeLocalization(ContentListLocalization.class, idToDelete);
      // Any deletion marks the navigation menu for the refresh broadcast in onPostExecute.
      updateNavigationContentList = true;
    }

    for (int i = 0; i < updated.length(); i++) {
      JSONObject contentListItem = updated.getJSONObject(i);
      JSONObject fields = contentListItem.getJSONObject("fields");

      ContentListModel contentListModel = new ContentListModel();
      contentListModel.setId(fields.optInt("id"));
      contentListModel.setImage(fields.optInt("logo-id"));
      contentListModel.setOrder(fields.optInt("order"));
      contentListModel.setContent(fields.optString("content"));
      // accountId defaults to 0 and parentId to -1 when absent.
      contentListModel.setEventId(fields.optInt("accountId", 0));
      contentListModel.setParentId(fields.optInt("parentId", -1));

      int type = fields.optInt("type", 0);
      if (fields.has("submodule")) {
        JSONObject submodule = fields.getJSONObject("submodule");
        SubmoduleModel submoduleModel = new SubmoduleModel();
        submoduleModel.setId(submodule.getInt("id"));
        int actionType = submodule.optInt("actionType", 0);
        submoduleModel.setActionType(actionType);
        contentListModel.setSubmodule(submoduleModel.getId());

        // createIfNotExists leaves an existing submodule row untouched, so this handler does not
        // change the stored actionType of a known submodule id.
        submoduleDao.createIfNotExists(submoduleModel);

        // This submodule action type affects the navigation content list
        if (actionType == 51)
          updateNavigationContentList = true;
      }

      // Types 2 and 4 both map to CONTENT_PAGE. A type outside 1 to 7, including the default 0,
      // leaves the content type as ContentListModel initializes it.
      switch (type) {
        case 1:
          contentListModel.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
          break;
        case 2:
          contentListModel.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
          break;
        case 3:
          contentListModel.setContentType(ContentListModel.ContentType.MODULE);
          break;
        case 4:
          contentListModel.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
          break;
        case 5:
          contentListModel.setContentType(ContentListModel.ContentType.SPECIAL);
          break;
        case 6:
          contentListModel.setContentType(ContentListModel.ContentType.CATEGORY);
          break;
        case 7:
          contentListModel.setContentType(ContentListModel.ContentType.DIVIDER);
          break;
      }


      removeLocalization(ContentListLocalization.class, contentListModel.getId());

      if (fields.has("localization")) {
        HashMap<String, ContentListLocalization> contentListLocalizationHashMap = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          ContentListLocalization contentListLocalization = contentListLocalizationHashMap.get(theLanguage);
          if (contentListLocalization == null) {
            contentListLocalization = new ContentListLocalization();
            contentListLocalization.setOwnerId(contentListModel.getId());
            contentListLocalization.setLanguage(theLanguage);

            contentListLocalizationHashMap.put(theLanguage, contentListLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if ("title".equals(theField))
            contentListLocalization.setTitle(theValue);
          else if ("brief-description".equals(theField)) {
          } else if ("full-description".equals(theField)) {
          }
        }

        saveLocaLization(ContentListLocalization.class, contentListLocalizationHashMap.values(), contentListModel.getId());
      }

      // The content list row is written after its localizations and its submodule.
      contentListModelDao.createOrUpdate(contentListModel);
    }
  }

  /**
   * Rewrites push notifications but keeps the locally stored isNew flag, and stamps each row with
   * this run's updateNotificationsForUser value.
   */
  private void fetchNotifications(JSONObject json) throws JSONException, ParseException {
    JSONArray notifications = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationsDao = dbHelper.getPushNotificationDao();
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      pushNotificationsDao.deleteById(idToDelete);
      removeLocalization(PushNotificationsLocalization.class, idToDelete);
    }

    for (int i = 0; i < notifications.length(); i++) {
      JSONObject notification = notifications.getJSONObject(i);
      JSONObject fields = notification.getJSONObject("fields");

      int itemId = fields.optInt("id");
      PushNotificationModel pushNotificationModel = new PushNotificationModel();
      pushNotificationModel.setId(itemId);
      pushNotificationModel.setEventId(fields.optInt("accountId", 0));
      // sentAtUtc is required in DateUtils.JSON format; a missing or malformed value throws
      // ParseException and fails the whole update.
      pushNotificationModel.setTimeStamp(DateUtils.JSON.parse(fields.optString("sentAtUtc")).getTime());
      pushNotificationModel.setContentData(fields.optString("value"));
      // Plain title and message are taken from the top level only when there is no localization
      // array; otherwise the texts are stored in PushNotificationsLocalization rows.
      if (!fields.has("localization")) {
        pushNotificationModel.setTitle(fields.optString("title"));
        pushNotificationModel.setMessage(fields.optString("message"));
      }

      // -1 is stored when actionType is missing.
      pushNotificationModel.setContentActionType(fields.optInt("actionType", -1));
      pushNotificationModel.setForUser(updateNotificationsForUser);

      // isNew is true for an id that is not stored yet, and copied from the stored row otherwise,
      // so a stored isNew value survives the update. If the query throws, isNew keeps the model's
      // default.
      try {
        QueryBuilder<PushNotificationModel, Integer> qb = pushNotificationsDao.queryBuilder();
        List<PushNotificationModel> notificationModels = qb.where().eq("_id", itemId).query();
        if (notificationModels.isEmpty())
          pushNotificationModel.setIsNew(true);
        else
          pushNotificationModel.setIsNew(notificationModels.get(0).isNew());
      } catch (Exception e) {
        e.printStackTrace();
      }

      removeLocalization(PushNotificationsLocalization.class, itemId);

      if (fields.has("localization")) {
        HashMap<String, PushNotificationsLocalization> pushNotificationsLocalizations = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          PushNotificationsLocalization pushNotificationsLocalization = pushNotificationsLocalizations.get(theLanguage);
          if (pushNotificationsLocalization == null) {
            pushNotificationsLocalization = new PushNotificationsLocalization();
            pushNotificationsLocalization.setOwnerId(itemId);
            pushNotificationsLocalization.setLanguage(theLanguage);

            pushNotificationsLocalizations.put(theLanguage, pushNotificationsLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            pushNotificationsLocalization.setTitle(theValue);
          else if (theField.equals("message"))
            pushNotificationsLocalization.setMessage(theValue);
        }

        saveLocaLization(PushNotificationsLocalization.class, pushNotificationsLocalizations.values(), itemId);
      }

      // Writing the row last lets the isNew lookup above still see the previous row.
      pushNotificationsDao.createOrUpdate(pushNotificationModel);
    }
  }

  /**
   * Themes carry only an id and a colour, with no localizations.
   */
  private void fetchProgramThemes(JSONObject json) throws JSONException {
    JSONArray programThemes = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ProgramTheme, Integer> programThemeModelDao = dbHelper.getProgramThemeDAO();
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      programThemeModelDao.deleteById(idToDelete);
    }

    for (int i = 0; i < programThemes.length(); i++) {
      JSONObject programTheme = programThemes.getJSONObject(i);
      JSONObject fields = programTheme.getJSONObject("fields");

      ProgramTheme programThemeModel = new ProgramTheme();
      programThemeModel.setColor(fields.optString("color-hex"));
      programThemeModel.setId(fields.optInt("id"));
      programThemeModelDao.createOrUpdate(programThemeModel);
    }
  }

  /**
   * Stores image ids and URLs and downloads each image file, using the helper passed in rather
   * than the task field. Deleted ids are handed to ImageUtils.deleteImage alone.
   */
  public static void fetchLogos(JSONObject root, SQLiteDataHelper dbHelper) throws JSONException {
    JSONArray logosToUpdate = root.getJSONArray("updated");
    JSONArray logosToDelete = root.getJSONArray("deleted");

    RuntimeExceptionDao<ImageModel, Integer> imageDao = dbHelper.getImageDAO();
    for (int i = 0; i < logosToDelete.length(); i++) {
      int imageIdToDelete = logosToDelete.getInt(i);
      ImageUtils.deleteImage(imageIdToDelete);
    }

    for (int i = 0; i < logosToUpdate.length(); i++) {
      JSONObject fields = logosToUpdate.getJSONObject(i).getJSONObject("fields");
      String logoUrl = fields.optString("link");
      int logoId = fields.getInt("id");

      ImageModel imageModel = new ImageModel();
      imageModel.setId(logoId);
      imageModel.setUrl(logoUrl);

      // The row is saved only after the download returns without throwing. A failed download
      // leaves the stored row as it was, and the loop goes on with the next logo.
      try {
        NetworkRequest request = new NetworkRequest(logoUrl);
        Network.downloadImage(ImageUtils.getImageFile(logoId), request);
        imageDao.createOrUpdate(imageModel);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Rewrites content pages with address, times, tags and localizations, and sets the two fields
   * that the event modes read: hasContentPageForEvent and eventId.
   */
  private void fetchContentPages(JSONObject json) throws JSONException, ParseException {
    JSONArray updated = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDao = dbHelper.getContentPagesDAO();

    RuntimeExceptionDao<TagsRelations, Integer> tagsRelationDAO = dbHelper.getTagsRelationsDAO();

    // Computed from the updated array before any row is processed; deletions do not count.
    hasContentPageForEvent = updated.length() != 0;

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      contentPagesDao.deleteById(idToDelete);
      removeLocalization(ContentPageLocalization.class, idToDelete);
      // Content page tag relations are deleted and rewritten under action type 1003, the same
      // value the update loop uses.
      deleteTagsRelations(1003, idToDelete, tagsRelationDAO);
    }

    for (int i = 0; i < updated.length(); i++) {
      JSONObject updatedItem = updated.getJSONObject(i);
      JSONObject fields = updatedItem.getJSONObject("fields");

      ContentPageModel contentPageModel = new ContentPageModel();

      int accountId = fields.optInt("accountId", 0);
      int itemId = fields.getInt("id");
      contentPageModel.setId(itemId);
      contentPageModel.setCode(fields.optString("code"));
      contentPageModel.setLinkedIn(fields.optString("linkedinUrl"));
      contentPageModel.setTwitter(fields.optString("twitterUrl"));
      contentPageModel.setFacebook(fields.optString("facebookUrl"));
      contentPageModel.setPhone(fields.optString("phone"));
      contentPageModel.setEmail(fields.optString("email"));
      contentPageModel.setWebSite(fields.optString("websiteUrl"));
      contentPageModel.setPdfUrl(fields.optString("pdfUrl"));
      contentPageModel.setYoutube(fields.optString("youtube"));
      // -1 is stored when logo-id is missing, unlike handlers such as fetchAlbums, where optInt
      // falls back to 0.
      contentPageModel.setImage(fields.optInt("logo-id", -1));
      contentPageModel.setLocation(fields.optInt("locationId"));

      // address is required, and a page without it throws JSONException and fails the update.
      // Coordinates default to 0 when missing.
      JSONObject address = fields.getJSONObject("address");
      contentPageModel.setLongitude((float) address.optDouble("longitude", 0f));
      contentPageModel.setLatitude((float) address.optDouble("latitude", 0f));

      // Integer.MAX_VALUE is stored when order is missing, which gives pages without an order the
      // largest possible value.
      contentPageModel.setOrder(fields.optInt("order", Integer.MAX_VALUE));
      contentPageModel.setActionType(fields.optInt("actionType", 0));
      contentPageModel.setEventId(accountId);
      contentPageModel.setPrice(fields.optString("price"));
      contentPageModel.setContactPerson(fields.optString("contactPerson"));
      contentPageModel.setActionBarColor(fields.optString("actionBarColor"));
      contentPageModel.setButtonsColor(fields.optString("buttonColor"));

      // Times are parsed only when present. An empty string leaves the field unset, while a
      // malformed value throws ParseException.
      if (!fields.optString("startTimeUtc").isEmpty())
        contentPageModel.setStartTime(DateUtils.getContentPagesUTC().parse(fields.optString("startTimeUtc")));
      if (!fields.optString("endTimeUtc").isEmpty())
        contentPageModel.setEndTime(DateUtils.getContentPagesUTC().parse(fields.optString("endTimeUtc")));

      // Overwritten for every updated page, so after the loop it holds the accountId of the last
      // page in the array.
      eventId = accountId;

      String street = address.optString("street");
      String postalCode = address.optString("postalCode");
      String city = address.optString("city");
      String country = address.optString("country");

      // Builds the address from the non-empty parts. Example: street S, postal code P, city C and
      // country K give "S - P - C, K". With street and postal code empty, city C gives just "C".
      String fullAddress = "";
      if (!street.isEmpty())
        fullAddress += street;
      if (!postalCode.isEmpty())
        fullAddress += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
      if (!city.isEmpty())
        fullAddress += String.format(street.isEmpty() && postalCode.isEmpty() ? "%s" : "- %s", city);
      if (!country.isEmpty())
        fullAddress += String.format(street.isEmpty() && postalCode.isEmpty() && city.isEmpty() ? "%s" : ", %s", country);

      // Removing " ," tidies the case where the postal code's trailing space meets the country
      // separator. Example: street S, postal code P, no city and country K give "S - P , K",
      // stored as "S - P, K".
      contentPageModel.setAddress(fullAddress.replaceAll(" ,", ","));

      removeLocalization(ContentPageLocalization.class, contentPageModel.getId());

      // Replace the tag relations of this page
      deleteTagsRelations(1003, itemId, tagsRelationDAO);
      fetchTagsRelations(1003, itemId, fields, tagsRelationDAO);

      if (fields.has("localization")) {
        HashMap<String, ContentPageLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          ContentPageLocalization contentPageLocalization = tasksLocalization.get(theLanguage);
          if (contentPageLocalization == null) {
            contentPageLocalization = new ContentPageLocalization();
            contentPageLocalization.setOwnerId(contentPageModel.getId());
            contentPageLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, contentPageLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            contentPageLocalization.setTitle(theValue);
          else if (theField.equals("description"))
            contentPageLocalization.setContent(theValue);
        }

        saveLocaLization(ContentPageLocalization.class, tasksLocalization.values(), contentPageModel.getId());
      }

      // The page row is written after its tags and localizations.
      contentPagesDao.createOrUpdate(contentPageModel);
    }
  }

  /**
   * Rewrites floors. For each floor with a map URL it downloads the map JSON, its background
   * image, and the map shapes that FloorMapParser extracts from it.
   */
  private void fetchFloors(JSONObject root) throws JSONException {
    JSONArray updated = root.getJSONArray("updated");
    JSONArray deleted = root.getJSONArray("deleted");

    RuntimeExceptionDao<FloorModel, Integer> floorsDao = dbHelper.getFloorsDAO();
    RuntimeExceptionDao<LocationMapShape, Integer> mapDao = dbHelper.getLocationMapShapeDAO();

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      floorsDao.deleteById(idToDelete);
      removeLocalization(FloorLocalization.class, idToDelete);
      // Shapes are looked up by their floor column, so deleting a floor also removes its map
      // shapes.
      List<LocationMapShape> shapes = mapDao.queryForEq("floor", idToDelete);
      mapDao.delete(shapes);
    }

    for (int i = 0; i < updated.length(); i++) {
      FloorModel floor = new FloorModel();
      JSONObject item = updated.getJSONObject(i);
      JSONObject fields = item.getJSONObject("fields");

      floor.setId(fields.optInt("id"));
      floor.setBuilding(fields.optInt("building"));
      floor.setOrder(fields.optInt("order", Integer.MAX_VALUE));
      floor.setCode(fields.optString("code"));
      floor.setMap(fields.optString("map"));
      floor.setOverview(fields.optBoolean("isOverview", false));
      // mapScale defaults to 1 when missing, and isOverview to false.
      floor.setMapScale((float) fields.optDouble("mapScale", 1));

      // Old shapes are removed before the map is fetched, so a floor whose map download fails is
      // left with no shapes.
      List<LocationMapShape> shapes = mapDao.queryForEq("floor", floor.getId());
      mapDao.delete(shapes);
      removeLocalization(FloorLocalization.class, floor.getId());

      if (!TextUtils.isEmpty(floor.getMap())) {
        try {
          NetworkRequest request = new NetworkRequest(floor.getMap());
          // The map is a JSON document fetched with a plain request; FloorMapParser reads the
          // background image link and the shapes for this floor id from it.
          String floorMapJSON = Network.doRequest(request).readResponse();

          FloorMapParser parser = new FloorMapParser(floorMapJSON);
          String backgroundImage = parser.getImageLink();
          if (!TextUtils.isEmpty(backgroundImage))
            Network.downloadImage(true, ImageUtils.getImageFileForFloor(floor.getId()), new NetworkRequest(backgroundImage));

          for (LocationMapShape newShape : parser.getShapes(floor.getId()))
            mapDao.createOrUpdate(newShape);
        } catch (Exception e) {
          // Network and parse errors are printed and swallowed, so the floor row and its
          // localizations are still saved.
          e.printStackTrace();
        }
      }

      if (fields.has("localization")) {
        HashMap<String, FloorLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          FloorLocalization floorLocalization = tasksLocalization.get(theLanguage);
          if (floorLocalization == null) {
            floorLocalization = new FloorLocalization();
            floorLocalization.setOwnerId(floor.getId());
            floorLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, floorLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            floorLocalization.setTitle(theValue);
        }

        saveLocaLization(FloorLocalization.class, tasksLocalization.values(), floor.getId());
      }

      floorsDao.createOrUpdate(floor);
    }
  }

	/**
	 * Rewrites sponsors with their tag relations, location relations and localizations, with
	 * sponsors as type 6 on the left side of their relations.
	 */
	private void fetchSponsors(JSONObject response) throws JSONException{
		JSONArray updated= response.getJSONArray("updated");
		JSONArray deleted = response.getJSONArray("deleted");
		RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO= dbHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<SponsorModel,Integer> sponsorsDAO= dbHelper.getSponsorsDAO();
		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
		SponsorModel model;
		JSONObject fields = null;
		JSONObject object;
		JSONArray languages ;
		JSONObject alanguage = null;
		SponsorLocalization localization;
		HashMap<String, SponsorLocalization> localizations ;
		String value;
		int id;
		for(int i = 0;i<deleted.length();i++){
			id = deleted.getInt(i);
			sponsorsDAO.deleteById(id);
			removeLocalization(SponsorLocalization.class, id);
			// Sponsors are type 6 in both relation tables. The delete here uses the same arguments
			// (6, 3, id, true) as the fetchItemRelationsFromArray("locations", ...) write in the
			// update loop below, so everything written there is removed here.
			deleteTagsRelations(6, id, tagsRelationsDAO);
			deleteItemRelations(6, 3, id, true, itemRelationsDAO);
		}
		for(int i=0;i<updated.length();i++){
			model = new SponsorModel();
			object = updated.getJSONObject(i);
			fields = object.getJSONObject("fields");
			id = fields.optInt("id");
			model.setId(id);
			model.setPostAddress(fields.optString("post-address"));
			model.setShowOnHome(fields.optBoolean("is-on-homescreen"));
			model.setPhone(fields.optString("phone"));
			model.setEmail(fields.optString("email"));
			model.setSqNumber(fields.optInt("homescreen-order"));
			model.setWebsite(fields.optString("web-site"));
			model.setWebsite2(fields.optString("web-site2"));
			model.setWebsite3(fields.optString("web-site3"));
			model.setBillingAddress(fields.optString("billing-address"));
			model.setImage(fields.optInt("logo-id"));
			model.setIsOnList(fields.optBoolean("is-on-list"));
			model.setLinkedToDetails(fields.optBoolean("isLinkToDetails"));
			model.setCellPhone(fields.optString("cellPhone"));
			model.setFacebook(fields.optString("facebookUrl"));
			model.setTwitter(fields.optString("twitterUrl"));
			model.setLinkedInUrl(fields.optString("linkedinUrl"));
			model.setYoutube(fields.optString("youtubeUrlLink"));
			model.setBrochureLink(fields.optString("broshureUrl"));
			model.setContactPerson(fields.optString("contactPerson"));

			// Old rows are cleared before new ones are written, so the tags and locations arrays
			// in the response define the complete relation set.
			deleteTagsRelations(6, id, tagsRelationsDAO);
			removeLocalization(SponsorLocalization.class, id);
			deleteItemRelations(6, 3, id, true, itemRelationsDAO);

			fetchTagsRelations(6, id, fields, tagsRelationsDAO);
			fetchItemRelationsFromArray("locations", 6, 3, id, fields, true, itemRelationsDAO);
			
			// If the "localization" key is absent, no rows are saved. Because the removeLocalization
			// call above already removed the old ones, the sponsor is left with no localized text
			// at all.
			if(fields.has("localization")){
				localizations = new HashMap<String, SponsorLocalization>();
				languages = fields.getJSONArray("localization");
				for(int j = 0;j < languages.length();j++){
					alanguage = languages.getJSONObject(j);
					String lang = alanguage.optString("locale");
					if(Global.availableLanguages.contains(lang)){
						localization = localizations.get(lang);
						if(localization==null){
							localization = new SponsorLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(lang);
							localizations.put(lang, localization);
						}
						value = alanguage.optString("value");
						String type = alanguage.optString("field");
						if(type.equals("title"))
							localization.setTitle(value);
						else if(type.equals("brief-description"))
							localization.setBriefDescription(value);
						else if(type.equals("full-description"))
							localization.setFullDescription(value);
					}
				}
				saveLocaLization(SponsorLocalization.class, localizations.values(), id);
			}
			// No stored flag is copied here, so the sponsor row takes the values built above and
			// the SponsorModel defaults.
			sponsorsDAO.createOrUpdate(model);
		}
	}
	/**
	 * Rewrites buildings and their title localizations.
	 */
	private void fetchBuildings(JSONObject response) throws JSONException{
		RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = dbHelper.getBuildingsDAO();
		JSONArray updated = response.getJSONArray("updated");
		JSONArray deleted = response.getJSONArray("deleted");
		int id = 0;
		BuildingModel model;
		JSONObject fields = null;
		JSONObject object;
		JSONArray languages ;
		BuildingLocalization localization;
		JSONObject alanguage;
		HashMap<String, BuildingLocalization> localizations;
		String value;
		for(int i = 0;i<deleted.length();i++){
			id = deleted.getInt(i);
			buildingsDAO.deleteById(id);
			removeLocalization(BuildingLocalization.class, id);
		}
		for(int i=0;i<updated.length();i++){
			model = new BuildingModel();
			object = updated.getJSONObject(i);
			fields = object.getJSONObject("fields");
			model.setId(fields.optInt("id"));
			model.setLongitude(fields.optInt("longitude"));
			model.setLatitude(fields.optInt("latitude"));
			model.setOrder(fields.optInt("order"));
			// Old localization rows are removed first, so a building sent without a localization
			// array ends up with no title.
			removeLocalization(BuildingLocalization.class, model.getId());
			if(fields.has("localization")){	
				localizations = new HashMap<String, BuildingLocalization>();
				languages = fields.getJSONArray("localization");
				for(int j = 0;j<languages.length();j++){
					alanguage = languages.getJSONObject(j);
					String lang = alanguage.optString("locale");
					if(Global.availableLanguages.contains(lang)){
						localization = localizations.get(lang);
						if(localization==null){
							localization = new BuildingLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(lang);
							localizations.put(lang, localization);
						}
						value = alanguage.optString("value");
						String type = alanguage.optString("field");
						if(type.equals("title"))
							localization.setTitle(value);
					}
				}
				saveLocaLization(BuildingLocalization.class, localizations.values(), model.getId());
			}
			buildingsDAO.createOrUpdate(model);
		}
	}
/**
 * Rewrites locations. floor ties each location to a floor row, order falls back to
 * Integer.MAX_VALUE, and fictive and usedForMeetings default to false.
 */
private void fetchLocations(JSONObject response) throws JSONException{
	RuntimeExceptionDao<LocationModel, Integer> locationsDAO = dbHelper.getLocationModelDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	LocationModel model;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	LocationLocalization localization;
	JSONObject alanguage;
	HashMap<String, LocationLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		locationsDAO.deleteById(id);
		removeLocalization(LocationLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		model = new LocationModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		model.setFloor(fields.optInt("floor"));
		model.setId(fields.optInt("id"));
		model.setCode(fields.optString("code"));
		model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
		model.setFictive(fields.optBoolean("fictive", false));
		model.setUsedForMeetings(fields.optBoolean("usedForMeetings", false));
		removeLocalization(LocationLocalization.class, model.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, LocationLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new LocationLocalization();
						localization.setOwnerId(model.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					// field is read with getString here, so a localization entry without a field
					// key throws JSONException and fails the update, whereas handlers such as
					// fetchBuildings use optString.
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(LocationLocalization.class, localizations.values(), model.getId());
		}
		
		locationsDAO.createOrUpdate(model);
	}
}
/**
 * Rewrites timeline locations, which programs refer to through timelineId, with title
 * localizations.
 */
private void fetchTimeLineLocations(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TimeLineLocationModel, Integer> locationsDAO = dbHelper.getTimeLineLocationsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TimeLineLocationModel model;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TimeLineLocationLocalization localization;
	JSONObject alanguage;
	HashMap<String, TimeLineLocationLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		locationsDAO.deleteById(id);
		removeLocalization(TimeLineLocationLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		model = new TimeLineLocationModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		model.setId(fields.optInt("id"));
		model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
		removeLocalization(TimeLineLocationLocalization.class, model.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TimeLineLocationLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TimeLineLocationLocalization();
						localization.setOwnerId(model.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					// As in fetchLocations, a localization entry without a field key throws.
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TimeLineLocationLocalization.class, localizations.values(), model.getId());
		}
		
		locationsDAO.createOrUpdate(model);
	}
}
/**
 * Rewrites tag definitions, and groupId ties a tag to a row from fetchTagsGroups. The
 * TagsRelations rows that attach tags to items are written by the item handlers, not here.
 */
private void fetchTags(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TagModel, Integer> daoTags = dbHelper.getTagsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TagModel tagModel = null;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TagsLocalization localization;
	JSONObject alanguage;
	HashMap<String, TagsLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		daoTags.deleteById(id);
		removeLocalization(TagsLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		tagModel = new TagModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		tagModel.setId(fields.optInt("id"));
		// order is stored as the sequence number, with Integer.MAX_VALUE when missing, and
		// andCondition defaults to false.
		tagModel.setSequenceNumber(fields.optInt("order", Integer.MAX_VALUE));
		tagModel.setAndConditional(fields.optBoolean("andCondition", false));
		tagModel.setGroupId(fields.optInt("groupId"));
		removeLocalization(TagsLocalization.class, tagModel.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TagsLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TagsLocalization();
						localization.setOwnerId(tagModel.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TagsLocalization.class, localizations.values(), tagModel.getId());
		}
		daoTags.createOrUpdate(tagModel);
	}
}
/**
 * Rewrites tag groups; userGroup and timelineGroup default to false, and order falls back to
 * Integer.MAX_VALUE.
 */
private void fetchTagsGroups(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TagGroupModel, Integer> daoTagGroups = dbHelper.getTagGroupsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TagGroupModel tagGroupModel = null;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TagGroupsLocalization localization;
	JSONObject alanguage;
	HashMap<String, TagGroupsLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		daoTagGroups.deleteById(id);
		removeLocalization(TagGroupsLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		tagGroupModel = new TagGroupModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		tagGroupModel.setId(fields.optInt("id"));
		tagGroupModel.setSequenceNumber(fields.optInt("order", Integer.MAX_VALUE));
		tagGroupModel.setForUser(fields.optBoolean("userGroup",false));
		tagGroupModel.setForTimeline(fields.optBoolean("timelineGroup",false));	
		removeLocalization(TagGroupsLocalization.class, tagGroupModel.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TagGroupsLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TagGroupsLocalization();
						localization.setOwnerId(tagGroupModel.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TagGroupsLocalization.class, localizations.values(), tagGroupModel.getId());
		}
		daoTagGroups.createOrUpdate(tagGroupModel);
	}
}
/**
 * Rewrites exhibitors with tags, localizations and relations to locations (3) and speakers (4),
 * plus the rows written from the users (62) and facilities (29) arrays. The favorite flag the user
 * set on the stored exhibitor is kept.
 */
private void fetchExhibitors(JSONObject response) throws JSONException{
	RuntimeExceptionDao<ExhibitorModel,Integer> exhibitorsDAO= dbHelper.getExhibitorsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	ExhibitorModel exhibitor= null ;
	JSONObject object =  null;
	JSONArray languages;
	JSONObject language= null;
	String lang;
	int id=0;
	HashMap<String, ExhibitorLocalization> localizations = null;
	ExhibitorLocalization localization= null;
	String value;
	RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
	RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		exhibitorsDAO.deleteById(id);
		removeLocalization(ExhibitorLocalization.class, id);
		
		// A deleted exhibitor loses its tag rows and the four relation pairs that the update loop
		// writes, matched where the exhibitor is the left item.
		deleteTagsRelations(2, id, tagsRelationsDAO);
		deleteItemRelations(2, 3, id, true, itemRelationsDAO);
		deleteItemRelations(2, 4, id, true, itemRelationsDAO);
		deleteItemRelations(2, 62, id, true, itemRelationsDAO);
		deleteItemRelations(2, 29, id, true, itemRelationsDAO);
	}
	for(int i=0; i<updated.length();i++)
		{
		object = updated.getJSONObject(i).getJSONObject("fields");
		exhibitor = new ExhibitorModel();
		id = object.optInt("id");
		exhibitor.setId(id);
		exhibitor.setAddress(object.optString("post-address"));
		exhibitor.setPhone(object.optString("phone"));
		exhibitor.setCellPhone(object.optString("cell_phone"));
		exhibitor.setEmail(object.optString("email"));
		exhibitor.setWebsite(object.optString("web-site"));
		exhibitor.setWebsite2(object.optString("web-site2"));
		exhibitor.setWebsite3(object.optString("web-site3"));
		exhibitor.setImage(object.optInt("logo-id", -1));
		exhibitor.setFacebook(object.optString("facebook_url"));
		exhibitor.setTwitter(object.optString("twitter_url"));
		exhibitor.setLinkedInUrl(object.optString("linkedinUrl"));
		exhibitor.setYoutube(object.optString("youtubeUrlLink"));
		exhibitor.setBrochureLink(object.optString("broshureUrl"));
		exhibitor.setFaxNumber(object.optString("fax"));
		exhibitor.setContactPerson(object.optString("contact_person"));
		exhibitor.setLatitude((float) object.optDouble("latitude", 0));
		exhibitor.setLongitude((float) object.optDouble("longitude", 0));
		exhibitor.setIsInEvent(object.optBoolean("hasAccount"));
		exhibitor.setEventId(object.optInt("accountId", 0));
		
		// Clearing before fetching makes the arrays in the response the full set, so an exhibitor
		// sent without a users array ends up with no user relations.
		removeLocalization(ExhibitorLocalization.class, id);
		deleteTagsRelations(2, id, tagsRelationsDAO);
		deleteItemRelations(2, 3, id, true, itemRelationsDAO);
		deleteItemRelations(2, 4, id, true, itemRelationsDAO);
		deleteItemRelations(2, 62, id, true, itemRelationsDAO);
		deleteItemRelations(2, 29, id, true, itemRelationsDAO);
		
		fetchTagsRelations(2, exhibitor.getId(), object, tagsRelationsDAO);
		fetchItemRelationsFromArray("speakers", 2, 4, id, object, true, itemRelationsDAO);
		// Exhibitor-user rows (2, 62) are also written by fetchNetworkingUsers from the user side,
		// where the user is the right item; this handler clears only rows whose left item is this
		// exhibitor.
		fetchItemRelationsFromArray("users", 2, 62, id, object, true, itemRelationsDAO);
		fetchItemRelationsFromArray("facilities", 2, 29, id, object, true, itemRelationsDAO);
		fetchItemRelationsFromArray("locations", 2, 3, id, object, true, itemRelationsDAO);
		

		if(object.has("localization")){
			localizations = new HashMap<String, ExhibitorLocalization>();
			languages = object.getJSONArray("localization");
			for(int j=0;j<languages.length();j++){
				language = languages.getJSONObject(j);
				lang = language.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new ExhibitorLocalization();
						localization.setOwnerId(id);
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = language.optString("value");
					String type = language.optString("field");
					if(type.equals("title"))
						localization.setTitle(value);
					else if(type.equals("brief-description"))
						localization.setBriefDescription(value);
					else if(type.equals("full-description"))
						localization.setFullDescription(value);
				}
			}
			saveLocaLization(ExhibitorLocalization.class, localizations.values(), id);
		}
		// keep the favorite flag the user set on the stored exhibitor
		ExhibitorModel oldExhibitor = exhibitorsDAO.queryForId(id);
		if(oldExhibitor!=null){
			exhibitor.setFavorite(oldExhibitor.isFavorite());
		}else{
			exhibitor.setFavorite(false);
		}
		// The row is written after the favorite flag has been copied from the stored exhibitor.
		exhibitorsDAO.createOrUpdate(exhibitor);
		
	}
}

	/**
	 * Rewrites news items with tags under type 5, PDF links, a submodule and localizations, and
	 * keeps both favorite flags of the stored row.
	 */
	private void fetchNews(JSONObject object) throws JSONException, ParseException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dbHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<NewsModel, Integer> newsDAO = dbHelper.getNewsDAO();
		RuntimeExceptionDao<SubmoduleModel, Integer> submoduleDAO = dbHelper.getSubModuleDAO();
		RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();

		// Collects the ids of PDFs whose links were removed during this section. fetchPdfRelations
		// takes out ids that are linked again and deletes the local files of the rest.
		List<Integer> pdfsIds = new ArrayList<>();

		for (int i = 0; i < deletedArray.length(); i++) {
			int newsId = deletedArray.getInt(i);
			newsDAO.deleteById(newsId);
			deleteTagsRelations(5, newsId, tagsDAO);
			removeLocalization(NewsLocalization.class, newsId);
			// A deleted news item linked to PDFs 10 and 11 adds both ids here, so their files can
			// be removed by a later fetchPdfRelations call in this section.
			pdfsIds.addAll(deletePdfRelations(5, newsId, pdfRelationsDao));
		}
		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject newsFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			int newsId = newsFields.optInt("id");
			NewsModel item = new NewsModel();
			item.setId(newsId);
			item.setImage(newsFields.optInt("logo-id", -1));
			item.setTwitterLink(newsFields.optString("link_for_twitter"));
			item.setYoutube(newsFields.optString("youtubeUrlLink"));

			// date is required in DateUtils.NEWS_FROM format; a missing or malformed value throws
			// ParseException and fails the update.
			final Date date = DateUtils.NEWS_FROM.parse(newsFields.optString("date"));
			item.setDate(date.getTime());

			// Example: news 7 was linked to PDFs 10 and 11 and now lists only 10. The delete
			// returns [10, 11], fetchPdfRelations links 10 again and removes it from the list,
			// then deletes the local file of 11.
			pdfsIds.addAll(deletePdfRelations(5, newsId, pdfRelationsDao));
			fetchPdfRelations(getContext(), dbHelper, 5, newsId, newsFields, pdfRelationsDao, pdfsIds);

			//delete all tags
			deleteTagsRelations(5, newsId, tagsDAO);

			removeLocalization(NewsLocalization.class, newsId);

			if (newsFields.has("submodule")) {
				JSONObject submoduleJson = newsFields.getJSONObject("submodule");
				SubmoduleModel sub = new SubmoduleModel();
				sub.setId(submoduleJson.getInt("id"));
				sub.setActionType(submoduleJson.optInt("actionType", 0));
				item.setSubmodule(sub.getId());
				// createIfNotExists keeps an existing submodule row as it is stored.
				submoduleDAO.createIfNotExists(sub);
			}

			//tags relations
			fetchTagsRelations(5, newsId, newsFields, tagsDAO);
			if (newsFields.has("localization")) {
				HashMap<String, NewsLocalization> locations = new HashMap<>();

				JSONArray localizations = newsFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					NewsLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new NewsLocalization();
						locationLocal.setOwnerId(newsId);
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}

				saveLocaLization(NewsLocalization.class, locations.values(), newsId);
			}

			// The stored row is read before it is overwritten, so both the favorite flag and
			// whether it was set from the backend carry over; both are false for a new item.
			NewsModel oldModel = newsDAO.queryForId(newsId);
			final boolean fav = oldModel != null && oldModel.isFavorite();
			final boolean favSetFromBackEnd = oldModel != null && oldModel.isFavoriteSetFromBackEnd();

			item.setFavorite(fav, favSetFromBackEnd);
			newsDAO.createOrUpdate(item);
		}

	}

	/**
	 * Rewrites program rows with tags, relations to speakers, exhibitors and users, tourist info
	 * links, sessions, PDF links and localizations, using the context and helper passed in.
	 * isMeeting forces isPrivate, marks the row as used for meetings and makes it a favorite.
	 */
	public static void fetchPrograms(JSONObject object, Context context, SQLiteDataHelper dataHelper, boolean isMeeting)
			throws JSONException, ParseException
	{

		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dataHelper.getProgramsDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dataHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<ProgramSession, Integer> sessionDAO = dataHelper.getProgramSessionsDAO();
		RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dataHelper.getPdfRelationsDao();
		RuntimeExceptionDao<ProgramsTourists, Integer> touristsDAO = dataHelper.getProgramsTouristsDAO();

		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dataHelper.getItemRelationsDAO();

		// Shared by the delete and update loops, so PDF ids freed by a deleted program can be
		// re-linked or cleaned up while later programs are processed.
		List<Integer> pdfsIds = new ArrayList<>();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			programsDAO.deleteById(itemId);

			deleteTagsRelations(1, itemId, tagsDAO);
			deleteItemRelations(1, 4, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 2, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 62, itemId, true, itemRelationsDao);

			// ProgramsTourists rows are matched on their program column, so deleting a program
			// removes its links to tourist info items.
			touristsDAO.delete(touristsDAO.queryForEq("program", Integer.valueOf(itemId)));

			pdfsIds.addAll(deletePdfRelations(1, itemId, pdfRelationsDao));
			staticRemoveLocalization(dataHelper, ProgramLocalization.class, itemId);
		}


		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject itemFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			int itemId = itemFields.optInt("id");
			ProgramModel item = new ProgramModel();
			item.setId(itemId);
			item.setOrganization(itemFields.optString("organization"));
			item.setLocation(itemFields.optInt("location-id"));
			item.setTimeLineLocation(itemFields.optInt("timelineId"));
			item.setImage(itemFields.optInt("logo-id", -1));
			item.setParticipants(itemFields.optString("participants"));
			item.setSessionsEnabled(itemFields.optBoolean("sessionsEnabled"));
			item.setGeneral(itemFields.optBoolean("general"));
			// A meeting is private whatever isPrivate says; otherwise isPrivate from the response
			// is used.
			item.setPrivate(isMeeting || itemFields.optBoolean("isPrivate"));
			item.setIsUsedForMeetings(isMeeting);
			item.setRatingEnabled(itemFields.optBoolean("ratingEnabled"));
			item.setTheme(itemFields.optInt("topic-id", -1));


			// start-time and end-time are required in DateUtils.PROGRAMS format, and a parsing
			// failure aborts the update.
			item.setStartTime(DateUtils.PROGRAMS.parse(itemFields.optString("start-time")));
			item.setEndTime(DateUtils.PROGRAMS.parse(itemFields.optString("end-time")));

			item.setIsInEvent(itemFields.optBoolean("hasAccount"));
			item.setEventId(itemFields.optInt("accountId", 0));
			item.setVirtualUser(itemFields.optInt("virtualUserId", 0));
			// Only states 0, 1 and 2 are mapped; any other value leaves the state as ProgramModel
			// initializes it.
			final int state = itemFields.optInt("state", 0);
			switch (state) {
				case 1: item.setState(InvitationModel.State.ACCEPTED);
				break;
				case 2: item.setState(InvitationModel.State.DECLINED);
				break;
				case 0: item.setState(InvitationModel.State.UNKNOWN);
				break;
			}

			// Old tags, relations, tourist links, sessions, localizations and PDF links are
			// cleared before rewriting, so the response defines the complete set of each.
			deleteTagsRelations(1, itemId, tagsDAO);
			deleteItemRelations(1, 4, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 2, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 62, itemId, true, itemRelationsDao);

			touristsDAO.delete(touristsDAO.queryForEq("program", Integer.valueOf(itemId)));

			sessionDAO.delete(sessionDAO.queryForEq("program", Integer.valueOf(itemId)));

			staticRemoveLocalization(dataHelper, ProgramLocalization.class, itemId);
			pdfsIds.addAll(deletePdfRelations(1, itemId, pdfRelationsDao));
			fetchPdfRelations(context, dataHelper, 1, itemId, itemFields, pdfRelationsDao, pdfsIds);

			//relations
			fetchTagsRelations(1, itemId, itemFields, tagsDAO);
			// fetchItemRelations expects arrays of objects with id and order, unlike
			// fetchItemRelationsFromArray, which takes plain ids.
			fetchItemRelations("speakers", 1, 4, itemId, itemFields, true, itemRelationsDao);
			fetchItemRelations("exhibitors", 1, 2, itemId, itemFields, true, itemRelationsDao);
			fetchItemRelations("users", 1, 62, itemId, itemFields, true, itemRelationsDao);

			// Each touristicInfosA entry stores the tourist item id as person and its order as
			// sequence number. fetchTouristInfo writes the same table from the tourist side
			// through its schedules array.
			if (itemFields.has("touristicInfosA")) {
				JSONArray flagsArray = itemFields.optJSONArray("touristicInfosA");
				for (int j = 0; j < flagsArray.length(); j++) {
					ProgramsTourists flag = new ProgramsTourists();
					JSONObject flagObject = flagsArray.getJSONObject(j);
					flag.setProgram(itemId);
					flag.setPerson(flagObject.optInt("id"));
					flag.setSequenceNumber(flagObject.optInt("order"));
					touristsDAO.createOrUpdate(flag);
				}
			}

			// sessions is a plain array of ids, and each id becomes one ProgramSession row for
			// this program.
			if (itemFields.has("sessions")) {
				JSONArray sessionsArray = itemFields.optJSONArray("sessions");
				for (int j = 0; j < sessionsArray.length(); j++) {
					ProgramSession session = new ProgramSession();
					session.setProgram(itemId);
					session.setSession(sessionsArray.getInt(j));
					sessionDAO.createOrUpdate(session);
				}
			}

			//localization
			if (itemFields.has("localization")) {
				HashMap<String, ProgramLocalization> locations = new HashMap<>();
				JSONArray localizations = itemFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					ProgramLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new ProgramLocalization();
						locationLocal.setOwnerId(itemId);
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				// The static variant is used because this method has no task instance and so no
				// dbHelper field.
				staticSaveLocaLization(dataHelper, ProgramLocalization.class, locations.values(), itemId);
			}

			// Favorite and rating come from the stored row. If a row is stored, favorite is true
			// for a meeting, a general program or a stored favorite, and a stored rating above 0
			// is kept. A new program that is not a meeting keeps the model's default favorite
			// value.
			ProgramModel oldModel = programsDAO.queryForId(itemId);

			if (oldModel != null) {
				final boolean fav = isMeeting || item.isGeneral() || oldModel.isFavorite();
				item.setFavorite(fav);
				if (oldModel.getRating() > 0) {
					item.setRating(oldModel.getRating());
				}
			}
			// Meetings become favorites even when no stored row existed.
			if (isMeeting) {
				item.setFavorite(true);
			}
			programsDAO.createOrUpdate(item);
		}
	}


	/**
	 * Rewrites speakers with tags under type 4 and name and description localizations, keeping the
	 * stored favorite flag.
	 */
	private void fetchSpeakers(JSONObject object) throws JSONException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = dbHelper.getSpeakersDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dbHelper.getTagsRelationsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			speakersDAO.deleteById(itemId);

			deleteTagsRelations(4, itemId, tagsDAO);
			removeLocalization(SpeakerLocalization.class, itemId);

		}

		for (int i = 0; i < updatedArray.length(); i++) {

			JSONObject speakerFields = updatedArray.getJSONObject(i).getJSONObject("fields");

			SpeakerModel speaker = new SpeakerModel();
			speaker.setPosition(speakerFields.optString("position"));

			speaker.setId(speakerFields.optInt("id"));
			speaker.setInsertion(speakerFields.optString("insertion", ""));
			speaker.setPhoneNumber(speakerFields.optString("phone"));
			speaker.setAddress(speakerFields.optString("address"));
			speaker.setEmail(speakerFields.optString("email"));
			speaker.setCompanyName(speakerFields.optString("company"));
			speaker.setWebsite(speakerFields.optString("web-site"));
			speaker.setTwitterUrl(speakerFields.optString("twitterUrl"));
			speaker.setLinkedinUrl(speakerFields.optString("linkedinUrl"));
			speaker.setImage(speakerFields.optInt("logo-id", -1));
			speaker.setNameTitle(speakerFields.optString("title"));
			speaker.setIsInEvent(speakerFields.optBoolean("hasAccount"));
			speaker.setEventId(speakerFields.optInt("accountId", 0));

			// Localizations and tags are cleared before rewriting, so the response defines both
			// sets.
			removeLocalization(SpeakerLocalization.class, speaker.getId());

			//delete all tags
			deleteTagsRelations(4, speaker.getId(), tagsDAO);

			//tags relations
			fetchTagsRelations(4, speaker.getId(), speakerFields, tagsDAO);

			//localization
			if (speakerFields.has("localization")) {
				HashMap<String, SpeakerLocalization> locations = new HashMap<>();
				JSONArray localizations = speakerFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					SpeakerLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new SpeakerLocalization();
						locationLocal.setOwnerId(speaker.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					// Speaker localizations hold first and last names per locale as well as brief
					// and full descriptions.
					if (field.equals("firstname")) {
						locationLocal.setFirstName(value);
					} else if (field.equals("lastname")) {
						locationLocal.setLastName(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				saveLocaLization(SpeakerLocalization.class, locations.values(), speaker.getId());
			}

			// Favorite is false for a speaker that was not stored before.
			SpeakerModel old = speakersDAO.queryForId(speaker.getId());
			final boolean favorite = old != null && old.isFavorite();
			speaker.setFavorite(favorite);
			speakersDAO.createOrUpdate(speaker);
		}
	}


	/**
	 * Same shape as fetchSpeakers but without tag relations; names also come from localization
	 * entries, and favorite is kept from the stored row.
	 */
	private void fetchParticipants(JSONObject object) throws JSONException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			participantsDAO.deleteById(itemId);

			removeLocalization(ParticipantLocalization.class, itemId);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject participantFields = updatedArray.getJSONObject(i).getJSONObject("fields");

			ParticipantModel participant = new ParticipantModel();
			participant.setNameTitle(participantFields.optString("title"));
			participant.setPosition(participantFields.optString("position"));

			participant.setId(participantFields.optInt("id"));
			participant.setInsertion(participantFields.optString("insertion", ""));
			participant.setPhoneNumber(participantFields.optString("phone"));
			participant.setAddress(participantFields.optString("address"));
			participant.setEmail(participantFields.optString("email"));
			participant.setCompanyName(participantFields.optString("company"));
			participant.setWebsite(participantFields.optString("web-site"));
			participant.setImage(participantFields.optInt("logo-id", -1));
			participant.setTwitterUrl(participantFields.optString("twitterUrl"));
			participant.setLinkedinUrl(participantFields.optString("linkedinUrl"));
			participant.setFacebook(participantFields.optString("facebookUrl"));

			participant.setIsInEvent(participantFields.optBoolean("hasAccount"));
			participant.setEventId(participantFields.optInt("accountId", 0));

			removeLocalization(ParticipantLocalization.class, participant.getId());

			//localization
			if (participantFields.has("localization")) {
				HashMap<String, ParticipantLocalization> locations = new HashMap<>();
				JSONArray localizations = participantFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					ParticipantLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new ParticipantLocalization();
						locationLocal.setOwnerId(participant.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("firstname")) {
						locationLocal.setFirstName(value);
					} else if (field.equals("lastname")) {
						locationLocal.setLastName(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				saveLocaLization(ParticipantLocalization.class, locations.values(), participant.getId());
			}

			ParticipantModel old = participantsDAO.queryForId(participant.getId());
			final boolean favorite = old != null && old.isFavorite();
			participant.setFavorite(favorite);
			participantsDAO.createOrUpdate(participant);
		}
	}

	/**
	 * Handles the section titled actions. Each auction refers to an exhibitor and a facility by id
	 * and has title and description localizations.
	 */
	public void fetchAuctions(JSONObject object) throws Exception
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<AuctionModel, Integer> auctionDAO = dbHelper.getAuctionDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			auctionDAO.deleteById(itemId);

			removeLocalization(AuctionLocalization.class, itemId);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			AuctionModel auction = new AuctionModel();
			JSONObject auctionFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			// id is required here; an entry without it throws JSONException.
			auction.setId(auctionFields.getInt("id"));
			auction.setImage(auctionFields.optInt("logo-id"));
			auction.setExhibitor(auctionFields.optInt("exhibitorId"));
			auction.setFacility(auctionFields.optInt("facilityId"));

			removeLocalization(AuctionLocalization.class, auction.getId());

			if (auctionFields.has("localization")) {
				HashMap<String, AuctionLocalization> locations = new HashMap<>();

				JSONArray localizations = auctionFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					AuctionLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new AuctionLocalization();
						locationLocal.setOwnerId(auction.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("description")) {
						locationLocal.setDescription(value);
					}
				}
				saveLocaLization(AuctionLocalization.class, locations.values(), auction.getId());
			}
			auctionDAO.createOrUpdate(auction);
		}
	}

    /**
     * Rewrites novelties with tags, localizations, and relations to exhibitors, speakers,
     * schedules and locations, keeping the stored favorite and visited flags.
     */
    public void fetchNovelties(JSONObject jsonData) throws Exception {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDao = dbHelper.getNoveltiesDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dbHelper.getItemRelationsDAO();

        NoveltiesModel model;

        // Type 13 is the novelty; related types: 1 schedules, 2 exhibitors, 3 locations, 4 speakers
        for (int i = 0; i < deleted.length(); i++) {
            int deleteid = deleted.getInt(i);
            noveltiesDao.deleteById(deleteid);
            removeLocalization(NoveltiesLocalization.class, deleteid);
            deleteTagsRelations(13, deleteid, tagsRelationsDao);
            deleteItemRelations(13, 3, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 2, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 4, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 1, deleteid, true, itemRelationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            model = new NoveltiesModel();
            int noveltyId = fields.getInt("id");

            model.setId(noveltyId);
            model.setImage(fields.optInt("logo-id"));
            model.setLink(fields.optString("linkToJuryReport"));
            // ratingId is stored as the range id, -1 when missing; fetchRanges writes those range
            // rows.
            model.setRange(fields.optInt("ratingId", -1));
            model.setOrder(fields.optInt("order"));
            model.setYoutube(fields.optString("youtubeUrlLink"));

            removeLocalization(NoveltiesLocalization.class, noveltyId);
            deleteTagsRelations(13, noveltyId, tagsRelationsDao);
            deleteItemRelations(13, 3, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 2, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 4, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 1, noveltyId, true, itemRelationsDao);

            fetchTagsRelations(13, noveltyId, fields, tagsRelationsDao);
            fetchItemRelations("exhibitors", 13, 2, noveltyId, fields, true, itemRelationsDao);
            fetchItemRelations("speakers", 13, 4, noveltyId, fields, true, itemRelationsDao);
            fetchItemRelations("schedules", 13, 1, noveltyId, fields, true, itemRelationsDao);
            // locations is a plain id array, so it goes through fetchItemRelationsFromArray, while
            // the other three arrays hold objects with id and order.
            fetchItemRelationsFromArray("locations", 13, 3, noveltyId, fields, true, itemRelationsDao);

            if (fields.has("localization")) {
                HashMap<String, NoveltiesLocalization> noveltiesLocalizationHashMap = new HashMap<>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        NoveltiesLocalization rangeLocalization = noveltiesLocalizationHashMap.get(locKey);
                        if (rangeLocalization == null) {
                            rangeLocalization = new NoveltiesLocalization();
                            rangeLocalization.setOwnerId(noveltyId);
                            rangeLocalization.setLanguage(locKey);
                            noveltiesLocalizationHashMap.put(locKey, rangeLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        // Novelty localizations use the camelCase field names briefDescription and
                        // fullDescription, unlike sponsors and exhibitors, which use hyphenated
                        // names.
                        if (locField.equals("title"))
                            rangeLocalization.setTitle(locTitle);
                        else if (locField.equals("briefDescription"))
                            rangeLocalization.setBriefDescription(locTitle);
                        else if (locField.equals("fullDescription"))
                            rangeLocalization.setFullDescription(locTitle);
                    }
                }
                saveLocaLization(NoveltiesLocalization.class, noveltiesLocalizationHashMap.values(), noveltyId);
            }
            // Keep the locally stored favorite and visited flags
            NoveltiesModel existingNovModel = noveltiesDao.queryForId(model.getId());
            // Both flags are false for a novelty that was not stored before.
            model.setFavorite(existingNovModel != null && existingNovModel.isFavorite());
            model.setVisited(existingNovModel != null && existingNovModel.isVisited());
            noveltiesDao.createOrUpdate(model);
        }
    }

    /**
     * Rewrites ranges with an integer value, an image and a localized alias per locale.
     */
    public void fetchRanges(JSONObject jsonData) throws Exception {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<RangeModel, Integer> rangesDao = dbHelper.getRangesDAO();
        RangeModel model;

        for (int i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            rangesDao.deleteById(deletedId);
            removeLocalization(RangeLocalization.class, deletedId);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            model = new RangeModel();
            model.setId(fields.getInt("id"));
            model.setImage(fields.optInt("logo-id"));
            model.setValue(fields.optInt("value"));

            removeLocalization(RangeLocalization.class, model.getId());
            if (fields.has("localization")) {
                HashMap<String, RangeLocalization> rangeLocalizationHashMap = new HashMap<String, RangeLocalization>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        RangeLocalization rangeLocalization = rangeLocalizationHashMap.get(locKey);
                        if (rangeLocalization == null) {
                            rangeLocalization = new RangeLocalization();
                            rangeLocalization.setOwnerId(model.getId());
                            rangeLocalization.setLanguage(locKey);
                            rangeLocalizationHashMap.put(locKey, rangeLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        if (locField.equals("alias"))
                            rangeLocalization.setAlias(locTitle);
                    }
                }
                saveLocaLization(RangeLocalization.class, rangeLocalizationHashMap.values(), model.getId());
            }
            rangesDao.createOrUpdate(model);
        }
    }

    /**
     * Rewrites tourist info items with tags, relations to other tourist info items, schedule
     * links, PDF links and localizations, keeping the stored favorite flag.
     */
    private void fetchTouristInfo(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDao = dbHelper.getTouristDAO();
        RuntimeExceptionDao programsTouristsDao = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dbHelper.getItemRelationsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();

        TouristInfoModel model;

        // Type 15 is the tourist info item
        List<Integer> pdfIdsToRemove = new ArrayList<>();
        // A deleted item loses its row, localizations, schedule links, tags, its relations in both
        // directions and its PDF links, and the freed PDF ids are kept for later file cleanup.
        for (int i = 0; i < deleted.length(); i++) {
            int delId = deleted.getInt(i);
            touristInfoDao.deleteById(delId);
            removeLocalization(TouristicInfoLocalization.class, delId);
            // ProgramsTourists rows are matched on the tourist column here, the opposite side from
            // the program column that fetchPrograms matches on.
            programsTouristsDao.delete(programsTouristsDao.queryForEq("tourist", delId));
            deleteTagsRelations(15, delId, tagsRelationsDao);
            // With equal left and right types, deleteItemRelations clears both directions:
            // deleting item 5 removes rows 5 to 8 and 8 to 5 alike.
            deleteItemRelations(15, 15, delId, true, itemRelationsDao);
            pdfIdsToRemove.addAll(deletePdfRelations(15, delId, pdfRelationsDao));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            int id = fields.optInt("id");
            model = new TouristInfoModel();

            model.setId(id);
            model.setOrder(fields.optInt("order"));
            model.setImage(fields.optInt("logo-id", -1));
            model.setMapIcon(fields.optInt("mapIconId"));
            model.setWebSite(fields.optString("website"));
            model.setEMail(fields.optString("email"));
            model.setPhone(fields.optString("phone"));
            model.setAddress(fields.optString("address"));
            model.setLatitude((float) fields.optDouble("latitude", 0));
            model.setLongitude((float) fields.optDouble("longitude", 0));
            model.setYoutube(fields.optString("youtubeUrlLink"));
            model.setPdfUrl(fields.optString("pdfUrl"));
            model.setCategory(fields.optInt("categoryId"));
            model.setAltitude(fields.optInt("altitude", 0));
            // displayInInfoList defaults to true and displayInPoiList to false, while crowdStatus
            // and altitude default to 0.
            model.setDisplayInInfoList(fields.optBoolean("displayInInfoList", true));
            model.setDisplayInPoiList(fields.optBoolean("displayInPoiList", false));
            model.setStatus(fields.optInt("crowdStatus", 0));

            deleteTagsRelations(15, id, tagsRelationsDao);
            deleteItemRelations(15, 15, id, true, itemRelationsDao);
            removeLocalization(TouristicInfoLocalization.class, model.getId());
            programsTouristsDao.delete(programsTouristsDao.queryForEq("tourist", model.getId()));
            pdfIdsToRemove.addAll(deletePdfRelations(15, id, pdfRelationsDao));

            // The list of freed PDF ids is carried across the loop, and after each item
            // fetchPdfRelations deletes the local files of ids still in the list.
            fetchPdfRelations(getContext(), dbHelper, 15, id, fields, pdfRelationsDao, pdfIdsToRemove);
            fetchTagsRelations(15, model.getId(), fields, tagsRelationsDao);
            // touristicInfosA holds objects with id and order, stored as relations from this item
            // on the left to the listed items on the right, both of type 15.
            fetchItemRelations("touristicInfosA", 15, 15, id, fields, true, itemRelationsDao);

            // Each schedules entry links a program id to this tourist item with its order.
            if (fields.has("schedules")) {
                JSONArray schedules = fields.optJSONArray("schedules");
                for (int j2 = 0; j2 < schedules.length(); j2++) {
                    ProgramsTourists programsTourists = new ProgramsTourists();
                    JSONObject sched = schedules.getJSONObject(j2);
                    programsTourists.setProgram(sched.optInt("id"));
                    programsTourists.setPerson(model.getId());
                    programsTourists.setSequenceNumber(sched.optInt("order"));
                    programsTouristsDao.createOrUpdate(programsTourists);
                }
            }

            if (fields.has("localization")) {
                HashMap<String, TouristicInfoLocalization> infoLocalizationHashMap = new HashMap<>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j2 = 0; j2 < locArr.length(); j2++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j2);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        TouristicInfoLocalization infoLocalization = infoLocalizationHashMap.get(locKey);
                        if (infoLocalization == null) {
                            infoLocalization = new TouristicInfoLocalization();
                            infoLocalization.setOwnerId(model.getId());
                            infoLocalization.setLanguage(locKey);
                            infoLocalizationHashMap.put(locKey, infoLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        if (locField.equals("title"))
                            infoLocalization.setTitle(locTitle);
                        else if (locField.equals("briefDescription"))
                            infoLocalization.setBriefDescription(locTitle);
                        else if (locField.equals("fullDescription"))
                            infoLocalization.setFullDescription(locTitle);
                    }
                }
                saveLocaLization(TouristicInfoLocalization.class, infoLocalizationHashMap.values(), model.getId());
            }

            // Keep the locally stored favorite flag
            TouristInfoModel existingInfoModel = touristInfoDao.queryForId(model.getId());
            model.setFavorite(existingInfoModel != null && existingInfoModel.isFavorite());
            touristInfoDao.createOrUpdate(model);
        }
    }

    /**
     * Rewrites categories with order, a logo (-1 when missing) and title localizations.
     */
    private void fetchCategories(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = dbHelper.getCategoriesDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deleteId = deleted.getInt(i);
            categoriesDAO.deleteById(deleteId);
            removeLocalization(CategoryLocalization.class, deleteId);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            CategoryModel categoryModel = new CategoryModel();

            categoryModel.setId(fields.optInt("id"));
            categoryModel.setOrder(fields.optInt("order"));
            categoryModel.setImage(fields.optInt("logo-id", -1));

            removeLocalization(CategoryLocalization.class, categoryModel.getId());
            if (fields.has("localization")) {
                HashMap<String, CategoryLocalization> categoryLocalizationHashMap = new HashMap<String, CategoryLocalization>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        CategoryLocalization categoryLocalization = categoryLocalizationHashMap.get(locKey);
                        if (categoryLocalization == null) {
                            categoryLocalization = new CategoryLocalization();
                            categoryLocalization.setOwnerId(categoryModel.getId());
                            categoryLocalization.setLanguage(locKey);
                            categoryLocalizationHashMap.put(locKey, categoryLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        if (locField.equals("title"))
                            categoryLocalization.setTitle(locTitle);
                    }
                }
                saveLocaLization(CategoryLocalization.class, categoryLocalizationHashMap.values(), categoryModel.getId());
            }
            categoriesDAO.createOrUpdate(categoryModel);

        }
    }

    /**
     * Map icons carry only an id and a logo id, and deleted ids are removed directly.
     */
    private void fetchMapIcons(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");
        RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = dbHelper.getMapIconsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            mapIconsDAO.deleteById(deleted.getInt(i));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            MapIconModel mapIconModel = new MapIconModel();
            mapIconModel.setId(fields.optInt("id"));
            mapIconModel.setImage(fields.optInt("logo-id"));

            mapIconsDAO.createOrUpdate(mapIconModel);


        }
    }

    /**
     * Rewrites geolocations with coordinates, a radius and an action_id; missing numbers default
     * to 0.
     */
    private void fetchGeoLocations(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<GeoLocationModel, Integer> mapIconsDAO = dbHelper.getGeoLocationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            mapIconsDAO.deleteById(deleted.getInt(i));
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            GeoLocationModel geoLocationModel = new GeoLocationModel();
            geoLocationModel.setId(fields.optInt("id"));
            geoLocationModel.setLongitude((float) fields.optDouble("longitude", 0));
            geoLocationModel.setLatitude((float) fields.optDouble("latitude", 0));
            geoLocationModel.setRadius(fields.optInt("radius", 0));
            geoLocationModel.setActionId(fields.optInt("action_id", 0));
            mapIconsDAO.createOrUpdate(geoLocationModel);


        }
    }

    /**
     * Handles the beacon_actions section: rewrites ActionModel rows and the ActionNearBy rows that
     * list module items per action.
     */
    private void fetchActions(JSONObject jsonData) throws JSONException, SQLException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<ActionModel, Integer> actionsDAO = dbHelper.getActionsDAO();
        RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO = dbHelper.getActionNearByDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deleteId = deleted.getInt(i);
            actionsDAO.deleteById(deleteId);

            // in with a single value matches only that actionId, so the nearby rows of a deleted
            // action are removed with it.
            DeleteBuilder<ActionNearBy, Integer> actionNearbyDeleteStmt = actionNearByDAO.deleteBuilder();
            actionNearbyDeleteStmt.where().in("actionId", deleteId);
            actionNearbyDeleteStmt.delete();
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            ActionModel actionModel = new ActionModel();

            int actionId = fields.optInt("id");
            actionModel.setId(actionId);
            actionModel.setActionMessage(fields.optString("actionMessage", ""));
            actionModel.setActionTitle(fields.optString("actionTitle", ""));
            // link is null, not empty, when actionUrl is missing, and contentPageId falls back to
            // -1.
            actionModel.setLink(fields.optString("actionUrl", null));
            actionModel.setContentPageId(fields.optInt("contentPageId", -1));
            actionModel.setRepeatable(fields.optBoolean("isRepeatable"));
            actionModel.setRepeatInterval(fields.optInt("repeatInterval"));
            actionModel.setNeedSaveNotificationToDb(fields.optBoolean("displayInList"));
            actionModel.setModuleActionType(fields.optInt("moduleActionType", 0));
            actionModel.setModuleItemId(fields.optString("moduleItemId"));
            // A missing actionType is passed to getActionTypeByIntValue as -1.
            actionModel.setActionType(ActionModel.ActionType.getActionTypeByIntValue(fields.optInt("actionType", -1)));


            // Nearby rows are cleared before rewriting, so an action sent without modules ends up
            // with none.
            DeleteBuilder<ActionNearBy, Integer> actionNearbyDeleteStmt = actionNearByDAO.deleteBuilder();
            actionNearbyDeleteStmt.where().in("actionId", actionId);
            actionNearbyDeleteStmt.delete();

            // Each modules entry gives an actionType and an array of item ids, and one
            // ActionNearBy row is created per item. Example: modules [{actionType 2, items [5,
            // 6]}] give two rows for this action, both with actionType 2.
            if (fields.has("modules")) {
                JSONArray modules = fields.getJSONArray("modules");

                for (int ii = 0; ii < modules.length(); ii++) {
                    JSONObject moduleItem = modules.getJSONObject(ii);
                    int actionType = moduleItem.optInt("actionType");
                    JSONArray items = moduleItem.getJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        ActionNearBy actionNearBy = new ActionNearBy();
                        actionNearBy.setActionType(actionType);
                        actionNearBy.setActionId(actionId);
                        actionNearBy.setItemId(items.getInt(j));
                        actionNearByDAO.createOrUpdate(actionNearBy);
                    }
                }
            }

            actionsDAO.createOrUpdate(actionModel);


        }
    }

    /**
     * Rewrites facilities with tags under type 29 and title and description localizations.
     */
    private void fetchFacility(JSONObject facilityDiff) throws JSONException {
        JSONArray updatedArray = facilityDiff.getJSONArray("updated");
        JSONArray deletedArray = facilityDiff.getJSONArray("deleted");
        RuntimeExceptionDao<FacilityModel, Integer> dao = dbHelper.getFacilitiesDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
            deleteTagsRelations(29, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            FacilityModel facilityModel = new FacilityModel();
            int id = jsonObject.optInt("id");
            facilityModel.setId(id);
            // logo-id falls back to -1, while category, location and order fall back to 0.
            facilityModel.setImage(jsonObject.optInt("logo-id", -1));
            facilityModel.setCategory(jsonObject.optInt("categoryId"));
            facilityModel.setLocation(jsonObject.optInt("locationId"));
            facilityModel.setOrder(jsonObject.optInt("order"));
            facilityModel.setUrl(jsonObject.optString("url"));

            //tags
            deleteTagsRelations(29, id, tagsRelationsDAO);

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(FacilityLocalization.class, facilityModel.getId());
            //Сохраняем теги, если есть
            fetchTagsRelations(29, facilityModel.getId(), jsonObject, tagsRelationsDAO);

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, FacilityLocalization> localizationMap = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    FacilityLocalization entity = localizationMap.get(locale);
                    if (entity == null) {
                        entity = new FacilityLocalization();
                        entity.setOwnerId(facilityModel.getId());
                        entity.setLanguage(locale);
                        localizationMap.put(locale, entity);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    if ("title".equals(field))
                        entity.setTitle(value);
                    else if ("briefDescription".equals(field))
                        entity.setBriefDescription(value);
                    else if ("fullDescription".equals(field))
                        entity.setFullDescription(value);
                }

                saveLocaLization(FacilityLocalization.class, localizationMap.values(), facilityModel.getId());
            }

            dao.createOrUpdate(facilityModel);
        }
    }

    /**
     * Same scheme as fetchFacility for horecas, with tag type 30.
     */
    private void fetchHorecas(JSONObject horecaDiff) throws JSONException {
        JSONArray updatedArray = horecaDiff.getJSONArray("updated");
        JSONArray deletedArray = horecaDiff.getJSONArray("deleted");
        RuntimeExceptionDao<HorecasModel, Integer> dao = dbHelper.getHorecasDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(HorecasLocalization.class, id);
            deleteTagsRelations(30, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            int id = jsonObject.optInt("id");
            HorecasModel horecasModel = new HorecasModel();
            horecasModel.setId(id);
            horecasModel.setImage(jsonObject.optInt("logo-id", -1));
            horecasModel.setCategory(jsonObject.optInt("categoryId"));
            horecasModel.setLocation(jsonObject.optInt("locationId"));
            horecasModel.setOrder(jsonObject.optInt("order"));
            horecasModel.setUrl(jsonObject.optString("url"));

            //tags
            deleteTagsRelations(30, id, tagsRelationsDAO);

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(HorecasLocalization.class, horecasModel.getId());
            //Сохраняем теги, если есть
            fetchTagsRelations(30, horecasModel.getId(), jsonObject, tagsRelationsDAO);

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, HorecasLocalization> horecasLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    HorecasLocalization horecasLocalization = horecasLocalizations.get(locale);
                    if (horecasLocalization == null) {
                        horecasLocalization = new HorecasLocalization();
                        horecasLocalization.setOwnerId(horecasModel.getId());
                        horecasLocalization.setLanguage(locale);
                        horecasLocalizations.put(locale, horecasLocalization);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    if ("title".equals(field))
                        horecasLocalization.setTitle(value);
                    else if ("briefDescription".equals(field))
                        horecasLocalization.setBriefDescription(value);
                    else if ("fullDescription".equals(field))
                        horecasLocalization.setFullDescription(value);
                }

                saveLocaLization(HorecasLocalization.class, horecasLocalizations.values(), horecasModel.getId());
            }

            dao.createOrUpdate(horecasModel);
        }
    }

    /**
     * Rewrites file entities and works out whether a PDF that was already downloaded needs
     * refreshing.
     */
    private void fetchFileEntities(JSONObject filesDiff) throws JSONException {
        JSONArray updatedArray = filesDiff.getJSONArray("updated");
        JSONArray deletedArray = filesDiff.getJSONArray("deleted");
        RuntimeExceptionDao<FileEntityModel, Integer> dao = dbHelper.getFileEntityDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(FileEntityLocalization.class, id);
            // The local PDF stored under the entity id is deleted together with the row.
            FilesUtils.deletePdfFile(getContext(), id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            FileEntityModel fileEntityModel = new FileEntityModel();
            fileEntityModel.setId(jsonObject.optInt("id"));
            fileEntityModel.setLink(jsonObject.optString("link"));
            fileEntityModel.setCategory(jsonObject.optInt("categoryId"));

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(FileEntityLocalization.class, fileEntityModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, FileEntityLocalization> resultMap = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    FileEntityLocalization fileEntityLocalization = resultMap.get(locale);
                    if (fileEntityLocalization == null) {
                        fileEntityLocalization = new FileEntityLocalization();
                        fileEntityLocalization.setOwnerId(fileEntityModel.getId());
                        fileEntityLocalization.setLanguage(locale);
                        resultMap.put(locale, fileEntityLocalization);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    if (field.equals("title"))
                        fileEntityLocalization.setTitle(value);
                }

                saveLocaLization(FileEntityLocalization.class, resultMap.values(), fileEntityModel.getId());
            }

            // isNeedUpdate is computed only when both a stored row and a local PDF exist. It stays
            // true once set, and becomes true when the link changes, compared ignoring case.
            // Example: a stored link ending in a.pdf, a new link ending in b.pdf and a file
            // present give true; without a local file the flag keeps the FileEntityModel default.
            FileEntityModel currentModel = dao.queryForId(fileEntityModel.getId());
            if (currentModel != null && FilesUtils.isPdfFileExists(getContext(), fileEntityModel.getId())) {
                fileEntityModel.setIsNeedUpdate(currentModel.isNeedUpdate() || !currentModel.getLink().equalsIgnoreCase(fileEntityModel.getLink()));
            }

            dao.createOrUpdate(fileEntityModel);
        }
    }

    /**
     * Rewrites sections with a category, order (Integer.MAX_VALUE when missing) and title and
     * description localizations.
     */
    private void fetchSections(JSONObject sectionsDiff) throws JSONException {
        JSONArray updatedArray = sectionsDiff.getJSONArray("updated");
        JSONArray deletedArray = sectionsDiff.getJSONArray("deleted");
        RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = dbHelper.getSectionsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            sectionsDAO.deleteById(id);
            removeLocalization(SectionLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            SectionModel sectionModel = new SectionModel();
            sectionModel.setId(jsonObject.optInt("id"));
            sectionModel.setCategory(jsonObject.optInt("category"));
            sectionModel.setOrder(jsonObject.optInt("order", Integer.MAX_VALUE));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(SectionLocalization.class, sectionModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, SectionLocalization> sectionLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    SectionLocalization sectionLocalization = sectionLocalizations.get(locale);
                    if (sectionLocalization == null) {
                        sectionLocalization = new SectionLocalization();
                        sectionLocalization.setOwnerId(sectionModel.getId());
                        sectionLocalization.setLanguage(locale);
                        sectionLocalizations.put(locale, sectionLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("title".equals(field))
                        sectionLocalization.setTitle(value);
                    else if ("description".equals(field))
                        sectionLocalization.setDescription(value);
                }

                saveLocaLization(SectionLocalization.class, sectionLocalizations.values(), sectionModel.getId());
            }

            sectionsDAO.createOrUpdate(sectionModel);
        }
    }

    /**
     * Rewrites polls with required start and end dates, order, event scope, series id, and
     * localized titles, descriptions and thank-you texts.
     */
    private void fetchPolls(JSONObject pollsDiff) throws JSONException, ParseException {
        JSONArray updatedArray = pollsDiff.getJSONArray("updated");
        JSONArray deletedArray = pollsDiff.getJSONArray("deleted");
        RuntimeExceptionDao<PollModel, Integer> pollDao = dbHelper.getPollDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            pollDao.deleteById(id);
            removeLocalization(PollLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            PollModel pollModel = new PollModel();
            pollModel.setId(jsonObject.optInt("id"));
            // startUtc and endUtc must parse with DateUtils.getUTCFormJSON, and a failure aborts
            // the update.
            pollModel.setStartDate(DateUtils.getUTCFormJSON().parse(jsonObject.optString("startUtc")));
            pollModel.setEndDate(DateUtils.getUTCFormJSON().parse(jsonObject.optString("endUtc")));
            pollModel.setOrder(jsonObject.optInt("order"));
            pollModel.setIsInEvent(jsonObject.optBoolean("hasAccount"));
            pollModel.setEventId(jsonObject.optInt("accountId", 0));
            pollModel.setSeriesId(jsonObject.optInt("seriesId", 0));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(PollLocalization.class, pollModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, PollLocalization> pollLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    PollLocalization pollLocalization = pollLocalizations.get(locale);
                    if (pollLocalization == null) {
                        pollLocalization = new PollLocalization();
                        pollLocalization.setOwnerId(pollModel.getId());
                        pollLocalization.setLanguage(locale);
                        pollLocalizations.put(locale, pollLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("title".equals(field))
                        pollLocalization.setTitle(value);
                    else if ("description".equals(field))
                        pollLocalization.setDescription(value);
                    else if ("thankYouTitle".equals(field))
                        pollLocalization.setThanksTitle(value);
                    else if ("thankYouDescription".equals(field))
                        pollLocalization.setThanksDescription(value);
                }

                saveLocaLization(PollLocalization.class, pollLocalizations.values(), pollModel.getId());
            }

            pollDao.createOrUpdate(pollModel);
        }
    }

    /**
     * Rewrites poll answers tied to a poll by pollId; the answer field maps to the title and
     * detailedAnswer to the description.
     */
    private void fetchPollAnswers(JSONObject pollAnswersDiff) throws JSONException {
        JSONArray updatedArray = pollAnswersDiff.getJSONArray("updated");
        JSONArray deletedArray = pollAnswersDiff.getJSONArray("deleted");
        RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDao = dbHelper.getPollAnswerDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            pollAnswerDao.deleteById(id);
            removeLocalization(PollAnswerLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            PollAnswerModel pollAnswerModel = new PollAnswerModel();
            pollAnswerModel.setId(jsonObject.optInt("id"));
            pollAnswerModel.setImage(jsonObject.optInt("logo-id", -1));
            pollAnswerModel.setPoll(jsonObject.optInt("pollId"));
            pollAnswerModel.setOrder(jsonObject.optInt("order"));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(PollAnswerLocalization.class, pollAnswerModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, PollAnswerLocalization> pollAnswerLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    PollAnswerLocalization pollAnswerLocalization = pollAnswerLocalizations.get(locale);
                    if (pollAnswerLocalization == null) {
                        pollAnswerLocalization = new PollAnswerLocalization();
                        pollAnswerLocalization.setOwnerId(pollAnswerModel.getId());
                        pollAnswerLocalization.setLanguage(locale);
                        pollAnswerLocalizations.put(locale, pollAnswerLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("answer".equals(field))
                        pollAnswerLocalization.setTitle(value);
                    else if ("detailedAnswer".equals(field))
                        pollAnswerLocalization.setDescription(value);
                }

                saveLocaLization(PollAnswerLocalization.class, pollAnswerLocalizations.values(), pollAnswerModel.getId());
            }

            pollAnswerDao.createOrUpdate(pollAnswerModel);
        }
    }

    /**
     * Rewrites networking users and notes when the device's own user arrives. Each row starts from
     * the stored one, so columns not set here keep their values. It is static and takes the
     * context, the helper and isOnlineNetworking, which chooses between logo-id and a downloaded
     * photo.
     */
    public static void fetchNetworkingUsers(
            Context context,
            SQLiteDataHelper dbHelper,
            JSONObject usersDiff,
            boolean isOnlineNetworking
    ) throws JSONException {
        JSONArray updatedArray = usersDiff.getJSONArray("updated");
        JSONArray deletedArray = usersDiff.getJSONArray("deleted");
        RuntimeExceptionDao<MMUserModel, Integer> usersDAO = dbHelper.getMMUserDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        // Looked up once before the loop; each updated user's id is compared with it at the end.
        int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            usersDAO.deleteById(id);
            staticRemoveLocalization(dbHelper, MMUserLocalization.class, id);
            deleteTagsRelations(62, id, tagsRelationsDAO);
            // Users sit on the right side of exhibitor-user rows (2, 62), so itemIdIsLeft is false
            // and only rows whose right item is this user are removed.
            deleteItemRelations(2, 62, id, false, itemRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");

            MMUserModel userModel = usersDAO.queryForId(jsonObject.optInt("id"));
            if (userModel == null)
                userModel = new MMUserModel();
            int id = jsonObject.optInt("id");
            userModel.setId(id);
            userModel.setFullName(jsonObject.optString("name"));
            userModel.setFirstName(jsonObject.optString("first-name"));
            userModel.setLastName(jsonObject.optString("last-name"));
            userModel.setInsertion(jsonObject.optString("insertion"));
            userModel.setTitle(jsonObject.optString("title"));
            userModel.setAddress(jsonObject.optString("address"));
            userModel.setSector(jsonObject.optString("sector"));
            userModel.setExpertise(jsonObject.optString("expertise"));
            userModel.setExpertiseShort(jsonObject.optString("expertiseShort"));
            userModel.setPhone(jsonObject.optString("phone"));
            userModel.setWebSite(jsonObject.optString("web-site"));
            userModel.setPosition(jsonObject.optString("position"));
            userModel.setCompany(jsonObject.optString("company"));

            if (isOnlineNetworking) {
                userModel.setImage(jsonObject.optInt("logo-id"));
            } else {
                // In the photo variant photo-id is required. The photo download and the image row
                // are best effort, and their errors are printed and ignored.
                int photoId = jsonObject.getInt("photo-id");
                userModel.setImage(photoId);

                String photoUrl = jsonObject.optString("photo-url");
                ImageModel imageModel = new ImageModel();
                imageModel.setId(photoId);
                imageModel.setUrl(photoUrl);
                try {
                    NetworkRequest request = new NetworkRequest(photoUrl);
                    Network.downloadImage(ImageUtils.getImageFile(photoId), request);

                    dbHelper.getImageDAO().createOrUpdate(imageModel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            userModel.setLocationId(jsonObject.optInt("location-id"));
            userModel.setHidden(jsonObject.optBoolean("hidden", false));

            userModel.setAbout(jsonObject.optString("about"));
            userModel.setIndustry(jsonObject.optString("industry"));
            userModel.setEmail(jsonObject.optString("email"));
            userModel.setLinkedInUrl(jsonObject.optString("linkedin-url"));
            userModel.setLinkedInFullName(jsonObject.optString("linkedinFullname"));
            userModel.setLinkedInId(jsonObject.optString("linkedinId"));
            userModel.setLocation(jsonObject.optString("location"));
            userModel.setTwitterUrl(jsonObject.optString("twitter-url"));
            userModel.setFacebookUrl(jsonObject.optString("facebook-url"));
            userModel.setGooglePlusUrl(jsonObject.optString("googleplusUrl"));
            userModel.setDescription(jsonObject.optString("description"));
            userModel.setTwitterScreenName(jsonObject.optString("twitter-screen-name"));

            //tags
            deleteTagsRelations(62, id, tagsRelationsDAO);
            deleteItemRelations(2, 62, id, false, itemRelationsDAO);

            // Exhibitor ids from the exhibitors array become left items and this user the right
            // item, matching what fetchExhibitors writes from its users array.
            fetchTagsRelations(62, userModel.getId(), jsonObject, tagsRelationsDAO);
            //exhibitors
            fetchItemRelationsFromArray("exhibitors", 2, 62, id, jsonObject, false, itemRelationsDAO);

            usersDAO.createOrUpdate(userModel);

            // networkingCurrentUserDownloaded gates the user-exists check in onPostExecute; it is
            // set once the self user appears among the updated users.
            if (userId == id)
                Settings.get().putBoolean("networkingCurrentUserDownloaded", true);
        }
    }

	/**
	 * Rewrites rating categories with order and star count (1 when missing), storing titles in the
	 * shared Localizations table under type 1004.
	 */
	private void fetchRatings(JSONObject json) throws JSONException {
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<Ratings, Integer> ratingsDAO = dbHelper.getRatingsDAO();
		RuntimeExceptionDao<Localizations, Integer> localizationsDAO = dbHelper.getLocalizationsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int id = deletedArray.getInt(i);
			ratingsDAO.deleteById(id);
			deleteLocalizations(1004, id, localizationsDAO);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");
			int id = fields.optInt("id");
			Ratings ratings = new Ratings();
			ratings.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			ratings.setId(id);
			// Titles are rewritten through deleteLocalizations then fetchLocalizations, with no
			// description field.
			ratings.setStarsCount(fields.optInt("starsCount", 1));

			deleteLocalizations(1004, id, localizationsDAO);
			fetchLocalizations(1004, id, fields, "title", null, localizationsDAO);

			ratingsDAO.createOrUpdate(ratings);
		}

	}

	private void fetchLabels(JSONObject json) throws JSONException, SQLException {
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<LabelsModel, Integer> labelsModelDAO = dbHelper.getLabelsDao();
		RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDAO =
				dbHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);

		// Deletions are batched into one IN query per table instead of one call per id.
		if (deletedArray.length() > 0) {
			Integer[] deletedIds = new Integer[deletedArray.length()];
			for (int i = 0; i < deletedIds.length; i++) {
				deletedIds[i] = deletedArray.getInt(i);
			}

			DeleteBuilder<LabelsModel, Integer> labelsModelDeletionQuery = labelsModelDAO.deleteBuilder();
			labelsModelDeletionQuery.where().in("_id", deletedIds);
			labelsModelDeletionQuery.delete();

			DeleteBuilder labelsModelLocalizationsDeletionQuery = localizationDAO.deleteBuilder();
			// Localization rows of deleted labels are matched on owner with the same id array.
			labelsModelLocalizationsDeletionQuery.where().in("owner", deletedIds);
			labelsModelLocalizationsDeletionQuery.delete();
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");

			LabelsModel labelsModel = new LabelsModel();
			labelsModel.setId(fields.optInt("id"));
			labelsModel.setImage(fields.optInt("logo-id", -1));
			labelsModel.setKey(fields.optString("key", ""));

			// delete old localization
			DeleteBuilder labelsModelLocalizationsDeletionQuery = localizationDAO.deleteBuilder();
			// Old localization rows of this label are deleted by owner before the new ones are
			// built.
			labelsModelLocalizationsDeletionQuery.where().eq("owner", labelsModel.getId());
			labelsModelLocalizationsDeletionQuery.delete();

			// fetch localization
			if (fields.has("localization")) {
				HashMap<String, LabelsModelLocalization> localizationMap =
						new HashMap<String, LabelsModelLocalization>();
				JSONArray localizationsArray = fields.getJSONArray("localization");
				for (int j = 0; j < localizationsArray.length(); j++) {
					JSONObject jsonLoc = localizationsArray.getJSONObject(j);
					String lang = jsonLoc.optString("locale");

					// if the language is not in our available list, skip it
					if(!Global.availableLanguages.contains(lang)) continue;

					LabelsModelLocalization localization = localizationMap.get(lang);
					if (localization == null) {
						localization = new LabelsModelLocalization();
						localization.setOwnerId(labelsModel.getId());
						localization.setLanguage(lang);
						localizationMap.put(lang, localization);
					}

					String value = jsonLoc.optString("value");
					String field = jsonLoc.optString("field");

					if ("text".equals(field)) {
						localization.setText(value);
					}
				}
				// Rows are written directly rather than through saveLocaLization, because the
				// owner delete above already removed the old ones.
				for (LabelsModelLocalization localization : localizationMap.values()) {
					localizationDAO.createOrUpdate(localization);
				}
			}

			labelsModelDAO.createOrUpdate(labelsModel);
		}
	}

	/**
	 * Rewrites personal content items with titles, relations between items, one optional link to a
	 * module item and a cached PDF, keeping the stored my flag. The PDF file id is the item id
	 * plus 1000000.
	 */
	private void fetchMyContent(JSONObject json) throws JSONException {
		// Action types a MyContent item may link to; the relations for each of them are cleared
		// before a new link is written.
		int[] myContentActionTypes = {4, 1, 2};
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<MyContent, Integer> myContentDAO = dbHelper.getMyContentDAO();
		RuntimeExceptionDao<Localizations, Integer> localizationsDAO = dbHelper.getLocalizationsDAO();
		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int id = deletedArray.getInt(i);
			myContentDAO.deleteById(id);
			deleteLocalizations(71, id, localizationsDAO);
			// Type 71 is on both sides here, so deleteItemRelations clears this item's rows in
			// both directions.
			deleteItemRelations(71, 71, id, true, itemRelationsDAO);

			for (int type : myContentActionTypes) {
				deleteItemRelations(71, type, id, true, itemRelationsDAO);
			}

			// delete PDF if it's exists (my content PDFs are stored under id + 1000000)
			if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
				FilesUtils.deletePdfFile(getContext(), 1000000 + id);
			}
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");
			int id = fields.optInt("id");
			String url = fields.optString("url");
			String fileUrl = fields.optString("file");

			MyContent myContent = new MyContent();
			myContent.setId(id);
			myContent.setUrl(url);
			myContent.setFileUrl(fileUrl);
			myContent.setQrCode(fields.optString("qrCode"));
			myContent.setInEvent(fields.optBoolean("hasAccount"));
			myContent.setEventId(fields.optInt("accountId", 0));
			myContent.setOrder(fields.optInt("order", Integer.MAX_VALUE));

			// check to invalidate PDF cache
			if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
				// The previous row is read before it is overwritten, to compare file URLs.
				MyContent previous = myContentDAO.queryForId(id);

				// The cached PDF is dropped when the new file URL is empty or differs from the
				// stored one. Example: item 5 with cached file 1000005 and a changed file URL
				// loses that file, while an unchanged URL keeps it.
				if (TextUtils.isEmpty(fileUrl)
						|| (previous != null && !fileUrl.equals(previous.getFileUrl()))) {
					FilesUtils.deletePdfFile(getContext(), 1000000 + id);
				}
			}

			// delete old localizations and item relations
			deleteLocalizations(71, id, localizationsDAO);
			deleteItemRelations(71, 71, id, true, itemRelationsDAO);

			for (int type : myContentActionTypes) {
				deleteItemRelations(71, type, id, true, itemRelationsDAO);
			}

			// fetch new links
			fetchLocalizations(71, id, fields, "title", null, localizationsDAO);

			// ItemRelations
			fetchItemRelations("myContent", 71, 71, id, fields,
					true, itemRelationsDAO);

			// actionType arrives as a string and is parsed to an int. The link is written only
			// when it is 4, 1 or 2, with value parsed as the right item id.
			if (fields.has("actionType")) {
				int actionType = Integer.valueOf(fields.getString("actionType"));

				for (int type : myContentActionTypes) {
					if (type == actionType) {
						ItemRelations relation = new ItemRelations();
						relation.setLeftItemId(id);
						String strValue = fields.optString("value");
						relation.setRightItemId(Integer.valueOf(strValue));
						relation.setLeftActionType(71);
						relation.setRightActionType(type);
						itemRelationsDAO.createOrUpdate(relation);
						break;
					}
				}
			}

			// keep the "my" flag of the stored item
			MyContent previous = myContentDAO.queryForId(id);
			// my is false for an item that was not stored before.
			myContent.setMy(previous != null && previous.isMy());

			myContentDAO.createOrUpdate(myContent);
		}
	}

	/**
	 * Writes one TagsRelations row per entry of the optional tags array, with the tag id and its
	 * order (0 when missing) under the given action type and item id. Callers delete the old rows
	 * first with deleteTagsRelations, so the array defines the complete set.
	 */
	public static void fetchTagsRelations(
			int actionType, int itemId, JSONObject json,
			RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao) throws JSONException {
		if (json.has("tags")) {
			JSONArray array = json.getJSONArray("tags");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				TagsRelations relations = new TagsRelations();
				relations.setOrder(object.optInt("order", 0));
				relations.setItemId(itemId);
				relations.setTagId(object.optInt("id"));
				relations.setActionType(actionType);
				tagsRelationsDao.createOrUpdate(relations);
			}
		}
	}

	/**
	 * Removes the rows for one item under one action type, leaving the same item id under other
	 * types untouched. SQL errors are printed and not rethrown.
	 */
	public static void deleteTagsRelations(
			int actionType, int itemId, RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao) {
		try {
			DeleteBuilder<TagsRelations, Integer> tagsRelationsDeleteBuilder = tagsRelationsDao.deleteBuilder();
			Where<TagsRelations, Integer> tagsRelationsDeleteBuilderWhere = tagsRelationsDeleteBuilder.where();
			tagsRelationsDeleteBuilderWhere.in("itemId", itemId).and().eq("actionType", actionType);
			tagsRelationsDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes relations from an optional array of {id, order} objects, and itemIdIsLeft decides
	 * whether this item is the left or right end. Example: key speakers, types 1 and 4, program 9
	 * and entry {id 3, order 2} give left 9 type 1, right 3 type 4, order 2.
	 */
	private static void fetchItemRelations(
			String key, int leftType, int rightType, int itemId, JSONObject json,
			boolean itemIdIsLeft,
			RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) throws JSONException {
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				ItemRelations itemRelations = new ItemRelations();
				itemRelations.setOrder(object.optInt("order", 0));
				if (itemIdIsLeft) {
					itemRelations.setLeftItemId(itemId);
					itemRelations.setRightItemId(object.optInt("id"));
				} else {
					itemRelations.setLeftItemId(object.optInt("id"));
					itemRelations.setRightItemId(itemId);
				}

				itemRelations.setLeftActionType(leftType);
				itemRelations.setRightActionType(rightType);
				itemRelationsDao.createOrUpdate(itemRelations);
			}
		}
	}

	/**
	 * Variant for arrays of plain ids with no order key, so order is not set on these rows.
	 * Example: locations [3, 8] for sponsor 4 give two rows, left 4 type 6 to right 3 and right 8
	 * type 3.
	 */
	private static void fetchItemRelationsFromArray(
			String key, int leftType, int rightType, int itemId, JSONObject json,
			boolean itemIdIsLeft,
			RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) throws JSONException {
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				ItemRelations itemRelations = new ItemRelations();
				if (itemIdIsLeft) {
					itemRelations.setLeftItemId(itemId);
					itemRelations.setRightItemId(array.getInt(i));
				} else {
					itemRelations.setLeftItemId(array.getInt(i));
					itemRelations.setRightItemId(itemId);
				}

				itemRelations.setLeftActionType(leftType);
				itemRelations.setRightActionType(rightType);
				itemRelationsDao.createOrUpdate(itemRelations);
			}
		}
	}

	/**
	 * Deletes relation rows between two action types for one item. With different types it matches
	 * the item on the side chosen by itemIdIsLeft; with equal types it runs two deletes, one per
	 * side, and itemIdIsLeft is not consulted.
	 */
	public static void deleteItemRelations(int leftType, int rightType,
	                                       int itemId,
	                                       boolean itemIdIsLeft,
	                                       RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) {
		if (leftType == rightType) {
			try {
				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere = itemRelationsDeleteBuilder.where();
				itemRelationsDeleteBuilderWhere.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).
						and().eq("left_item_id", itemId);
				itemRelationsDeleteBuilder.delete();

				// The second delete catches rows in which another item of the same type points at
				// this one.
				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder2 = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere2 = itemRelationsDeleteBuilder2.where();
				itemRelationsDeleteBuilderWhere2.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).
						and().eq("right_item_id", itemId);
				itemRelationsDeleteBuilder2.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere = itemRelationsDeleteBuilder.where();
				itemRelationsDeleteBuilderWhere.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).and().
						eq(itemIdIsLeft ? "left_item_id" : "right_item_id", itemId);
				itemRelationsDeleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores each entry of the optional pdfs array as a PdfModel plus a PdfRelations link, takes
	 * linked ids out of pdfIdsToRemove, then deletes the local file of each id still in the list.
	 * id, title and link are required in each entry.
	 */
	private static void fetchPdfRelations(
			Context context, SQLiteDataHelper helper,
			int actionType, int itemId, JSONObject json,
			RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao,
			List<Integer> pdfIdsToRemove) throws JSONException {
		if (json.has("pdfs")) {
			JSONArray array = json.getJSONArray("pdfs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);

				PdfModel pdfModel = new PdfModel();
				pdfModel.setId(object.getInt("id"));
				pdfModel.setTitle(object.getString("title"));
				pdfModel.setLink(object.getString("link"));

				PdfRelations pdfRelations = new PdfRelations();
				pdfRelations.setPdfId(pdfModel.getId());
				pdfRelations.setItemId(itemId);
				pdfRelations.setActionType(actionType);

				helper.getPdfModelDao().createOrUpdate(pdfModel);
				pdfRelationsDao.createOrUpdate(pdfRelations);

				// indexOf finds one occurrence, so only the first copy of a repeated id is removed
				// from the list.
				if (pdfIdsToRemove.indexOf(Integer.valueOf(pdfModel.getId())) != -1) {
					pdfIdsToRemove.remove(pdfIdsToRemove.indexOf(Integer.valueOf(pdfModel.getId())));
				}
			}
		}

		for (Integer idToRemove : pdfIdsToRemove) {
			File pdfFile = FilesUtils.getPdfFile(context, idToRemove);
			if (pdfFile.exists()) {
				pdfFile.delete();
			}
		}
	}

	/**
	 * Gathers the pdf ids linked to one item under one action type, then deletes those links,
	 * returning the ids for fetchPdfRelations to decide which files go. After an SQL error the
	 * list gathered so far is returned.
	 */
	private static List<Integer> deletePdfRelations(
			int actionType, int itemId, RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao) {
		List<Integer> pdfIdsToRemove = new ArrayList<>();

		try {
			List<PdfRelations> pdfRelationsToRemove = pdfRelationsDao
					.queryBuilder()
					.where().in("itemId", itemId).and()
					.eq("actionType", actionType)
					.query();

			for (PdfRelations pdfRelations : pdfRelationsToRemove) {
				pdfIdsToRemove.add(pdfRelations.getPdfId());
			}

			DeleteBuilder<PdfRelations, Integer> pdfRelationsDeleteBuilder = pdfRelationsDao.deleteBuilder();
			Where<PdfRelations, Integer> pdfRelationsDeleteBuilderWhere = pdfRelationsDeleteBuilder.where();
			pdfRelationsDeleteBuilderWhere.
					in("itemId", itemId).and().
					eq("actionType", actionType);
			pdfRelationsDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return pdfIdsToRemove;
	}

	/**
	 * Builds one Localizations row per available locale for an item in the shared table, keyed by
	 * item id and action type. titleField and descriptionField name the JSON field values to
	 * store, and a null or empty name skips that column. Callers clear old rows with
	 * deleteLocalizations first.
	 */
	public static void fetchLocalizations(
			int type, int id, JSONObject json,
			String titleField, String descriptionField,
			RuntimeExceptionDao<Localizations, Integer> localizationsDAO) throws JSONException {
		if (json.has("localization")) {
			HashMap<String, Localizations> localizationMap = new HashMap<String, Localizations>();
			JSONArray jsonLocalizations = json.getJSONArray("localization");
			for (int i = 0; i < jsonLocalizations.length(); i++) {
				JSONObject jsonLink = jsonLocalizations.getJSONObject(i);
				String lang = jsonLink.optString("locale");

				// if the language is not in our available list, skip it
				if(!Global.availableLanguages.contains(lang)) continue;

				String value = jsonLink.optString("value");
				String field = jsonLink.optString("field");

				Localizations localizations = localizationMap.get(lang);
				if (localizations == null) {
					localizations = new Localizations();
					localizations.setItemId(id);
					localizations.setActionType(type);
					localizations.setLanguage(lang);
					localizationMap.put(lang, localizations);
				}

				if (!TextUtils.isEmpty(titleField) && titleField.equals(field)) {
					localizations.setTitle(value);
				}

				if (!TextUtils.isEmpty(descriptionField) && descriptionField.equals(field)) {
					localizations.setDescription(value);
				}
			}

			for (Localizations linksModel : localizationMap.values()) {
				localizationsDAO.createOrUpdate(linksModel);
			}
		}
	}

	/**
	 * Removes one item's rows under one action type from the shared Localizations table; SQL
	 * errors are printed and not rethrown.
	 */
	public static void deleteLocalizations(int type, int id, RuntimeExceptionDao<Localizations, Integer> localizationsDAO) {
		try {
			DeleteBuilder<Localizations, Integer> linksDeleteBuilder = localizationsDAO.deleteBuilder();
			Where<Localizations, Integer> linksDeleteBuilderWhere = linksDeleteBuilder.where();
			linksDeleteBuilderWhere.in("itemId", id).and().eq("actionType", type);
			linksDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the localization rows owned by itemId in the table of the given class with the
	 * supplied rows. Because it deletes by owner first, an empty collection leaves the owner with
	 * no rows, and a preceding removeLocalization call changes nothing.
	 */
	private <T extends BaseLocalization> void saveLocaLization(Class<T> modelLocalizationClass, Collection<T> localizations, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = dbHelper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
		for(T m : localizations) {
			runtimeExceptionDao.createOrUpdate(m);
		}
	}

	/**
	 * Deletes the localization rows whose owner column equals itemId. The handlers call it even
	 * when no localization array follows, so an item sent without one ends up with no localized
	 * text.
	 */
	private <T extends BaseLocalization> void removeLocalization(Class<T> modelLocalizationClass, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = dbHelper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
	}

	/**
	 * Same as saveLocaLization with an explicit helper, for static callers such as fetchPrograms.
	 */
	public static <T extends BaseLocalization> void staticSaveLocaLization(SQLiteDataHelper helper, Class<T> modelLocalizationClass, Collection<T> localizations, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = helper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
		for(T m : localizations) {
			runtimeExceptionDao.createOrUpdate(m);
		}
	}

	/**
	 * Same as removeLocalization with an explicit helper, for static callers such as fetchPrograms
	 * and fetchNetworkingUsers.
	 */
	public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> modelLocalizationClass, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = helper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
	}

	/**
	 * Asks LAST_VERSION/<curVersion> for server-data-version and reports whether it is strictly
	 * greater than curVersion. Example: curVersion 12 and server 12 give false, while server 13
	 * gives true. A missing server-data-version throws JSONException.
	 */
	public static boolean isUpdateAvailable(SQLiteDataHelper helper) throws IOException, JSONException {
		HashMap<String, String> headerData = new HashMap<>();
		headerData.put("EO-Event-Code", ConfigUnits.getString(helper, "eventCode"));
		headerData.put("Accept", "json");

		StringBuilder updateUrl = new StringBuilder(ApiUrls.get(helper, ApiUrls.LAST_VERSION));
		updateUrl.append(String.format(Locale.US, "/%d", LocalConfigUnits.getInt(helper, "curVersion")));

		NetworkRequest updateRequest = new NetworkRequest(updateUrl.toString(), null, NetworkRequest.Method.GET, headerData);
		String updateData = Network.doRequest(updateRequest).readResponse();

		JSONObject jsonResponse = new JSONObject(updateData);
		int serverVersion = jsonResponse.getInt("server-data-version");
		return serverVersion > LocalConfigUnits.getInt(helper, "curVersion");
	}

	/**
	 * Empty hook for subclasses. It receives false after a finished run (in DIFF_UPDATE once per
	 * follow-up task that was started) and true on cancellation.
	 */
	protected void onComplete(boolean isSuccess) {
	}
}
