/*
 * Shows a list of user content images as ViewPager pages, each a zoomable PhotoView filled
 * asynchronously by the supplied ImageLoader with the given display options. instantiateItem
 * inflates a page, starts the image load with a spinner that is hidden on failure or completion,
 * adds the page to the container and returns it as the page key. destroyItem recycles the page's
 * bitmap and removes the page, and isViewFromObject matches pages by equality with that key.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.UserContentModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class UserGalleryPagerAdapter extends PagerAdapter
{
  private List<UserContentModel> images;
  private DisplayImageOptions options;
  private ImageLoader imageLoader;
  private LayoutInflater inflater;

  public UserGalleryPagerAdapter ( Context context, List<UserContentModel> images,
                                   DisplayImageOptions options, ImageLoader imageLoader )
  {
    this.images = images;
    this.options = options;
    this.imageLoader = imageLoader;
    inflater = LayoutInflater.from( context );
  }

  @Override
  public void destroyItem ( ViewGroup container, int position, Object object )
  {
    // The object is the inflated layout that instantiateItem returned as the page key.
    final View imageLayout = ( View ) object;
    final PhotoView imageView = ( PhotoView ) imageLayout.findViewById( R.id.gallery_item_image );

    // The cast assumes the PhotoView holds a BitmapDrawable or nothing; the null checks cover a
    // page whose image never loaded.
    BitmapDrawable drawable = ( BitmapDrawable ) imageView.getDrawable();
    if ( drawable != null && drawable.getBitmap() != null )
    {
      // Recycling frees the bitmap pixels right away instead of waiting for garbage collection of
      // the discarded page.
      drawable.getBitmap().recycle();
    }
    container.removeView( imageLayout );
  }

  @Override
  public int getCount ()
  {
    // The count reads the shared list each time, so the pager only sees changes to that list after
    // notifyDataSetChanged.
    return images.size();
  }

  @Override
  public boolean isViewFromObject ( View view, Object object )
  {
    return view.equals( object );
  }

  @Override
  public void restoreState ( Parcelable state, ClassLoader loader )
  {
  }

  @Override
  public Parcelable saveState ()
  {
    // No pager state is saved, and restoreState ignores what it receives, so pages rebuild from
    // the list after recreation.
    return null;
  }

  @Override
  public Object instantiateItem ( ViewGroup view, int position )
  {
    // attachToRoot is false because the page is added to the container explicitly below.
    View imageLayout = inflater.inflate( R.layout.gallery_pager_item, view, false );

    final PhotoView imageView = ( PhotoView ) imageLayout.findViewById( R.id.gallery_item_image );
    imageView.setZoomable( true );
    // The maximum zoom is three times the fitted size.
    imageView.setMaximumScale( 3.0f );
    final ProgressBar spinner = ( ProgressBar ) imageLayout.findViewById( R.id.progress_bar );

    // The spinner is final so the listener can toggle it, and it is hidden on both failure and
    // success.
    imageLoader.displayImage( images.get( position ).getUrl(), imageView, options, new SimpleImageLoadingListener()
    {
      @Override
      public void onLoadingStarted ( String imageUri, View view )
      {
        spinner.setVisibility( View.VISIBLE );
      }

      @Override
      public void onLoadingFailed ( String imageUri, View view, FailReason failReason )
      {
        spinner.setVisibility( View.GONE );
      }

      @Override
      public void onLoadingComplete ( String imageUri, View view, Bitmap loadedImage )
      {
        spinner.setVisibility( View.GONE );
      }
    } );

    // The page goes in at child index 0, and the returned layout is the key later handed to
    // isViewFromObject and destroyItem.
    view.addView( imageLayout, 0 );
    return imageLayout;
  }
}
