/*
 * Pages through an album's images in a ViewPager, one zoomable PhotoView per page, loaded from
 * local image files by Universal Image Loader. instantiateItem inflates and fills a page and
 * returns the page view itself as the page key, which is why isViewFromObject compares the two
 * directly. destroyItem frees the page's bitmap before removing it. No pager state is saved or
 * restored.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class GalleryPagerAdapter extends PagerAdapter {

    private List<AlbumImageModel> images;

    private LayoutInflater inflater;

    private DisplayImageOptions options;

    private ImageLoader imageLoader;

    public GalleryPagerAdapter(Context context,
                               List<AlbumImageModel> images, DisplayImageOptions options,
                               ImageLoader imageLoader) {
        this.images = images;
        this.options = options;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        PhotoView photoView = (PhotoView) view.findViewById(R.id.gallery_item_image);
        BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
        if(drawable!=null&&drawable.getBitmap()!=null)
        drawable.getBitmap().recycle();
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.gallery_pager_item, container, false);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.gallery_item_image);
        photoView.setZoomable(true);
        photoView.setMaximumScale(3.f);
        String uri = "file://"+ ImageUtils.getImageFile(images.get(position).getImage().getId()).getAbsolutePath();
        imageLoader.displayImage(uri, photoView, options);
        // The view is added at index 0 and returned as the key, so isViewFromObject can match it
        // by equality.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
