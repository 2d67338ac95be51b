/*
 * Routes the app to its screens by an integer action type and also opens outside targets: maps,
 * phone, web, email, PDF, calendar, floor maps and content pages. The public
 * goToModuleByActionType stores the caller's title in a shared static field and may run an
 * external-login check task; goToModule then switches on the action type. Most branches end in
 * startActivityByActionType or a dedicated launcher that reads that static title back as the
 * "title" extra, while the passed title names the analytics screen. A static isInProgress flag
 * rejects new dispatches while a login check is pending. Most launchers cast the context to
 * BaseActivity and call startActivityForResult with request code 0, so callers must pass a
 * BaseActivity.
 */
package com.zalsano.vanoord.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.BucketsActivity;
import com.zalsano.vanoord.activities.ContentListActivity;
import com.zalsano.vanoord.activities.ContentPageActivity;
import com.zalsano.vanoord.activities.CreateEventInGoogleCalendarActivity;
import com.zalsano.vanoord.activities.FloorMapActivity;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.activities.MakeCallActivity;
import com.zalsano.vanoord.activities.MapActivity;
import com.zalsano.vanoord.activities.MessagesActivity;
import com.zalsano.vanoord.activities.ParticipantsUsersActivity;
import com.zalsano.vanoord.activities.PollActivity;
import com.zalsano.vanoord.activities.PollsActivity;
import com.zalsano.vanoord.activities.PublicMessagesActivity;
import com.zalsano.vanoord.activities.SuggestAndSwipeActivity;
import com.zalsano.vanoord.activities.UserGalleryListActivity;
import com.zalsano.vanoord.activities.WebViewActivity;
import com.zalsano.vanoord.core.CoreApplication;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.core.UpdateNetworkingController;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.CheckExtLoginForModulesTask;
import com.zalsano.vanoord.tasks.FetchFavoriteNewsTask;
import com.zalsano.vanoord.tasks.GetBucketListTask;
import com.zalsano.vanoord.tasks.GetMyContentTask;
import com.zalsano.vanoord.tasks.UserGalleryTask;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members; the abstract modifier keeps it from being instantiated directly.
 */
public abstract class ActivityUnits {
    /**
     * Set just before the login-check task starts and cleared by each of that task's four
     * callbacks. While it is true, goToModuleByActionType returns false and does nothing.
     */
    private static boolean isInProgress;

    /**
     * Extra keys that goToMap writes, so the receiving map screen must read the same three keys.
     * They are public and non-final, so reassigning one changes the key for every later call.
     */
    public static String LATITUDE = "latitude";
    public static String LONGITUDE = "longitude";
    public static String TITLE = "title";

    /**
     * Goes through the private startActivity, so a missing handler shows a snackbar instead of
     * throwing.
     */
    public static void goToMap(Context context, Double latitude, Double longitude, String title) {
        startActivity(context, new Intent(context, MapActivity.class)
                .putExtra(LATITUDE, latitude)
                .putExtra(LONGITUDE, longitude)
                .putExtra(TITLE, title));
    }

