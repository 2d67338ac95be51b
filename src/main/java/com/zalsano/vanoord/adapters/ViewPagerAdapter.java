/*
 * Base PagerAdapter that caches one page view per position in vPages, paired by index with an
 * itemsData array. Subclasses build a page in getItem, fill it in setDataToItem and get callbacks
 * after it is attached or detached. instantiateItem builds a view only once per position but
 * rebinds data on every call. setData resizes the cache while keeping existing views, and
 * getItemPosition always returns POSITION_NONE, so after notifyDataSetChanged the pager
 * instantiates its pages again and they are rebound to the new data.
 */
package com.zalsano.vanoord.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter
{
  private static final String TAG = "ViewPagerAdapter";
  private int nPages;
  private View[] vPages;
  private Object[] itemsData; // order should be same as vPages
  private ViewGroup mContainer;

  public ViewPagerAdapter ( int n, Object... itemsData )
  {
    // The page count comes from n, not from itemsData, which may be shorter or longer.
    vPages = new View[n];
    nPages = n;
    this.itemsData = itemsData;
  }

  public void setData ( int n, Object... itemsData )
  {
    Log.d( TAG, "setData(): n = " + n );
    nPages = n;
    this.itemsData = itemsData;
    // Views that still fit are kept: shrinking from 5 to 3 keeps views 0 to 2, and growing from 5
    // to 7 keeps views 0 to 4 with 5 and 6 null.
    View[] temp = new View[n];
    for ( int i = 0; i < n; i++ )
    {
      if ( i < vPages.length )
      {
        temp[i] = vPages[i];
      }
    }
    vPages = temp;
    notifyDataSetChanged();
  }

  protected Object getPageData ( int position )
  {
    Log.d( TAG, "getPageData(): position = " + position );
    try
    {
      // Any failure, such as an index past itemsData or a null array, returns null, so pages
      // without data get null.
      return itemsData[position];
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  protected ViewGroup getContainer ()
  {
    return mContainer;
  }

  @Override
  public int getCount ()
  {
    return nPages;
  }

  @Override
  public boolean isViewFromObject ( View page, Object obj )
  {
    return ( ( View ) obj ) == page;
  }

  @Override
  public final Object instantiateItem ( ViewGroup container, int position )
  {
    // The last container seen is kept for getContainer, which is null until the first page is
    // instantiated or destroyed.
    this.mContainer = container;
    // position must be below vPages.length, which setData keeps equal to the page count.
    if ( vPages[position] == null )
    {
      vPages[position] = getItem( position );
      setDataToItem( vPages[position], position );
      Log.i( TAG, "instantiateItem(): pos = " + position + ",  New View" );
    }
    else
    {
      setDataToItem( vPages[position], position );
      Log.i( TAG, "instantiateItem(): pos = " + position + ",  Has View" );
    }

    // always append the page after the existing children
    int availableChild = container.getChildCount();
    container.addView( vPages[position], availableChild );
    // The attach callback runs after the view is in the container.
    pageViewAttached( vPages[position] );

    return vPages[position];
  }

  @Override
  public final void destroyItem ( ViewGroup container, int position, Object obj )
  {
    this.mContainer = container;
    Log.e( TAG, "destroyItem(): pos = " + position );
    View page = ( View ) obj;
    // The removed view stays in vPages, so the next instantiateItem for that position reuses it.
    container.removeView( page );
    pageViewDetached( page );
  }

  @Override
  public int getItemPosition ( Object obj )
  {
    int pos = -1;
    for ( View view : vPages )
    {
      pos += 1;
      if ( view == obj )
      {
        break;
      }
    }
    Log.d( TAG, "getItemPosition(): pos = " + pos );
    // forces all pages to be rebuilt on data change
    return PagerAdapter.POSITION_NONE;
  }

  @Override
  public void restoreState ( Parcelable state, ClassLoader loader )
  {
  }

  @Override
  public Parcelable saveState ()
  {
    return null;
  }

  public long getItemId ( int position )
  {
    return position;
  }

  /**
   * Method Getting single item of the Page
   */
  protected abstract View getItem ( int pos );

  protected abstract void pageViewAttached ( View page );

  protected abstract void pageViewDetached ( View page );

  protected abstract void setDataToItem ( View v, int id );
}
