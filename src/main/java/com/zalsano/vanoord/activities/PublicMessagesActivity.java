package com.zalsano.vanoord.activities;

import com.zalsano.vanoord.R;

/**
 * Public messages screen: only the layout and the base-screen hooks are set here.
 */
public class PublicMessagesActivity extends BaseActivity  {

    @Override
    public int getContentViewId() {
        // The same networking messages layout is reused for public messages.
        return R.layout.networking_messages;

    }


    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

}
