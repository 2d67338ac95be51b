/*
 * Shows each facility row's item_title text and its item_logo image; it has no click handling and
 * keeps no state beyond the inflater.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.utils.AsyncImageLoader;

public class FacilitiesCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	public FacilitiesCursorAdapter(Context context, Cursor c) {
		super(context, c, true);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.facilities_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);
		holder.title = (TextView) view.findViewById(R.id.facility_title);
		holder.image = (ImageView) view.findViewById(R.id.facility_item_logo);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		int cTitleIndex = cursor.getColumnIndex("item_title");
		int cImageIndex = cursor.getColumnIndex("item_logo");
		
		holder.title.setText(cursor.getString(cTitleIndex));
		
		int img = cursor.getInt(cImageIndex);
		
		 // The tag holds the image id already shown. Example: tag 7 with img 7 skips the reload,
		 // while img 9 clears the bitmap, loads image 9 and sets the tag to 9.
		 if (holder.image.getTag() == null
				|| ((Integer) holder.image.getTag()).intValue() != img) {
			holder.image.setImageBitmap(null);
				AsyncImageLoader.displayImage(holder.image, img);
				holder.image.setTag(img);
		 }
		}
	
		private class ViewHolder {
			public TextView title;
			ImageView image;
		}
	}
