/*
 * Shows a two-level list. The group cursor holds categories, and the children cursor for each
 * group comes from the ChildrenCursorListener given to the constructor. Group headers read the
 * title by a column index found once and use a bar color read from the database once. Child rows
 * show item_title and item_logo, reusing the image tag check of the single-level facilities list.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class FacilitiesExpandableListAdapter extends CursorTreeAdapter {

	private LayoutInflater inflater;
	private ChildrenCursorListener listener;
	private final int categoryTitleIndex;
	private final int categoryLogoIndex;
	private final int categoryBarColor;
	private Mode mode;
	
	public enum Mode {
		FACILITIES, HORECAS
	}
	
	public void setMode(Mode facilities) {
		mode = facilities;
	}
	
	public FacilitiesExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener listener, Mode mode) {
		super(cursor, context, true);
		this.mode = mode;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		// Indexes come from the constructor's cursor and are reused for every group bind, so any
		// later group cursor must have the same column layout.
		categoryTitleIndex = cursor.getColumnIndex("localizedCategoryTitle");
		categoryLogoIndex = cursor.getColumnIndex("category_logo");
		// The helper is released in finally even if reading the bar color throws.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			categoryBarColor = LFUtils.getCategoryBarColor(helper);
		} finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// With no listener, null is returned; CursorTreeAdapter treats a null children cursor as a
		// group without children.
		if (listener != null) {
			return listener.getChildrenCursor(groupCursor);
		}
		return null;
	}

	public interface ChildrenCursorListener {
		Cursor getChildrenCursor(Cursor groupCursor);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		View view = inflater.inflate(R.layout.facilities_header, parent,
				false);
		ParentHolder holder = new ParentHolder();
		view.setTag(holder);
		holder.title = (TextView) view.findViewById(R.id.category_header);
		holder.img = (ImageView) view.findViewById(R.id.imageView);
		holder.categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
		// The category icon is hidden on every header, and bindGroupView never shows it again.
		holder.categoryIcon.setVisibility(View.GONE);
		view.setBackgroundColor(categoryBarColor);
		
		return view;
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		ParentHolder holder = (ParentHolder) view.getTag();
		
		String title = cursor.getString(categoryTitleIndex);
		holder.title.setText(title);
		// The indicator image is enabled only while its group is expanded, so its state follows
		// each expand and collapse.
		holder.img.setEnabled(isExpanded);
		
	}
	
	private class ParentHolder {
		TextView title;
		ImageView img;
		ImageView categoryIcon;
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		View view = inflater.inflate(R.layout.facilities_list_row, parent,
				false);
		ChildHolder holder = new ChildHolder();
		view.setTag(holder);
		holder.title = (TextView) view.findViewById(R.id.facility_title);
		holder.image = (ImageView) view.findViewById(R.id.facility_item_logo);
		return view;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		ChildHolder holder = (ChildHolder) view.getTag();

		// Child indexes are looked up on each bind because every group has its own children
		// cursor.
		int cTitleIndex = cursor.getColumnIndex("item_title");
		int cImageIndex = cursor.getColumnIndex("item_logo");

		holder.title.setText(cursor.getString(cTitleIndex));

		int img = cursor.getInt(cImageIndex);


		// Same image id check as the single-level list: only a changed id clears the bitmap and
		// starts a new load.
		if (holder.image.getTag() == null
				|| ((Integer) holder.image.getTag()).intValue() != img) {
			holder.image.setImageBitmap(null);
			AsyncImageLoader.displayImage(holder.image, img);
			holder.image.setTag(img);
		}
	}

	private class ChildHolder {
		public TextView title;
		ImageView image;
	}

}
