/*
 * Shows filter titles as checkbox rows backed by a list of UsersFilterModel. getView binds each
 * row's check state and title and stores the title on the row under R.id.id, and a wrapper under
 * R.id.view caches the row's child views. clickOnItem reads that title back from a clicked row,
 * finds the first model whose title matches case-insensitively, flips its checked flag, syncs the
 * row's checkbox and reports the new state to the listener, if one is set.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.UsersFilterModel;

import java.util.ArrayList;
import java.util.List;

public class UsersFilterAdapter extends ArrayAdapter<UsersFilterModel>
{
  private LayoutInflater inflater = null;
  private Listener listener;
  private MessageBoardTagsWrapper wrapper = null;
  private ArrayList<Integer> savedTags = new ArrayList<>();
  private final List<UsersFilterModel> list;

  public UsersFilterAdapter ( Context context, List<UsersFilterModel> list )
  {
    super( context, R.layout.users_filter_row, list );
    inflater = LayoutInflater.from( context );
    this.list = list;
  }

  @Override
  public View getView ( int position, View row, ViewGroup parent )
  {
    if ( row == null )
    {
      row = inflater.inflate( R.layout.users_filter_row, parent, false );
      wrapper = new MessageBoardTagsWrapper( row );
      row.setTag( wrapper );
    }
    else
    {
      // A recycled row takes its wrapper from the keyed tag that every bind sets below.
      wrapper = ( MessageBoardTagsWrapper ) row.getTag( R.id.view );
    }

    UsersFilterModel model = list.get( position );
    wrapper.getCheckbox().setChecked( model.isChecked() );
    wrapper.getTags().setText( model.getTitle() );
    // This title tag is the only link that clickOnItem uses to find the row's model.
    row.setTag( R.id.id, model.getTitle() );
    row.setTag( R.id.view, wrapper );
    return row;
  }

  /**
   * Looks up each child view once, on first access, then reuses it for later binds of the same
   * row.
   */
  class MessageBoardTagsWrapper
  {
    private View base;
    private TextView tag;
    private CheckBox checker;

    public MessageBoardTagsWrapper ( View base )
    {
      this.base = base;
    }

    public TextView getTags ()
    {
      if ( tag == null )
      {
        tag = ( TextView ) base.findViewById( R.id.textViewTags );
      }
      return tag;
    }

    public CheckBox getCheckbox ()
    {
      if ( checker == null )
      {
        checker = ( CheckBox ) base.findViewById( R.id.checkBoxTags );
      }
      return checker;
    }
  }

  public void clickOnItem ( View v )
  {
    UsersFilterModel selected = null;
    // A row with no title tag yields the string "null", which matches only a model titled that
    // way.
    String str = String.valueOf( v.getTag( R.id.id ) );
    for ( UsersFilterModel filter : list )
    {
      // The first case-insensitive title match wins, so titles differing only in case all resolve
      // to the earliest model.
      if ( filter.getTitle().equalsIgnoreCase( str ) )
      {
        selected = filter;
        break;
      }
    }
    if ( selected != null )
    {
      boolean currentCheck = selected.isChecked();
      selected.setChecked( !currentCheck );
      // v must be the row view itself, since the checkbox is searched for inside it.
      CheckBox checkBox = ( CheckBox ) v.findViewById( R.id.checkBoxTags );
      checkBox.setChecked( selected.isChecked() );
      if ( listener != null )
      {
        // The listener gets the raw tag string, not the model's own title.
        listener.onChecked( selected.isChecked(), str );
      }
    }
  }

  public void setListener ( Listener l )
  {
    this.listener = l;
  }

  public interface Listener
  {
    public void onChecked ( boolean isChecked, String str );
  }
}
