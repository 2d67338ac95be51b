/*
 * Wraps a Snackbar whose text is recoloured white, and remembers the most recently shown wrapper
 * in a static weak reference so that showing a new one can dismiss the previous one. The static
 * show methods only build the wrapper; the bar appears when an instance show method is called.
 * When no view can be found, the wrapper holds no Snackbar and its instance methods do nothing.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;

import java.lang.ref.WeakReference;

public class CancelableSnackBar {

    @Nullable
    private static volatile WeakReference<CancelableSnackBar> weakCancelableToast;
    private Snackbar internalSnackBar;

    @Nullable
    private static CancelableSnackBar getGlobalCancelableToast() {
        if (weakCancelableToast == null) {
            return null;
        } else {
            return weakCancelableToast.get();
        }
    }

    private static void setGlobalCancelableToast(@Nullable CancelableSnackBar cancelableToast) {
        weakCancelableToast = new WeakReference<CancelableSnackBar>(cancelableToast);
    }

    private CancelableSnackBar(Snackbar internalSnackBar) {
        if (internalSnackBar != null) {
            this.internalSnackBar = internalSnackBar;
        }
    }

    @SuppressLint("ShowToast")
    public static CancelableSnackBar show(View view, Context context, CharSequence message, int duration) {
        Snackbar internalSnackBar = create(view, context, message, duration);
        return new CancelableSnackBar(internalSnackBar);
    }

    @SuppressLint("ShowToast")
    public static CancelableSnackBar show(View view, Context context, int resId, int duration) throws Resources.NotFoundException {
        Snackbar internalSnackBar = create(view, context, context.getString(resId), duration);
        return new CancelableSnackBar(internalSnackBar);
    }

    private static Snackbar create(View view, Context context, CharSequence message, int duration){
        Snackbar internalSnackBar = null;

        // With no view given, a BaseActivity context falls back to the activity's content root.
        // Any other context leaves the result null.
        if (view == null && context instanceof BaseActivity) {
            view = ((BaseActivity) context).findViewById(android.R.id.content);
        }

        if (view != null) {
            internalSnackBar = Snackbar.make(view, message, duration);
            TextView tv = (TextView) internalSnackBar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(context.getResources().getColor(R.color.white));
        }

        return internalSnackBar;
    }

    public void cancel() {
        if (internalSnackBar != null) {
            internalSnackBar.dismiss();
        }
    }

    public void show() {
        show(true);
    }

    /**
     * The wrapper is registered even when cancelPrevious is false, so the next default show
     * dismisses it. Showing the same wrapper again dismisses it before showing it anew.
     */
    public void show(boolean cancelPrevious) {
        if (internalSnackBar != null) {
            if (cancelPrevious) {
                CancelableSnackBar lastCancelableToast = getGlobalCancelableToast();
                if (lastCancelableToast != null) {
                    lastCancelableToast.cancel();
                }
            }
            setGlobalCancelableToast(this);
            internalSnackBar.show();
        }
    }
}
