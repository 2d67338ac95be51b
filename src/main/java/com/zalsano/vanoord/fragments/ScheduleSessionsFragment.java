/*
 * Builds an expandable list with one group per program day. The days come from the distinct start
 * days first, then any end days not already among them; when extra days turn up, all of them are
 * rebuilt into a sorted one-column cursor for the adapter. Only one group stays expanded at a
 * time, and tapping a child opens program details. The soft keyboard is hidden on both pause and
 * resume.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.adapters.ProgramSessionAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ScheduleSessionsFragment extends BaseFragment {

    private ExpandableListView mList;
	/**
	 * A value of -1 means no group has been expanded yet.
	 */
	private int mLastExpandedPosition = -1;

	private ExpandableListView.OnChildClickListener programListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView list, View view, int group, int position,
				long id) {
        	getActivity().startActivityForResult(new Intent(activity, ProgramDetailsActivity.class).putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.program_sessions_list, container, false);
		
		mList = (ExpandableListView) view.findViewById(R.id.program_sessions_list);
		mList.setEmptyView(view.findViewById(R.id.empty_view));
		mList.setGroupIndicator(null);
		mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
		        // For example, expanding group 2 and then group 5 collapses 2 and records 5;
		        // re-expanding the group already recorded skips the collapse.
		        if (mLastExpandedPosition != -1 && groupPosition != mLastExpandedPosition) {
		            mList.collapseGroup(mLastExpandedPosition);
		        }
		        mLastExpandedPosition = groupPosition;
			}
		});
		
		mList.setOnChildClickListener(programListener);
		
		// This cursor becomes the group cursor when no extra end days appear, so it is only read
		// here, never closed.
		Cursor startDateCursor = getCursor(true);
		ProgramSessionAdapter adapter = new ProgramSessionAdapter(getActivity());
		Cursor groupCursor;
		try 
		{
			List<Date> startDates = new ArrayList<Date>();
			
			// The TreeSet keeps the day strings distinct and in string order, which sets the group
			// order whenever the cursor is rebuilt.
			TreeSet<String> strDates = new TreeSet<String>();
			
			if(startDateCursor.moveToFirst()) {
				do {
					String date = startDateCursor.getString(0);
					startDates.add(DateUtils.parseSqlDate(date));
					strDates.add(date);
				} while (startDateCursor.moveToNext());
			}
			
			boolean addedMore = false;
			Cursor endDateCursor = getCursor(false);
			try {
				if(endDateCursor.moveToFirst()) {
					do {
						String endDateStr = endDateCursor.getString(0);
						Date endDate = DateUtils.parseSqlDate(endDateStr);
						// Date.equals compares exact instants, and both lists are parsed from the
						// same midnight-padded strings, so the same day matches.
						if(!startDates.contains(endDate)) {
							startDates.add(endDate);
							strDates.add(endDateStr);
							addedMore = true;
						}
					} while (endDateCursor.moveToNext());
				}
				
				// Days that only appear as end days: rebuild a sorted cursor of all days
				if(addedMore) {
					MatrixCursor temp = new MatrixCursor(new String[]{"row1"});
					ArrayList<String> cursorRows = new ArrayList<String>(strDates);
					
					for(int i = 0; i < cursorRows.size(); i++) {
						temp.addRow(new Object[]{cursorRows.get(i)});
					}
					// The MergeCursor wraps only the single in-memory cursor holding the combined,
					// sorted days.
					groupCursor = new MergeCursor(new Cursor[] { temp });
				} else {
					groupCursor = startDateCursor;
				}
			} finally {
				if(endDateCursor != null)
					endDateCursor.close();
			}
			
		}
		catch(Exception e) 
		{
			// Any failure while reading or merging falls back to the start days alone.
			e.printStackTrace();
			groupCursor = startDateCursor;
		}
		
		adapter.setGroupCursor(groupCursor);
		mList.setAdapter(adapter);
		return view;
	}

    @Override
    public void onPause() {
            super.onPause();
            hideKeyboard();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		ViewUtils.hideSoftKeyboard(activity);
	}
	
	private Cursor getCursor(boolean onlyFromDays) {
		SQLiteDataHelper helper = getHelperInternal();
		
		try {
            // Example projection: with onlyFromDays true it is "distinct substr(startTime, 1, 10)
            // || ' 00:00:00.000'", the first ten characters of each start time padded to midnight.
            // The seventh argument is true only for the end-day query.
            return helper.getPreparedQueries().programDays(Global.currentLanguage, 0, false, false, true, null, !onlyFromDays, 
            		
            		String.format("distinct substr(%s, 1, 10) || ' 00:00:00.000'", (onlyFromDays ? "startTime" : "endTime")));
		} finally {
            if (helper != null) {
            	releaseHelperInternal();
            }
        }
	}
}
