package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.UserGalleryPagerAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.UserContentModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The photos of an album of the user's gallery ("album_id") full screen and zoomable, one per
 * page, starting at "position".
 */
public class UserGalleryPagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        List<UserContentModel> images;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            images = helper.getUserContentDAO().queryForEq("albumId", getIntent().getIntExtra("album_id", -1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The pages recycle their bitmaps, so none may come from the memory cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new UserGalleryPagerAdapter(this, images, options, ImageLoader.getInstance()));
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public int getContentViewId() {
        return R.layout.user_gallery_pager;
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
