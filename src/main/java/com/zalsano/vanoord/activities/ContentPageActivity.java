/*
 * Shows one content page, chosen by the "id" extra, in a ContentPageFragment. The INFO_PAGES
 * extra, stored under the key "prohibit_navigation", hides the action bar, is passed into the
 * fragment and decides whether cross navigation is prohibited. Back presses go to the fragment
 * while it reports getTubeFullScreen. After an update or removal result, a background query checks
 * that the page still exists locally. A missing page finishes the screen with a removed result;
 * otherwise the fragment refreshes.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ContentPageFragment;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ContentPageActivity extends BaseActivity
{
    public static final String TITLE = "title";
    public static final String INFO_PAGES = "prohibit_navigation";
    private ContentPageFragment fragment;
    private int id;
    private boolean infoPage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String mTitle = getIntent().getExtras().getString(TITLE);
        id = getIntent().getIntExtra("id", -1);
        infoPage = getIntent().getBooleanExtra(INFO_PAGES, false);
        setTitle(mTitle);

        fragment = new ContentPageFragment().setData(id, mTitle, true, !infoPage, infoPage);

        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();

        if(infoPage)
        {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.hide();
            }
        }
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
    public int getContentViewId()
    {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation()
    {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited()
    {
        // Falls back to the base class answer when the extra is absent, so only an explicit extra
        // overrides it.
        return getIntent().getBooleanExtra(INFO_PAGES, super.isCrossNavigationProhibited());
    }

    @Override
    public void onBackPressed()
    {
        if(fragment != null)
        {
            // While the fragment reports full screen, back goes to the fragment instead of closing
            // the activity.
            if (fragment.getTubeFullScreen())
            {
                fragment.onBackPressed();
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        super.onBackPressed();
    }

    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // onPostExecute acts only when diffUpdateRun is set, and this task sets it here in
                // the background step.
                diffUpdateRun = true;
                // Obtains its own helper through OpenHelperManager inside the background work and
                // releases it in the finally block.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(ContentPageActivity.this, SQLiteDataHelper.class);
                try
                {
                    List<ContentPageModel> list = helper.getContentPagesDAO().queryForEq("_id", id);
                    // The page exists when the query on "_id" returns at least one row; a null or
                    // empty list gives false.
                    return !(list == null || list.size() == 0);
                }
                finally
                {
                    if(helper != null) OpenHelperManager.releaseHelper();
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                if(diffUpdateRun)
                {
                    // A missing page marks the result as removed and finishes; an existing one
                    // refreshes the fragment in place.
                    if(!aBoolean)
                    {
                        setResultRemoved();
                        finish();
                    }
                    else
                    {
                        updateContentPageFragment();
                    }
                }
            }
        }.execute();
    }

    private void updateContentPageFragment()
    {
        if(fragment != null)
        {
            fragment.update();
        }
    }
}
