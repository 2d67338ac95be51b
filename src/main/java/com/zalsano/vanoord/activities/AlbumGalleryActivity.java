package com.zalsano.vanoord.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.GalleryPagerAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.widgets.GalleryListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one of the event's albums ("album_id"; the images are on the device) full screen
 * and zoomable, one per page, with a strip of their thumbnails (GalleryListView) that follows the
 * pages and turns them when a thumbnail is tapped.
 */
public class AlbumGalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        List<AlbumImageModel> images = new ArrayList<>();
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            images = helper.getAlbumImageDAO().queryBuilder().orderBy("sequence", true).where()
                    .eq("album", getIntent().getIntExtra("album_id", -1)).query();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // The pages recycle their bitmaps, so none may come from the memory cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .build();
        final ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new GalleryPagerAdapter(this, images, options, ImageLoader.getInstance()));

        final GalleryListView strip = (GalleryListView) findViewById(R.id.gallery_strip);
        ImageView[] thumbnails = new ImageView[images.size()];
        for (int i = 0; i < thumbnails.length; i++) {
            thumbnails[i] = new ImageView(this);
            thumbnails[i].setTag(i);
        }
        strip.setOnSelectionChangeListener(new GalleryListView.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int index, String fileOrFolder) {
                pager.setCurrentItem(index);
            }
        });
        strip.setData(images, thumbnails);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                strip.setSelection(position);
            }
        });
    }

    @Override
    public int getContentViewId() {
        return R.layout.album_gallery;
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
