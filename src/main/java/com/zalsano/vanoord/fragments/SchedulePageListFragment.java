/*
 * Shows one day's programs in a list. newInstance packs the event, day, mode and tag filter into
 * the fragment's argument bundle, and getCursor turns those arguments into a prepared-query cursor
 * once the activity exists, which the list adapter then draws from. Tapping a row opens program
 * details for a result, and update re-runs the same query and swaps in the new cursor.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.adapters.ScheduleCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;

import java.util.Date;
import java.util.HashSet;

public class SchedulePageListFragment extends BaseFragment {

	/**
	 * Projection passed to programsForDay on every query this fragment runs, both the first load
	 * and each update.
	 */
	private final String[] COLUMNS = new String[] { "S._id", "localizedProgramsTitle",
		"startTime","endTime", "favorite", "S.image", "general", "usedForMeetings", "meeting_state"};
	
    private ListView listView;
    private ScheduleCursorAdapter mScheduleAdapter;
   
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The clicked row id is narrowed to int for the details screen; because the host
        	// activity starts it, request code 10001 comes back to the activity's result handling,
        	// not this fragment's.
        	getActivity().startActivityForResult(new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };

	/**
	 * Everything goes into the argument bundle so getCursor can rebuild the query later;
	 * program_tags is only read back when mode is 1009.
	 */
	public static SchedulePageListFragment newInstance(int eventId, boolean isInEvent, Date date, int mode, HashSet<Integer> program_tags) {
		final SchedulePageListFragment f = new SchedulePageListFragment();
		Bundle args = new Bundle();
		args.putSerializable("currentDate", date);
		args.putInt("mode", mode);
		args.putInt("eventId", eventId);
		args.putBoolean("isInEvent", isInEvent);
		args.putSerializable("program_tags_ids", program_tags);
		f.setArguments(args);
		return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_activity, container, false);
    	listView = (ListView) view.findViewById(R.id.list_view);
    	listView.setEmptyView(view.findViewById(R.id.empty_view));
    	return view;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here rather than in onCreateView so getActivity and the inflated listView are both
		// available; until this runs, update does nothing.
		mScheduleAdapter = new ScheduleCursorAdapter(getActivity(), getCursor());
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setDividerHeight((LFUtils.getPixelsFromDp(getActivity(), 1)));
		listView.setAdapter(mScheduleAdapter);
		listView.setOnItemClickListener(onItemClickListener);	
	}

	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();
		try {
			Bundle arguments = getArguments();
			// The mode picks three query arguments: 1008 gives true, null and no tags; 1009 gives
			// false, null and the stored tag set; any other mode gives false, false and no tags.
			// The day is the first ten characters of the formatted date.
			int mode = arguments.getInt("mode");
			// mode 1008: interesting programs only, mode 1009: filtered by program tags
			return helper.getPreparedQueries().programsForDay(Global.currentLanguage, arguments.getInt("eventId", 0), arguments.getBoolean("isInEvent", false), DateUtils.formatSqlDate((Date) arguments.getSerializable("currentDate")).substring(0, 10),  mode == 1008,((mode == 1008 || mode == 1009)? null : false),mode == 1009 ? (HashSet<Integer>)getArguments().getSerializable("program_tags_ids") : null, COLUMNS);
		} finally {
			// The helper is released in finally, so it is handed back even when the query throws.
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}
    
	public void update() {
		if ( mScheduleAdapter == null )
			return;
		// Re-queries with the stored arguments and gives the adapter the fresh cursor.
		mScheduleAdapter.changeCursor(getCursor());
	}
}
