/*
 * Shows a ContentListFragment for the list type in the ACTION_TYPE extra, placed into
 * top_content_container. The title comes from the intent, or from LFUtils.getTitle for the same
 * action type, and the helper is released before the fragment is built. Child results marked as
 * updated or removed make the hosted fragment reload.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ContentListFragment;
import com.zalsano.vanoord.utils.LFUtils;

public class ContentListActivity extends BaseActivity
{
    public static final String ACTION_TYPE = "action_type";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String mTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try
        {
            // Without an ACTION_TYPE extra, -1 is passed to both the title lookup and the
            // fragment.
            mTitle = TextUtils.isEmpty(mTitle) ? LFUtils.getTitle(getIntent().getIntExtra(ACTION_TYPE, -1), helper) : mTitle;
        }
        finally
        {
            if(helper != null) releaseHelperInternal();
        }
        setTitle(mTitle);

        ContentListFragment contentListFragment = new ContentListFragment().setData(getIntent().getIntExtra(ACTION_TYPE, -1), true);

        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, contentListFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(isResultUpdated(data) || isResultRemoved(data))
        {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();
        // The fragment is taken from the fragment manager by container id and is reloaded only
        // when it is a ContentListFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        if(fragment != null && fragment instanceof ContentListFragment)
        {
            ((ContentListFragment)fragment).update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
