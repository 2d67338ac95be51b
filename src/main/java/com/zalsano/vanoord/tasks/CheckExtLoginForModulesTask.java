/*
 * Decides in the background whether the user may open the module of a given activity type, then
 * acts on that decision on the UI thread. doInBackground sorts the case into public, needs
 * external login, needs local login, already logged in, or error. onPostExecute either calls
 * onGoToModule or shows a login dialog, and that dialog's listener later calls the same abstract
 * callbacks. mActType, mTitle and currentUserId are set in doInBackground and read afterwards by
 * onPostExecute and the dialog listeners. The lifecycle hooks are final, so subclasses only supply
 * the four abstract callbacks.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.fragments.LocalLoginDialogFragment;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class CheckExtLoginForModulesTask extends AsyncTaskCompat<Integer, Void, GoToModuleCheckResult> {
    private int mActType;
    private String mTitle;
    private Context mContext;
    private int currentUserId;

    public CheckExtLoginForModulesTask(Context context) {
        mContext = context;
    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final GoToModuleCheckResult doInBackground(Integer... params) {
        // Callers must pass the activity type as the first execute argument. It is read before the
        // try, so a missing argument is not turned into ERROR.
        mActType = params[0];
        SQLiteDataHelper helper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            //Verwerk active module en bepaal eventueel loginMethode
            mTitle = LFUtils.getTitle(mActType, helper);

            //get self user
            try {
                // Only a NumberFormatException here maps to user id -1. Any other exception
                // reaches the outer catch and yields ERROR.
                currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
            }
            catch (NumberFormatException e) {
                currentUserId = -1;
            }

            // A public module, or activity type 1 or 66, returns PUBLIC before any login
            // configuration is consulted.
            if (LFUtils.isModulePublic(mActType, helper) || mActType == 1 || mActType == 66) {
                return GoToModuleCheckResult.PUBLIC;
            }
            else {
                // A configured external login URL takes priority over the local app password. When
                // both exist, only the external login flag is checked.
                String meetAndMatchUrl = ApiUrls.get(helper, ApiUrls.EXTERNAL_LOGIN);
                if (!TextUtils.isEmpty(meetAndMatchUrl)) {
                    if (!Settings.get().getBoolean("externallyLoggedIn")) {
                        return GoToModuleCheckResult.NEED_EXTERNAL_LOGIN;
                    }
                    else {
                        return GoToModuleCheckResult.LOGGED_IN;
                    }
                }
                else {
                    // The local password applies only when one is configured. With no password, a
                    // non-public module is treated as LOGGED_IN.
                    if (!TextUtils.isEmpty(ConfigUnits.getString(helper, "appPassword"))) {
                        if (!Settings.get().getBoolean("loggedIn")) {
                            return GoToModuleCheckResult.NEED_LOCAL_LOGIN;
                        }
                        else {
                            return GoToModuleCheckResult.LOGGED_IN;
                        }
                    }
                    else {
                        return GoToModuleCheckResult.LOGGED_IN;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including the title or URL lookups, ends as ERROR, which onPostExecute
            // reports through onCheckError.
            return GoToModuleCheckResult.ERROR;
        }
        finally {
            // Pairs with getHelper above and runs on every return path, including the early PUBLIC
            // return.
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected final void onPostExecute(GoToModuleCheckResult result) {
        switch (result) {
            // PUBLIC and LOGGED_IN both open the module with the user id resolved in the
            // background, which may be -1.
            case LOGGED_IN:
            case PUBLIC:
                onGoToModule(currentUserId, mActType, mTitle);
                break;
            case NEED_LOCAL_LOGIN:
                // The first local dialog is not marked as a retry. Failed attempts reopen it with
                // true.
                showLocalLoginDialog(false);
                break;
            case NEED_EXTERNAL_LOGIN:
                showExternalLoginDialog();
                break;
            case ERROR:
                onCheckError();
            default:
                break;
        }
    }

    @Override
    protected final void onProgressUpdate(Void... values) {

    }

    /**
     * Both cancel variants report to the same subclass callback.
     */
    @Override
    protected final void onCancelled(GoToModuleCheckResult result) {
        onUserCancelLogin();
    }

    @Override
    protected final void onCancelled() {
        onUserCancelLogin();
    }

    private void showExternalLoginDialog() {
        // On success the external login flag is persisted, so later checks go straight to
        // LOGGED_IN. The module then opens with the user id returned by the dialog rather than
        // currentUserId.
        ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance(false);
        fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess(int userId) {
                Settings.get().putBoolean("externallyLoggedIn", true);
                onGoToModule(userId, mActType, mTitle);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        // The context must be a BaseActivity or this cast throws. Both dialogs use the same
        // fragment tag.
        fragment.show(((BaseActivity)mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
        onLoginDialogShown();
    }

    private void showLocalLoginDialog(boolean isRetry) {
        // On success the local login flag is persisted and the module opens with user id -1. On
        // failure a fresh dialog is shown with isRetry true, repeating until the user succeeds or
        // cancels.
        LocalLoginDialogFragment fragment = LocalLoginDialogFragment.newInstance(isRetry);
        fragment.setListener(new LocalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess() {
                Settings.get().putBoolean("loggedIn", true);
                onGoToModule(-1, mActType, mTitle);
            }

            @Override
            public void onFailure() {
                showLocalLoginDialog(true);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        fragment.show(((BaseActivity)mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
        onLoginDialogShown();
    }

    protected abstract void onUserCancelLogin();

    protected abstract void onLoginDialogShown();

    /**
     * userId is currentUserId for public or logged-in results, the id from the external dialog, or
     * -1 after a local login.
     */
    protected abstract void onGoToModule(int userId, int activityType, String actTitle);

    protected abstract void onCheckError();

}