    /**
     * A null or empty number does nothing. Unlike most launchers here, it neither casts to
     * BaseActivity nor catches ActivityNotFoundException.
     */
    public static void makeCall(Context context, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            context.startActivity(new Intent(context, MakeCallActivity.class).putExtra("phone", phoneNumber));
        }
    }

    /**
     * Builds a directions URL with Locale.US so the decimal separator is always a dot. For
     * example, 51.5 and 4.25 format through %f as daddr=51.500000,4.250000.
     */
    public static void goToMapRoute(Context context, float latitude, float longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?f=d&daddr=%f,%f", latitude, longitude)));
        // Prefers the Maps app package. If no installed activity in that package resolves the
        // intent, the package is cleared so any handler of the URL, such as a browser, can open
        // it.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * Passes the file's absolute path as the data URI, with no scheme, plus viewer options and the
     * title as extras.
     */
    public static void openPdfFile(Context context, File file, String title) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(file.getAbsolutePath()));
        intent.putExtra("linkHighLight", true);
        intent.putExtra("idleEnabled", false);
        intent.putExtra("horizontalScrolling", true);
        intent.putExtra("title", title);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    public static void goToWebSite(Context context, String url) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Only the address carries data; the subject and body are always encoded empty strings.
     */
    public static void writeEmail(Context context, String email) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO).setData(
                Uri.parse(String.format("mailto:%s?subject=%s &body=%s",
                        Uri.encode(email), Uri.encode(""), Uri.encode("")))));
    }

    /**
     * Shared launcher that turns ActivityNotFoundException, thrown when no app handles the intent,
     * into a snackbar plus a stack trace. The context must be a BaseActivity.
     */
    private static void startActivity(Context context, Intent intent) {
        try {
            ((BaseActivity) context).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            CancelableSnackBar.show(null, context, context.getString(R.string.error_activity_not_found), 0).show();
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the action with the app's package name. A package p and an action name A give
     * "p.A".
     */
    public static String buildCustomIntentAction(Context context, String actionName) {
        return String.format("%s.%s", context.getPackageName(), actionName);
    }

    /**
     * Returns false only when an earlier dispatch is still waiting for its login check. Otherwise
     * it returns true, even though the module may open later from an asynchronous callback.
     */
    public static boolean goToModuleByActionType(int actionType, final Context context, String title,
                                                 @Nullable final Bundle bundle) {
        if (isInProgress) {
            return false;
        }
        // The title has to be stored here because most later launchers read ActivityUnits.title
        // rather than their own parameter. A null title becomes "".
        ActivityUnits.title = title != null ? title : "";
        // action types 52 and 53 skip the external login check
        if (actionType == 52 || actionType == 53) {
            // No login check runs on this path, so userId is passed as -1.
            goToModule(context, -1, actionType, title, bundle);
        } else {
            // Set before the task starts so that a second tap during the check is rejected.
            isInProgress = true;
            // Each outcome clears the flag. Only onGoToModule carries on with the dispatch, using
            // the userId, action type and title that the task supplies together with the captured
            // bundle.
            new CheckExtLoginForModulesTask(context) {

                @Override
                protected void onGoToModule(int userId, int actionType, String title) {
					isInProgress = false;
					ActivityUnits.goToModule(context, userId, actionType, title, bundle);
                }

                @Override
                protected void onLoginDialogShown() {
					isInProgress = false;
                }

                @Override
                protected void onUserCancelLogin() {
					isInProgress = false;
                }

                @Override
                protected void onCheckError() {
					isInProgress = false;
                }
            }.safeExecute(actionType);
        }
        // The true result means the request was accepted, not that a screen has opened yet.
        return true;
    }

    /**
     * Title of the most recent accepted dispatch, used as the displayed "title" extra by most
     * launchers below. It is written only in goToModuleByActionType, so every later launch shows
     * whatever that call stored.
     */
    private static String title;

    /**
     * Dispatches on the action type. The helper is acquired once and released in finally when the
     * switch returns, so any asynchronous branch must not rely on it afterwards. The gallery
     * callback and the participants' password retry acquire and release their own helper.
     */
    private static void goToModule(final Context context, final int userId, final int actionType, final String title,
                                   @Nullable final Bundle bundle) {
        // Used for synchronous config reads inside the switch. The finally block at the end
        // releases it once the switch returns.
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            switch (actionType) {
                case 1:
                    startActivityByActionType(context, actionType, bundle, title);
                    break;
                case 5:
                    // Favourite news is fetched first only when personal news is enabled and the
                    // user is externally logged in; otherwise the screen opens at once. Neither
                    // path forwards the caller's bundle.
                    if (ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled")
                            && Settings.get().getBoolean("externallyLoggedIn")) {
                        final CustomProgressDialog progress = new CustomProgressDialog(context);
                        new FetchFavoriteNewsTask(context, false) {
                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                // The screen opens after the fetch whatever result it returned.
                                super.onPostExecute(aBoolean);
                                progress.dismiss();
                                startActivityByActionType(context, actionType, null, title);
                            }
                        }.execute();
                    } else {
                        startActivityByActionType(context, actionType, null, title);
                    }
                    break;
                // Action types 19 to 21 each map to a stored content page that is looked up by
                // action type.
                case 19:
                case 20:
                case 21:
                    showContentPageByActionType(context, actionType, title);
                    break;
                case 22:
                    // Action types 22 to 24 differ only in which configured URL key they read.
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer1"), title);
                    break;
                case 23:
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer2"), title);
                    break;
                case 24:
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer3"), title);
                    break;
                case 25:
                    // The call goes to the configured number; an empty value leaves makeCall doing
                    // nothing.
                    sendGoogleAnalytics(context, title);
                    makeCall(context, ConfigUnits.getString(dbHelper, "callNumber"));
                    break;

                case 14:
                    // The still-held dbHelper lets the dialog read its localized messages
                    // synchronously. It starts without an error (false) and uses the configured
                    // participants code as the password.
                    showParticipantsLogInDialog(context, dbHelper, actionType, false,
                            ConfigUnits.getString(dbHelper, "participantsCode"), title, bundle);
                    break;
                case 28:
                case 33:
                case 37:
                case 38:
                case 34:
                    // These five types share one list screen, which tells them apart by the
                    // action_type extra.
                    goToContentListByActionType(context, actionType, title);
                    break;
                // These types send no analytics and open nothing.
                case 60:
                case 51:
                    // no action for these types
                    break;
                case 52:
                    returnHome(context, title);
                    break;
                case 53:
                    Bundle notificationsBundle = new Bundle();
                    // The caller's bundle is merged after this flag, so a caller value for
                    // "open_notifications" replaces it.
                    notificationsBundle.putBoolean("open_notifications", true);
                    if (bundle != null) {
                        notificationsBundle.putAll(bundle);
                    }
                    startActivityByActionType(context, 53, notificationsBundle, title);
                    break;
                case 54:
                    // The route destination comes from two configured float values.
                    goToMapRoute(context, ConfigUnits.getFloat(dbHelper, "routeDestLatitude"), ConfigUnits.getFloat(dbHelper, "routeDestLongitude"));
                    break;
                case 39:
                    sendGoogleAnalytics(context, title);
                    // With zero polls the user sees "nothing to show". With exactly one poll,
                    // PollActivity opens only if that poll is visible, so a single hidden poll
                    // also shows the snackbar. With two or more polls, PollsActivity opens without
                    // checking visibility.
                    List<PollModel> polls = dbHelper.getPollDao().queryForAll();
                    Intent intent = null;
                    if (polls.size() == 0) {
                        CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
                    } else if (polls.size() == 1) {
                        if (polls.get(0).isVisible()) {
                            intent = new Intent(context, PollActivity.class);
                        } else {
                            CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
                        }
                    } else {
                        intent = new Intent(context, PollsActivity.class);
                    }
                    if (intent != null) {
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        ((BaseActivity) context).startActivityForResult(intent, 0);
                    }
                    break;
                case 71:
                    sendGoogleAnalytics(context, title);
                    // My content is refreshed first, and the screen opens in onPostExecute with
                    // the caller's bundle.
                    new GetMyContentTask(context, true) {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            startActivityByActionType(context, actionType, bundle, title);
                        }
                    }.execute();
                    break;
                case 55:
                    goToSuggestAndSwipe(context, userId, title);
                    break;
                case 63:
                    // If the controller is already busy, the tap is ignored silently. The intent
                    // carries both the stored display title and the analytics title, and the
                    // controller starts it.
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intentMessage = new Intent(context, MessagesActivity.class);
                        intentMessage.putExtra("title", ActivityUnits.title);
                        intentMessage.putExtra("analytics_title", title);
                        if (bundle != null) {
                            intentMessage.putExtras(bundle);
                        }
                        UpdateNetworkingController.getInstance().startProcess(context, true, intentMessage, true, false);
                    }
                    break;
                case 62:
                    // Same pattern as the messages branch, but for the participants screen.
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intentMessage = new Intent(context, ParticipantsUsersActivity.class);
                        intentMessage.putExtra("title", ActivityUnits.title);
                        intentMessage.putExtra("analytics_title", title);
                        if (bundle != null) {
                            intentMessage.putExtras(bundle);
                        }
                        UpdateNetworkingController.getInstance().startProcess(context, true, intentMessage, true, false);
                    }
                    break;
                case 61:
                    // Same pattern again, but with different flag arguments passed to
                    // startProcess.
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intentMessage = new Intent(context, PublicMessagesActivity.class);
                        intentMessage.putExtra("title", ActivityUnits.title);
                        intentMessage.putExtra("analytics_title", title);
                        if (bundle != null) {
                            intentMessage.putExtras(bundle);
                        }
                        UpdateNetworkingController.getInstance().startProcess(context, false, intentMessage, true, true);
                    }
                    break;
                case 65:
                    sendGoogleAnalytics(context, title);
                    // Fetches the bucket list for the user id that the login check returned, then
                    // opens the "my buckets" view for that user.
                    new GetBucketListTask(context, userId) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            ((BaseActivity) context).startActivityForResult(new Intent(context, BucketsActivity.class)
                                    .putExtra("title", ActivityUnits.title)
                                    .putExtra("my_buckets", true)
                                    .putExtra("user_id", userId), 0);
                        }
                    }.execute();
                    break;
                case 1006:
                    sendGoogleAnalytics(context, title);
                    // The callback resolves the user id for the gallery through
                    // ensureSelfUserExist while holding its own helper.
                    new UserGalleryTask(context, UserGalleryTask.Type.GET_MY, 0, null, null) {
                        @Override
                        protected void onPostExecute(UserGalleryTask.Result result) {
                            super.onPostExecute(result);
                            SQLiteDataHelper galleryHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                            try {
                                context.startActivity(new Intent(context, UserGalleryListActivity.class)
                                        .putExtra("user_id", NetworkingUtils.ensureSelfUserExist(galleryHelper)));
                            } finally {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }.execute();
                    break;
                default:
                    // Any other type opens the screen named for it in LooknFeelModel.TABLE.
                    startActivityByActionType(context, actionType, bundle, title);
                    break;
            }
        } finally {
            // Guarded so that release is called only after a helper was actually obtained.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Receives the user id from the login check. The title extra is added only when the stored
     * title is non-empty.
     */
    private static void goToSuggestAndSwipe(Context context, int userId, String title) {
        sendGoogleAnalytics(context, title);
        Intent intent = new Intent(context, SuggestAndSwipeActivity.class);
        if (!TextUtils.isEmpty(ActivityUnits.title)) {
            intent.putExtra("title", ActivityUnits.title);
        }
        intent.putExtra("current_user_id", userId);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * Builds the target class name as "<package>.activities.<name>", where name is element [1] of
     * the TABLE entry for actionType. For example, package p and an entry whose [1] is
     * "NewsActivity" give "p.activities.NewsActivity". The action type must have a TABLE entry.
     */
    private static void startActivityByActionType(Context context, int actionType, @Nullable Bundle bundle, String title) {
        sendGoogleAnalytics(context, title);
        StringBuilder stringBuilder = new StringBuilder();
        String packageName = context.getPackageName();
        final Intent intent = new Intent();

        stringBuilder.append(String.format("%s.activities.%s", packageName, LooknFeelModel.TABLE.get(actionType)[1]));

        intent.setComponent(new ComponentName(packageName, stringBuilder.toString()));

        if (!TextUtils.isEmpty(ActivityUnits.title)) {
            intent.putExtra("title", ActivityUnits.title);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
            // For type 27, a bundle containing "clear_top_flag" sets FLAG_ACTIVITY_CLEAR_TOP so
            // that an existing instance of that screen in the task is reused with activities above
            // it cleared, and adds result_update.
            if (actionType == 27 && bundle.containsKey("clear_top_flag")) {
                intent.putExtra("result_update", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and closes
     * everything above it, without creating a second copy.
     */
    private static void returnHome(Context context, String title) {
        sendGoogleAnalytics(context, title);
        ((BaseActivity) context).startActivityForResult(new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    private static void showContentPageByActionType(final Context context, final int actionType, final String title) {
        // Runs the page query off the main thread and shows the first match on the main thread.
        // mTitle carries the analytics title from the second parameter into onPostExecute.
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            private String mTitle;

            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // The length check lets the task run with only the action type. instanceof
                    // already rejects null.
                    if (params.length >= 2 && params[1] != null && params[1] instanceof String) {
                        mTitle = (String) params[1];
                    }
                    return dbHelper.getContentPagesDAO().queryBuilder().where()
                            .eq("actionType", params[0])
                            .query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> contentPageModels) {
                // When several pages share the action type, only the first is opened. Analytics is
                // sent only when a page exists.
                if (contentPageModels.size() > 0) {
                    sendGoogleAnalytics(context, mTitle);
                    Intent intent = new Intent(context, ContentPageActivity.class);
                    intent.putExtra("id", contentPageModels.get(0).getId());
                    intent.putExtra("title", ActivityUnits.title);
                    ((BaseActivity) context).startActivityForResult(intent, 0);
                } else {
                    CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
                }
            }
        }.safeExecute(actionType, title);
    }

    /**
     * Analytics is sent even when the URL is empty. A "{0}" placeholder is replaced with the own
     * user id, so a URL ending in "u={0}" with id 42 becomes "u=42". When the id is -1, the
     * placeholder stays as written.
     */
    private static void goToWebSiteByUrl(Context context, SQLiteDataHelper dbHelper, String url, String title) {
        sendGoogleAnalytics(context, title);
        if (!TextUtils.isEmpty(url)) {
            int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
            if (userId != -1) {
                url = url.replace("{0}", String.valueOf(userId));
            }
            ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class)
                    .putExtra("url", url)
                    .putExtra("title", ActivityUnits.title), 0);
        } else {
            CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
        }
    }

    /**
     * The list screen receives the action type so it can choose its content, together with the
     * stored display title.
     */
    private static void goToContentListByActionType(Context context, int actionType, String title) {
        sendGoogleAnalytics(context, title);
        ((BaseActivity) context).startActivityForResult(new Intent(context, ContentListActivity.class)
                .putExtra("action_type", actionType)
                .putExtra("title", ActivityUnits.title), 0);
    }

    private static void showParticipantsLogInDialog(final Context context, final SQLiteDataHelper dbHelper,
                                                    final int actionType, final boolean error, String password,
                                                    final String title, final Bundle bundle) {
        // The dialog is skipped when the participants flag was persisted earlier or when no
        // password is configured.
        if (Settings.get().getBoolean("participantsLoggedIn") || TextUtils.isEmpty(password)) {
            startActivityByActionType(context, actionType, bundle, title);
        } else {
            // Only en, nl, fr and de have configured messages. Any other language gets an empty
            // message.
            String message = "";
            if (Global.currentLanguage.equals("en")) {
                message = ConfigUnits.getString(dbHelper, "loginMessageEN");
            } else if (Global.currentLanguage.equals("nl")) {
                message = ConfigUnits.getString(dbHelper, "loginMessageNL");
            } else if (Global.currentLanguage.equals("fr")) {
                message = ConfigUnits.getString(dbHelper, "loginMessageFR");
            } else if (Global.currentLanguage.equals("de")) {
                message = ConfigUnits.getString(dbHelper, "loginMessageDE");
            }
            final EditText input = new EditText(context);
            // On a retry, the wrong-password text for the current language is shown as the field's
            // error.
            if (error) {
                String errorMessage = "";
                if (Global.currentLanguage.equals("en")) {
                    errorMessage = ConfigUnits.getString(dbHelper, "loginErrorEN");
                } else if (Global.currentLanguage.equals("nl")) {
                    errorMessage = ConfigUnits.getString(dbHelper, "loginErrorNL");
                } else if (Global.currentLanguage.equals("fr")) {
                    errorMessage = ConfigUnits.getString(dbHelper, "loginErrorFR");
                } else if (Global.currentLanguage.equals("de")) {
                    errorMessage = ConfigUnits.getString(dbHelper, "loginErrorDE");
                }
                input.setError(errorMessage);
            }
            input.setInputType(129);
            // Copied into a final local so the click listener can compare against it.
            final String finalPassword = password;
            new AlertDialog.Builder(context)
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(message)
                    .setNegativeButton(R.string.login_dialog_cancel, null)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable value = input.getText();
                            // The comparison is exact and case-sensitive. A match persists the
                            // flag, so later gated opens skip the dialog.
                            if (value.toString().equals(finalPassword)) {
                                Settings.get().putBoolean("participantsLoggedIn", true);
                                startActivityByActionType(context, actionType, bundle, title);
                            } else {
                                // After a wrong entry the dialog reopens with error set. It needs
                                // a fresh helper because the helper from goToModule is released
                                // once the switch returns, long before this click happens.
                                SQLiteDataHelper retryHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                try {
                                    showParticipantsLogInDialog(context, retryHelper, actionType, true, finalPassword, title, bundle);
                                } finally {
                                    OpenHelperManager.releaseHelper();
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends a screen view only for a non-empty title. An Activity is replaced by its Application,
     * and a tracker exists only when that Application is a CoreApplication; otherwise nothing is
     * sent.
     */
    public static void sendGoogleAnalytics(Context context, String title) {
        if (!TextUtils.isEmpty(title)) {
            Tracker tracker = null;
            if (context instanceof Activity) {
                context = ((Activity) context).getApplication();
            }
            if (context instanceof CoreApplication) {
                tracker = ((CoreApplication) context).getTracker(CoreApplication.TrackerName.APP_TRACKER);
            }
            if (tracker != null) {
                tracker.setScreenName(title);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    public static void openFloorMapActivity(Context context, int locationId) {
        // Same as the bundle variant, with no extra extras.
        openFloorMapActivityWithBundle(context, locationId, null);
    }

    public static void openFloorMapActivityWithBundle(Context context, int locationId, Bundle bundle) {
        SQLiteDataHelper dbHelper = null;
        try {
            dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            // Opens only when the location's floor is localized for the current language.
            // Otherwise the call does nothing and shows no message.
            if (dbHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage)) {
                ArrayList<Integer> booths = new ArrayList<>();
                booths.add(locationId);
                // The booth list holds just this location, and CLEAR_TOP reuses an existing floor
                // map instance in the task. The bundle is merged afterwards, so it can replace
                // "booths".
                Intent intent = new Intent(context, FloorMapActivity.class)
                        .putExtra("booths", booths)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                ((BaseActivity) context).startActivityForResult(intent, 0);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public static void showContentPageById(final Context context, int id, String title) {
        // Opens with navigation allowed and no extra extras.
        showContentPageById(context, id, title, false, null);
    }

    public static void showContentPageById(final Context context, int id, final String title,
                                           final boolean prohibitNavigation, @Nullable final Bundle bundle) {
        // Looks the page up by id in the background; an empty result or a failed query shows
        // "nothing to show".
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    return dbHelper.getContentPagesDAO().queryBuilder().where()
                            .eq("_id", params[0])
                            .query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> contentPageModels) {
                if (contentPageModels.size() > 0) {
                    Intent intent = new Intent(context, ContentPageActivity.class);
                    // The bundle is added first, so the id and title set next replace any values
                    // in it under those keys.
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    intent.putExtra("id", contentPageModels.get(0).getId());
                    // An empty title falls back to the page's own stored title. This path sends no
                    // analytics and starts the page without waiting for a result.
                    intent.putExtra("title", TextUtils.isEmpty(title) ? contentPageModels.get(0).getTitle() : title);
                    if (prohibitNavigation) {
                        intent.putExtra("prohibit_navigation", true);
                    }
                    context.startActivity(intent);
                } else {
                    CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
                }
            }
        }.safeExecute(id);
    }

    /**
     * Uses the given title rather than the stored static one. The bundle is merged last, so it can
     * replace url or title.
     */
    public static void goToWebSiteFromContentList(Context context, String url, String title, @Nullable Bundle bundle) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", url).putExtra("title", title);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            ((BaseActivity) context).startActivityForResult(intent, 0);
        } else {
            CancelableSnackBar.show(null, context, R.string.nothing_to_show, -1).show();
        }
    }

    /**
     * Description and location are added only when non-empty. The dates travel as Serializable
     * extras along with the time zone string.
     */
    public static void createEventInGoogleCalendar(Context context, String title, String description, String location,
                                                   Date startDate, Date endDate, String timeZone) {
        Intent intent = new Intent(context, CreateEventInGoogleCalendarActivity.class);
        intent.putExtra("title", title);

        if (!TextUtils.isEmpty(description)) {
            intent.putExtra("description", description);
        }
        if (!TextUtils.isEmpty(location)) {
            intent.putExtra("location", location);
        }

        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);

        intent.putExtra("timeZone", timeZone);

        context.startActivity(intent);
    }

    public static void tryOpenMyContent(View view, int position) {
        // Both values come from view tags. String.valueOf turns a missing tag into the text
        // "null", so the later emptiness check only skips an empty tag string.
        String link = String.valueOf(view.getTag(R.id.link));
        String title = String.valueOf(view.getTag(R.id.title));
        // Any link containing ".pdf" anywhere goes to the PDF path with position offset by
        // 1000000; for example, position 3 becomes 1000003. Other non-empty links open in the web
        // view.
        if (link.contains(".pdf")) {
            ((BaseActivity) view.getContext()).tryToShowPdf(position + 1000000, title, link);
        } else if (!TextUtils.isEmpty(link)) {
            view.getContext().startActivity(new Intent(view.getContext(), WebViewActivity.class)
                    .putExtra("url", link)
                    .putExtra("title", title));
        }
    }
}
