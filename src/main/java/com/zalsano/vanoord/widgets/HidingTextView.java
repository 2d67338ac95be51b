/*
 * A TextView whose enabled state also sets its visibility: disabling hides it with GONE, and
 * enabling shows it again.
 */
package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HidingTextView extends TextView {

    public HidingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HidingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HidingTextView(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Runs after super.setEnabled, so the enabled state is stored even when the view is gone.
        setVisibility(enabled ? VISIBLE : GONE);
    }
}
