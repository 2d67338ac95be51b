/*
 * Lists programs of one event that match a text query. setData stores the event before the view is
 * built, and onCreateView creates the adapter from an initial empty-string search. New queries
 * arrive either from the host through updateSearch or from the hidden search field's text watcher.
 * Both paths wrap the text in % wildcards and swap the adapter's cursor, or set it to null on
 * empty text. The field's right-hand cancel icon clears the text, which the watcher then turns
 * into an empty list.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;

public class ScheduleSearchFragment extends BaseFragment {
	
	private EditText searchField;
	private ScheduleSearchCursorAdapter mScheduleSearchAdapter;
	private String currentQuery;
	private int eventId;
	private boolean isInEvent;

	/**
	 * Returns this so it can be chained after construction; it has to run before onCreateView
	 * because the first search already reads eventId and isInEvent.
	 */
	public ScheduleSearchFragment setData(int eventId, boolean isInEvent) {
		this.eventId = eventId;
		this.isInEvent = isInEvent;
		return this;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.search_fagment, container, false);
            // Returning true claims every touch on the root view so it doesn't fall through to
            // views behind this fragment.
            view.setOnTouchListener(new View.OnTouchListener() {
            	@Override
            	public boolean onTouch(View v, MotionEvent event) {
                    return true;
            	}
			});
            
            View searchContainer = view.findViewById(R.id.search_container);
            searchField = (EditText) searchContainer.findViewById(R.id.search_field);
            // The search field itself is kept hidden
            searchField.setVisibility(View.GONE);
            // The search icon on the left is the idle state; the watcher swaps it for a cancel
            // icon on the right once text exists.
            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
            searchField.addTextChangedListener(editTextWatcher);
            searchField.setOnTouchListener(mOnTouchListener);

            ListView searchList = (ListView) view.findViewById(R.id.exhibitors_search_list);
			searchList.setEmptyView(view.findViewById(R.id.empty_view));
			searchList.setOnItemClickListener(programListener);

            // Until this adapter exists, updateSearch and the text watcher both return early
            // without searching.
            mScheduleSearchAdapter = new ScheduleSearchCursorAdapter(getActivity(), getSearchCursor(""));
            searchList.setAdapter(mScheduleSearchAdapter);

            return view;
    }
	
    private AdapterView.OnItemClickListener programListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
        	// The Intent is built with the inherited activity field but started through
        	// getActivity, so result 10001 is delivered to the host activity.
        	ScheduleSearchFragment.this.getActivity().startActivityForResult(new Intent(activity, ProgramDetailsActivity.class).putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
      }
    };
    
    private Cursor getSearchCursor(String query){
    	SQLiteDataHelper helper = getHelperInternal();
				
		try {
			return helper.getPreparedQueries().searchPrograms(
				Global.currentLanguage, eventId, isInEvent, query, "_id", "startTime",
				"endTime", "localizedProgramsTitle", "image", "favorite", "general"
			);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
    }
    
    /**
     * For example, updateSearch("jazz") queries with "%jazz%", while null or "" sets the cursor to
     * null and the list shows its empty view. If the adapter is still null, the query isn't even
     * stored in currentQuery.
     */
    public void updateSearch(String query) {
    	if ( mScheduleSearchAdapter == null ) {
    		return;
    	}
    	currentQuery = query;
    	if (!TextUtils.isEmpty(query)) {
			mScheduleSearchAdapter.changeCursor(getSearchCursor("%" + query + "%"));
	        mScheduleSearchAdapter.notifyDataSetChanged();
    	} else {
            mScheduleSearchAdapter.changeCursor(null);
            mScheduleSearchAdapter.notifyDataSetChanged();
		}
    }
    
    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if ( mScheduleSearchAdapter == null )
        		return ;
        	// Reads the field directly; the text is the same as s.
        	String query = searchField.getText().toString();
        	if (!query.isEmpty()) {
        		// This icon swap is what mOnTouchListener relies on: a right-hand drawable exists
        		// only while the field holds text.
        		searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel, 0);
				mScheduleSearchAdapter.changeCursor(getSearchCursor("%" + query + "%"));
		        mScheduleSearchAdapter.notifyDataSetChanged();
        	} else {
        		searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        		mScheduleSearchAdapter.changeCursor(null);
	            mScheduleSearchAdapter.notifyDataSetChanged();
        	}
        }       
    };
    
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if(event.getAction() == MotionEvent.ACTION_UP) {
		        Drawable icon = searchField.getCompoundDrawables()[2]; //2 is for the right icon
		        if(icon != null)
		        if(event.getRawX() >= (searchField.getRight() - icon.getBounds().width())) {
                    // Clearing the text triggers onTextChanged, which nulls the cursor and
                    // restores the search icon. Returning false still lets the EditText handle the
                    // event itself.
                    searchField.setText("");
                    return false;
		        }
		    }
		    return false;
		}
	};

	public void update() {
		// Re-applies the last query given to updateSearch. Text typed into the field isn't stored
		// in currentQuery, and if updateSearch never ran, the value is null, which empties the
		// list.
		updateSearch(currentQuery);
	}
}
