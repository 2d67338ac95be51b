/*
 * Binds a grid of image thumbnails with a multi-select mode whose selected positions live in
 * selectedItems. Callers report a toggle through updateSelectedItems, which also records the
 * toggled position in animatePosition, then refresh the list so getView can redraw. getView shows
 * the selection markers, insets selected images with padding and plays a scale animation only on
 * the toggled position. The last position never becomes selected and shows no markers, and an item
 * with an empty URL shows the add view instead of a thumbnail. A thumbnail load is skipped when a
 * recycled view's tag already holds the same URL.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.UserContentModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class UserGalleryPreviewAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private Context context;
  
  private List<UserContentModel> images;
  private ImageLoader imageLoader;
  private DisplayImageOptions options;
  private List<Integer> selectedItems;

  private FrameLayout.LayoutParams params;
  private Animation scaleIn;
  private Animation scaleOut;

  private int padding;
  private int actionBarColor;
  /**
   * -1 means no toggled position is waiting to animate.
   */
  private int animatePosition = -1;
  
  public UserGalleryPreviewAdapter ( Context context, List<UserContentModel> images,
                                     DisplayImageOptions options, ImageLoader imageLoader,
                                     int itemWidth, int actionBarColor )
  {
    this.inflater = LayoutInflater.from( context );
    this.options = options;
    this.images = images;
    this.imageLoader = imageLoader;
    this.context = context;
    this.actionBarColor = actionBarColor;

    selectedItems = new ArrayList<>();
    // The thumbnail height is two thirds of the width: itemWidth 300 gives 300 / 1.5 = 200.
    params = new FrameLayout.LayoutParams( itemWidth, ( int ) ( itemWidth / 1.5 ) );
    scaleIn = AnimationUtils.loadAnimation( context, R.anim.scale_in );
    scaleOut = AnimationUtils.loadAnimation( context, R.anim.scale_out );
    // The selection inset is 7% of the width: itemWidth 300 gives (int) 21.0 = 21 pixels on each
    // side.
    padding = ( int ) ( itemWidth * 0.07 );
  }

  public void setImages ( List<UserContentModel> images )
  {
    this.images = images;
    notifyDataSetChanged();
  }
  
  @Override
  public View getView ( final int pos, View itemView, ViewGroup parent )
  {
    if ( itemView == null )
    {
      itemView = inflater.inflate( R.layout.gallery_preview_item, parent, false );
    }
    // contains autoboxes pos to an Integer and compares by equals, so it matches stored positions
    // by value.
    boolean selected = selectedItems.contains( pos );
    // selection markers are hidden on the last item and while nothing is selected
    boolean visible = !( pos == images.size() - 1 || selectedItems.isEmpty() );
    final ProgressBar progressBar = ( ProgressBar ) itemView.findViewById( R.id.progress_bar );
    final View addView = itemView.findViewById( R.id.add );
    final ImageView imageView = ( ImageView ) itemView.findViewById( R.id.image );
    ImageView ivSelected = ( ImageView ) itemView.findViewById( R.id.selected );
    ImageView ivUnselected = ( ImageView ) itemView.findViewById( R.id.unselected );
    View parentSelected = ( View ) ivSelected.getParent();
    // The selected marker hides through its parent view, while the unselected marker hides itself.
    parentSelected.setVisibility( visible && selected ? View.VISIBLE : View.GONE );
    ivUnselected.setVisibility( visible && !selected ? View.VISIBLE : View.GONE );

    // The marker backgrounds are tinted on every bind, so recycled rows still take the current
    // action bar colour.
    DrawableCompat.setTint( ivSelected.getBackground(), actionBarColor );
    DrawableCompat.setTint( ivUnselected.getBackground(), actionBarColor );
    
    imageView.setLayoutParams( params );
    addView.setLayoutParams( params );

    // Only the toggled position animates, and only while at least one item is selected; selecting
    // scales the image out, while deselecting scales it in and drops the inset.
    if ( pos == animatePosition && !selectedItems.isEmpty() )
    {
      if ( selected )
      {
        imageView.startAnimation( scaleOut );
      }
      else
      {
        imageView.startAnimation( scaleIn );
        imageView.setPadding( 0, 0, 0, 0 );
      }
    }
    else
    {
      // Rows that are not the toggled one clear any animation left on a recycled view and get the
      // full inset only when selected.
      imageView.clearAnimation();
      imageView.setPadding( selected ? padding : 0, selected ? padding : 0,
          selected ? padding : 0, selected ? padding : 0 );
    }

    String url = images.get( pos ).getUrl();

    if ( TextUtils.isEmpty( url ) )
    {
      addView.setVisibility( View.VISIBLE );
    }
    else
    {
      addView.setVisibility( View.GONE );
      // The tag is set before the load starts, so a recycled view showing this URL is not loaded
      // again.
      if ( imageView.getTag() == null || !String.valueOf( imageView.getTag() ).equals( url ) )
      {
        imageView.setTag( url );
        imageLoader.displayImage( url, imageView, options, new SimpleImageLoadingListener()
        {
          @Override
          public void onLoadingStarted ( String s, View view )
          {
            progressBar.setVisibility( View.VISIBLE );
          }

          @Override
          public void onLoadingFailed ( String s, View view, FailReason failReason )
          {
            progressBar.setVisibility( View.GONE );
            // On a failed load the add view is shown in place of the missing thumbnail.
            addView.setVisibility( View.VISIBLE );
          }

          @Override
          public void onLoadingComplete ( String s, View view, Bitmap bitmap )
          {
            progressBar.setVisibility( View.GONE );
          }
        } );
      }
    }
    
    return itemView;
  }

  @Override
  public int getCount ()
  {
    // A null list counts as empty, although getView and getItem still index the list directly.
    return images == null ? 0 : images.size();
  }

  @Override
  public Object getItem ( int pos )
  {
    return images.get( pos );
  }

  @Override
  public long getItemId ( int pos )
  {
    return pos;
  }

  public void updateSelectedItems ( int pos, boolean isSelected )
  {
    // Toggling the last position clears animatePosition and leaves the selection unchanged.
    if ( pos == images.size() - 1 )
    {
      animatePosition = -1;
    }
    else
    {
      animatePosition = pos;
      if ( !isSelected )
      {
        // get(i) unboxes to int for the == test, and remove(i) takes an int, so it removes by
        // index; only the first matching entry is removed.
        for ( int i = 0; i < selectedItems.size(); i++ )
        {
          if ( selectedItems.get( i ) == pos )
          {
            selectedItems.remove( i );
            return;
          }
        }
      }
      else
      {
        // Appends pos; no check is made for an entry already in the list.
        selectedItems.add( pos );
      }
    }
  }

  public void clearSelectedItems ()
  {
    // A new list replaces the old one, so a list fetched earlier through getSelectedItems keeps
    // its old contents; no refresh is triggered here.
    selectedItems = new ArrayList<>();
  }

  public List<Integer> getSelectedItems ()
  {
    // Returns the live list, so changes made by the caller alter the adapter's selection.
    return selectedItems;
  }

}
