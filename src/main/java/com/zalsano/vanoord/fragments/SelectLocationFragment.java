/*
 * Lists the locations whose ids the host activity passes under "location_ids" in its intent,
 * showing a floor title and a location title in each row. onAttach requires the host to implement
 * LocationSelectionListener, onCreateView reads the ids, onActivityCreated queries and binds the
 * rows, and a tap reports the row id back to the host. update re-runs the query for the same ids.
 */
package com.zalsano.vanoord.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;

import java.util.Collection;

public class SelectLocationFragment extends BaseFragment {

	/**
	 * Projection for floorsWithLocationsByIds; the two title columns are the ones bound to the row
	 * views below.
	 */
	public static String[] LOCATIONS_COLUMNS = new String[] { "L._id", "localizedFloorTitle", "localizedLocationTitle" };
	
	
    private ListView listView;
    private SimpleCursorAdapter mLocationsAdapter;
    private Collection<Integer> ids;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private LocationSelectionListener mExtListener;
    public interface LocationSelectionListener {
    	public void onLocationSelected(int id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checking at attach time makes a host that lacks the interface fail immediately rather
        // than on the first tap.
        if (!(activity instanceof LocationSelectionListener)) {
            throw new IllegalStateException(
                    "Holder activity must implement LocationSelectionListener interface");
        }

        mExtListener = (LocationSelectionListener) activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// getIntegerArrayListExtra returns null when the extra is absent, and that value is passed
    	// on to the query unchanged.
    	ids = getActivity().getIntent().getIntegerArrayListExtra("location_ids");
        View view = inflater.inflate(R.layout.locations_list, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

		// The titles map by position, floor title to R.id.floor and location title to
		// R.id.location; flag 0 registers no content observer.
		mLocationsAdapter = new SimpleCursorAdapter(getActivity(), R.layout.locations_list_row, getCursor(),
				new String[] {"localizedFloorTitle", "localizedLocationTitle"},
				new int[] {R.id.floor, R.id.location}, 0);
		
		listView.setAdapter(mLocationsAdapter);
		listView.setOnItemClickListener(onItemClickListener);	
    }


	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();
		try {
			return helper.getPreparedQueries().floorsWithLocationsByIds(Global.currentLanguage, ids, LOCATIONS_COLUMNS);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The id is the adapter's row id for the tapped row, narrowed to int.
        	mExtListener.onLocationSelected((int) id);
        }
    };
	public void update() {
		// Before onActivityCreated builds the adapter, this call does nothing.
		if ( mLocationsAdapter != null )
			mLocationsAdapter.changeCursor(getCursor());
	}
}
