/*
 * Base class for fragments hosted by a BaseActivity. onAttach caches the host, which hideKeyboard
 * and setTitle use, and subclasses may override the empty hooks and back handling. Database access
 * goes through a paired get and release of the shared OrmLite helper.
 */
package com.zalsano.vanoord.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

abstract public class BaseFragment extends Fragment {
    /**
     * Stays null until onAttach, so hideKeyboard and setTitle need an attached fragment.
     */
    protected BaseActivity activity;

    public void onVisible() {
    }

    public void onInvisible() {
    }

    public void refreshState() {
    }

    protected void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideSoftKeyboard(getActivity());
            }
        });
    }

    public boolean consumeBackEvent() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a BaseActivity.
        this.activity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public View getRootView() {
        return getView();
    }

    protected SQLiteDataHelper getHelperInternal() {
        // OpenHelperManager counts users, so each call needs a matching releaseHelperInternal.
        return OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }
}
