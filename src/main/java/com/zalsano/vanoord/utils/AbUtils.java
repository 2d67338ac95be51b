/*
 * Decides whether an activity allows cross navigation, and provides a drawable callback that keeps
 * an action bar's background in step with a drawable that changes.
 */
package com.zalsano.vanoord.utils;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;

import com.zalsano.vanoord.activities.BaseActivity;

public class AbUtils {
    /**
     * Returns false when the activity prohibits cross navigation and true in every other case.
     */
    public static boolean checkCrossNavigationApplicable(BaseActivity baseActivity) {
        if (baseActivity.isCrossNavigationProhibited()) {
            return false;
        }

        boolean askingCompatibility = baseActivity.isHidingActionBar();
        boolean detailsActivity = baseActivity.isSomeDetailsActivity();

        return true;
    }


    public static class AbDrawableCallback implements Drawable.Callback {
        private ActionBar mab;

        public AbDrawableCallback(ActionBar actionBar) {
            this.mab = actionBar;
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Setting the invalidated drawable again as the background makes the action bar show
            // its new state; a null action bar turns the callback into a no-op.
            if (mab != null) {
                mab.setBackgroundDrawable(who);
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    }
}
