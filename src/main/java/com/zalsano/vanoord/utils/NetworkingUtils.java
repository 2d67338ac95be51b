/*
 * Helpers for the networking area that work on the shared local database through an ORM helper,
 * which each method borrows from OpenHelperManager and gives back in a finally block. The local
 * user row with id 0 holds the signed-in user, or a placeholder whose user id is -1 when nobody is
 * signed in; the timeline menu and the bucket-list delete use this to decide ownership and how to
 * match rows. Timeline and bucket-list actions first call a server task, and only after it reports
 * success do they change the local rows and notify the caller's interface. deleteCurrentUserData
 * clears settings, config values, rows and downloaded files that belong to the current user.
 */
package com.zalsano.vanoord.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.interfaces.TimeLineMenuInterface;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.MMOtherModel;
import com.zalsano.vanoord.models.mainmodels.MMUserMatchesModel;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.DeleteBucketListItemTask;
import com.zalsano.vanoord.tasks.DeleteTimeLineItemTask;
import com.zalsano.vanoord.tasks.GetTimeLineMessagesTask;
import com.zalsano.vanoord.tasks.SendTimeLineFlagTask;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class NetworkingUtils {

    /**
     * Keys passed to isUserFieldEditable, which looks for each one as a substring of the
     * "networkingEditableFields" config string.
     */
    public static final String KEY_USER_INSERTION_EDITABLE = "insertion";

    public static final String KEY_USER_FIRST_NAME_EDITABLE = "firstname";

    public static final String KEY_USER_LAST_NAME_EDITABLE = "lastname";

    public static final String KEY_USER_POSITION_EDITABLE = "position";

    public static final String KEY_USER_COMPANY_EDITABLE = "company";

    /**
     * Returns the numeric user id stored on local row 0, creating that row with user id "-1" when
     * it is missing, so callers can treat -1 as "no signed-in user". The caller owns the helper
     * and must keep it open during the call.
     */
    public static int ensureSelfUserExist(SQLiteDataHelper helper) {
        UserModel user = helper.getUsersDAO().queryForId(0);
        if (user == null) {
            user = new UserModel();
            user.setId(0);
            user.setUserID("-1");
            helper.getUsersDAO().createOrUpdate(user);
        }
        // Integer.valueOf throws NumberFormatException if the stored user id is not a plain
        // integer, so row 0 must always hold a numeric string.
        return Integer.valueOf(user.getUserID());
    }

    /**
     * Reports whether the networking-users query returns any row for this one id. The helper and
     * the cursor are both released in the finally block, so the result is read before the return
     * leaves the try.
     */
    public static boolean checkUserExist(Context context, int userId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor usersCursor = null;
        try {
            // The prepared query takes a set of ids, so the single id is wrapped in a one-element
            // set.
            Set<Integer> usersSet = new HashSet<Integer>();
            usersSet.add(userId);
            SQLiteDataHelper.PreparedQueries preparedQueries = helper.getPreparedQueries();
            usersCursor = preparedQueries.getNetworkingUsers(-1, false, true, usersSet, null,
                    null, null, null, null, null, true, false, false, BaseColumns._ID);
            // Any row count above zero means the user exists, and only the count is read.
            return usersCursor.getCount() != 0;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
            if (usersCursor != null && !usersCursor.isClosed()) {
                usersCursor.close();
            }
        }
    }

    /**
     * Signs out locally. Settings flags and tokens are reset first, then the self row and per-user
     * data are cleared table by table. Any exception is printed and stops every step after it, so
     * the settings reset is already saved even if later database work fails.
     */
    public static void deleteCurrentUserData(Context context, int userId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Settings settings = Settings.get();
            settings.putBoolean("externallyLoggedIn", false);
            settings.putBoolean("loggedInToApp", false);
            settings.putBoolean("favoritesSent", false);
            // Setting the private version back to "0" and clearing the timeline timestamp appear
            // intended to force a full fetch the next time these are loaded.
            settings.putString("mm_private_version", "0");
            settings.putString("time_line_messages_timestamp", null);
            // Every downloaded event also has its own timestamp key (base key + event code), so
            // each one is cleared. For example, an event with code "ABC" has the key
            // "time_line_messages_timestampABC".
            List<EventModel> eventsList = helper.getEventsDAO().queryBuilder()
                    .where().in("isDownload", true).query();
            for (int i = 0; i < eventsList.size(); i++) {
                settings.putString("time_line_messages_timestamp" + eventsList.get(i).getCode(),
                        null);
            }
            // With the token null, the next getUserToken call generates and stores a fresh UUID.
            settings.putString("user_token", null);
            settings.putBoolean("user_attach_in_beacon_device", true);
            // Removing row 0 means the next ensureSelfUserExist call recreates the -1 placeholder.
            helper.getUsersDAO().deleteById(0);

            // Only top-level favourites are reset (parent_msg_id -1). Each one is saved back
            // unfavourited instead of being deleted, so the message rows stay.
            RuntimeExceptionDao<MMmodel, Integer> messagesMBDao = helper.getMessageMbDAO();
            List<MMmodel> messagesMB = messagesMBDao.queryBuilder().
                    where().eq("favorite", true).and().
                    eq("parent_msg_id", -1).query();
            for (MMmodel messageMB : messagesMB) {
                messageMB.setFavorite(false);
                messagesMBDao.createOrUpdate(messageMB);
            }
            // Same reset as above for the second message table.
            RuntimeExceptionDao<MMOtherModel, Integer> messagesOtherDao = helper.getMessageOtherDAO();
            List<MMOtherModel> messagesOther = messagesOtherDao.queryBuilder().
                    where().eq("favorite", true).and().
                    eq("parent_msg_id", -1).query();
            for (MMOtherModel messageOther : messagesOther) {
                messageOther.setFavorite(false);
                messagesOtherDao.createOrUpdate(messageOther);
            }

            // These config values are reset through LocalConfigUnits, so the private-message
            // counters start from zero for the next user.
            LocalConfigUnits.saveToConfig(helper,
                    "connectUnreadPrivateMessages", "0");
            LocalConfigUnits.saveToConfig(helper,
                    "connectLastPrivateMessageId", "0");
            LocalConfigUnits.saveToConfig(helper,
                    "mbUserPassword", null);
            LocalConfigUnits.saveToConfig(helper,
                    "currentVersionNotificationsForUser", "0");
            helper.deleteNotificationsForUser();
            // Chat messages, invitations and meetings are wiped completely, while ratings and
            // matches are removed only where this_user equals the given id.
            helper.getMessageChatDAO().deleteBuilder().delete();

            DeleteBuilder<MMUserRatingsModel, String> ratingsBuilder =
                    helper.getMMUserRatingsDAO().deleteBuilder();
            ratingsBuilder.where().eq("this_user", userId);
            ratingsBuilder.delete();

            DeleteBuilder<MMUserMatchesModel, String> matchesBuilder =
                    helper.getMMUserMatchesDAO().deleteBuilder();
            matchesBuilder.where().eq("this_user", userId);
            matchesBuilder.delete();
            helper.getInvitationsDao().deleteBuilder().delete();
            helper.getMeetingsDao().deleteBuilder().delete();
            // Only programs created for meetings are deleted, and normal program rows are kept.
            DeleteBuilder<ProgramModel, Integer> builder = helper.getProgramsDAO().deleteBuilder();
            builder.where().eq("usedForMeetings", true);
            builder.delete();
            // Program favourites are cleared only when external favourites are enabled and an
            // external-login URL is configured. Otherwise they stay local across sign-out.
            if (ConfigUnits.getBoolean(helper, "externalFavoritesEnabled") &&
                    !TextUtils.isEmpty(ApiUrls.get(helper, ApiUrls.EXTERNAL_LOGIN))) {
                RuntimeExceptionDao<ProgramModel, Integer> daoProgram = helper.getProgramsDAO();
                List<ProgramModel> currentFavorites = daoProgram.queryBuilder().where().eq("favorite", true).query();
                for (ProgramModel model : currentFavorites) {
                    model.setFavorite(false);
                    daoProgram.createOrUpdate(model);
                }
            }

            // Personal content is unmarked rather than deleted, and its downloaded PDF is removed
            // if it is present.
            RuntimeExceptionDao<MyContent, Integer> daoContent = helper.getMyContentDAO();
            List<MyContent> currentMy = daoContent.queryBuilder().where().eq("isMy", true).query();
            for (MyContent content : currentMy) {
                content.setMy(false);
                // local PDF copies are stored under the content id shifted by a fixed offset
                if (FilesUtils.isPdfFileExists(context, content.getId() + 1000000)) {
                    FilesUtils.deletePdfFile(context, content.getId() + 1000000);
                }
                daoContent.createOrUpdate(content);
            }

            helper.releaseAllPolls();

            // Bucket-list rows are removed by numeric user id, so rows that were stored under a
            // user token are not matched here.
            DeleteBuilder<BucketModel, Integer> bucketBuilder = helper.getBucketsDAO().deleteBuilder();
            bucketBuilder.where().eq("user_id", userId);
            bucketBuilder.delete();

            // All timeline data is dropped, so it can be reloaded once the timeline timestamps
            // cleared above are empty.
            helper.getTimeLineMessagesDAO().deleteBuilder().delete();
            helper.getTimeLineMessageLocalizationDAO().deleteBuilder().delete();
            helper.getTimeLineMessageLikesDAO().deleteBuilder().delete();
            helper.getTimeLineMessageReactiesDAO().deleteBuilder().delete();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns true only when the config string is non-empty and contains the key as a substring.
     * For example, a config of "firstname,company" with the key "company" gives true, and an empty
     * or missing config gives false.
     */
    public static boolean isUserFieldEditable(Context context, String key) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            String config = ConfigUnits.getString(helper, "networkingEditableFields");
            if (!TextUtils.isEmpty(config) && config.contains(key)) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Opens the overflow menu for one timeline message (isMessage true) or reaction. The view's
     * tag must hold the item's Integer id. Flagging is offered only for items that are not yet
     * flagged and written by someone else. Edit and delete are offered only for the user's own
     * items.
     */
    public static void showTimeLineItemMenu(final Context context, View menuView,
                                            final boolean isMessage,
                                            final TimeLineMenuInterface menuInterface,
                                            final UpdateInterface userLoggedInListener,
                                            final int eventId) {
        // The unboxing cast throws if the tag is null or not an Integer.
        final int itemId = (int) menuView.getTag();
        final boolean flagOption;
        final int userId;
        boolean deleteOption = true;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        int selfUserId;
        try {
            // Compared with the author id below to decide ownership. While nobody is signed in
            // this is -1.
            selfUserId = ensureSelfUserExist(helper);
            if (isMessage) {
                TimeLineMessageModel message = helper.getTimeLineMessagesDAO().queryForId(itemId);
                // The flag option is derived from the stored flag. For example, an unflagged item
                // by user 5 viewed by user 7 shows option 1 and hides options 2 and 3.
                flagOption = !message.isFlagged();
                userId = message.getUserId();
            } else {
                TimeLineMessageReactionModel reaction = helper.getTimeLineMessageReactiesDAO().queryForId(itemId);
                flagOption = !reaction.isFlagged();
                userId = reaction.getUserId();
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // The database reads finish and the helper is released before the menu is built, so the
        // visibility rules use values captured at open time.
        PopupMenu menu = new PopupMenu(context, menuView);
        menu.getMenuInflater().inflate(R.menu.timeline_item_menu, menu.getMenu());
        menu.getMenu().findItem(R.id.action_menu_option_1).setVisible
                (flagOption && (selfUserId != userId));
        menu.getMenu().findItem(R.id.action_menu_option_2).setVisible
                (selfUserId == userId);
        // deleteOption is never changed from true here, so in practice delete shows exactly when
        // edit does.
        menu.getMenu().findItem(R.id.action_menu_option_3).setVisible
                ((selfUserId == userId) && deleteOption);

        // Every click returns true, so the menu consumes all item clicks, including ids that are
        // not handled.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_option_1:
                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            // Flagging needs an external login. If there is none, a login dialog
                            // is shown first, and the flag is sent only after login succeeds and
                            // the timeline has been refreshed.
                            boolean isExternallyLoggedIn = Settings.get().getBoolean("externallyLoggedIn");
                            if (!isExternallyLoggedIn) {
                                ExternalLoginDialogFragment externalLoginFragment =
                                        ExternalLoginDialogFragment.newInstance(true);
                                externalLoginFragment.setListener(new ExternalLoginDialogFragment.
                                        OnLoginListener() {
                                    @Override
                                    public void onSuccess(int userId) {
                                        // The logged-in flag is saved right away so that later
                                        // flag attempts skip the dialog.
                                        Settings.get().putBoolean("externallyLoggedIn", true);
                                        // The messages are re-fetched before flagging, so the
                                        // local row exists for flagTimeLineMessage to update. The
                                        // listener is told about the login as well.
                                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                                            @Override
                                            protected void onPostExecute(Boolean aBoolean) {
                                                super.onPostExecute(aBoolean);
                                                if (userLoggedInListener != null) {
                                                    userLoggedInListener.update();
                                                }
                                                flagTimeLineMessage(context, itemId,
                                                        isMessage, menuInterface);
                                            }
                                        }.execute();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                // The context must be a BaseActivity, otherwise this cast throws
                                // ClassCastException.
                                externalLoginFragment.show(((BaseActivity) context).
                                        getSupportFragmentManager(), "LOGIN_DIALOG");
                            } else {
                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                            }
                        } finally {
                            if (helper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        break;
                    case R.id.action_menu_option_2:
                        // Editing is handed to the caller through menuInterface, and only when a
                        // network is available. Otherwise a snackbar is shown.
                        if (Network.isNetworkAvailable(context)) {
                            if (menuInterface != null) {
                                menuInterface.edit(itemId);
                            }
                        } else {
                            CancelableSnackBar.show(null, context,
                                    R.string.network_unavailable, 0).show();
                        }
                        break;
                    case R.id.action_menu_option_3:
                        if (Network.isNetworkAvailable(context)) {
                            // The server delete runs first. The local row is removed by _id only
                            // when the task returns true, and then the caller is notified.
                            new DeleteTimeLineItemTask(context, itemId, userId, isMessage) {
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    // Unboxing aBoolean requires the task to deliver a non-null
                                    // result.
                                    if (aBoolean) {
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                        try {
                                            if (isMessage) {
                                                DeleteBuilder<TimeLineMessageModel, Integer> builder =
                                                        helper.getTimeLineMessagesDAO().deleteBuilder();
                                                builder.where().eq("_id", itemId);
                                                builder.delete();
                                            } else {
                                                DeleteBuilder<TimeLineMessageReactionModel, Integer> builder =
                                                        helper.getTimeLineMessageReactiesDAO().deleteBuilder();
                                                builder.where().eq("_id", itemId);
                                                builder.delete();
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (helper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                        if (menuInterface != null) {
                                            menuInterface.delete();
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.show(null, context,
                                    R.string.network_unavailable, 0).show();
                        }
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Sends a flag for the item. On success it marks the local message or reaction as flagged and
     * then calls menuInterface.flag(). Without a network it only shows a snackbar.
     */
    private static void flagTimeLineMessage(final Context context, final int itemId, final boolean isMessage, final TimeLineMenuInterface menuInterface) {
        if (Network.isNetworkAvailable(context)) {
            new SendTimeLineFlagTask(context, itemId, true, isMessage) {
                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (aBoolean) {
                        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            if (isMessage) {
                                // createOrUpdate writes the stored row back with the flag set, so
                                // the next menu for this item hides the flag option.
                                TimeLineMessageModel message = helper.getTimeLineMessagesDAO().queryForId(itemId);
                                message.setFlagged(true);
                                helper.getTimeLineMessagesDAO().createOrUpdate(message);
                            } else {
                                TimeLineMessageReactionModel reaction =
                                        helper.getTimeLineMessageReactiesDAO().queryForId(itemId);
                                reaction.setFlagged(true);
                                helper.getTimeLineMessageReactiesDAO().createOrUpdate(reaction);
                            }
                        } finally {
                            if (helper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        if (menuInterface != null) {
                            menuInterface.flag();
                        }
                    }
                }
            }.execute();
        } else {
            CancelableSnackBar.show(null, context,
                    R.string.network_unavailable, 0).show();
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside, then deletes
     * the goal on the server. The current user id is read once, before the dialog opens, and is
     * reused by the task and the local delete.
     */
    public static void deleteBucketListItem(final Context context, final int goalId,
                                            final UpdateInterface updateInterface) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        final int currentUserId;
        try {
            currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.event_remove_dialog_title)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DeleteBucketListItemTask(context, goalId, currentUserId) {
                                    @Override
                                    protected void onPostExecute(Boolean aBoolean) {
                                        super.onPostExecute(aBoolean);
                                        // The local row is removed only when the server reports
                                        // success and a non-null updateInterface is supplied. With
                                        // a null interface the server delete still runs, but the
                                        // local table is left unchanged.
                                        if (aBoolean && updateInterface != null) {
                                            SQLiteDataHelper helper = OpenHelperManager.getHelper(context,
                                                    SQLiteDataHelper.class);
                                            try {
                                                DeleteBuilder<BucketModel, Integer> builder =
                                                        helper.getBucketsDAO().deleteBuilder();
                                                // Signed-in users' rows are matched by user_id. With
                                                // the -1 placeholder, rows are matched by the device
                                                // token instead. Each in() gets a single value, so
                                                // it acts as an equality test.
                                                if (currentUserId != -1) {
                                                    builder.where().in("_id", goalId).
                                                            and().in("user_id", currentUserId);
                                                } else {
                                                    builder.where().in("_id", goalId).
                                                            and().in("userToken", getUserToken());
                                                }
                                                builder.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (helper != null) {
                                                    OpenHelperManager.releaseHelper();
                                                }
                                            }
                                            // The update callback runs after the local delete
                                            // attempt, even if that attempt threw and was only
                                            // logged.
                                            updateInterface.update();
                                        }
                                    }
                                }.execute();
                            }
                        })
                .show();
    }

    /**
     * Returns the persistent device token and creates a random UUID the first time, or after
     * deleteCurrentUserData has cleared it. The new token is saved, so later calls return the same
     * value.
     */
    public static String getUserToken() {
        String token = Settings.get().getString("user_token");
        if (TextUtils.isEmpty(token)) {
            token = UUID.randomUUID().toString();
            Settings.get().putString("user_token", token);
        }
        return token;
    }
}
