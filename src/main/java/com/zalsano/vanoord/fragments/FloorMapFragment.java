/*
 * Shows an interactive floor plan: it chooses a floor, loads that floor's location shapes and
 * background image off the UI thread, highlights chosen locations, and opens details for whatever
 * sits at a tapped location. Control runs from InitialFindFloorsTask to showFloorById, which
 * starts ShowFloorTask; when that task succeeds it hands shapes and bitmap to PlanView and starts
 * SelectTagsForFloorTask, whose per-location tag sets drive the tag filter menu and dialog.
 * Tapping a shape on an overview floor jumps to another floor, while on other floors
 * GoToDetailsTask gathers the items at that location and opens one detail screen or a picker. The
 * tasks share the fragment's fields (current floor, highlight sets, selected tags,
 * locationsWithTags), and the running task references are kept so that a newer request can cancel
 * an older one. If the fragment detaches while a tracked task runs, that task's completion
 * finishes the host activity.
 */
package com.zalsano.vanoord.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.ExhibitorDetailsActivity;
import com.zalsano.vanoord.activities.FacilityDetailsActivity;
import com.zalsano.vanoord.activities.HorecasDetailsActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.activities.NoveltyDetailsActivity;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.activities.SponsorDetailsActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.localization.LocationLocalization;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.FloorModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.LocationMapShape;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalizationUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.dialogs.LocationFilterDialog;
import com.zalsano.vanoord.widgets.dialogs.MapPreviewDialog;
import com.zalsano.vanoord.widgets.dialogs.SelectFloorDialog;
import com.zalsano.vanoord.widgets.dialogs.SelectTagsForFloorsDialog;
import com.zalsano.vanoord.widgets.floorplan.PlanView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FloorMapFragment extends BaseFragment {

	private static final String TAG = "FloorMapActivityNew";



    /**
     * Picker shown when a tapped location holds more than one item; taps are ignored while it is
     * visible, and a new picker dismisses the previous one before it is shown.
     */
    private LocationFilterDialog mGoToDetailsDialog;

	/**
	 * Kept so onDetach can cancel it; it is cleared when it completes, unless a pending back press
	 * makes it finish the activity instead.
	 */
	private InitialFindFloorsTask mInitialFindFloorsTask;
	/**
	 * Only the newest tap lookup is kept; an earlier one still pending is cancelled when a new tap
	 * arrives.
	 */
	private GoToDetailsTask mGoToDetailsTask;

	/**
	 * vMainContent and vWaitLoading are toggled as a pair: the content becomes INVISIBLE and the
	 * spinner VISIBLE while a floor task runs, and both are swapped back when the task posts its
	 * result.
	 */
	private View vMainContent;
	private View vWaitLoading;
	private PlanView vPlan;
	/**
	 * Made visible when no floor can be shown, when a floor task returns nothing, or when the
	 * current show task is cancelled; it is hidden again when a floor loads.
	 */
	private View emptyText;
	/**
	 * Visible only when the initial task finds more than one floor and buildings are reported
	 * present.
	 */
	private Button selectFloor;

	/**
	 * Fallback title, set in onActivityCreated and restored whenever no floor is on screen; the
	 * floor's own title replaces it after a successful load.
	 */
	private String title;

	/**
	 * The same key is used for the launching intent's extra, read as an ArrayList of Integer, and
	 * for saved state, where the value is stored as a HashSet.
	 */
	public static final String BOOTHS_KYE = "booths";
	/**
	 * Locations requested by the intent; they are highlighted only while no tag-based highlight is
	 * active.
	 */
	private HashSet<Integer> argLocationIdsToHighlight = new HashSet<Integer>();
	public static final String BOOTHS_BY_TAGS_KYE = "boothsByTags";
	/**
	 * Locations that matched the tags chosen in the filter dialog; when this set is non-empty,
	 * showFloorById uses it instead of argLocationIdsToHighlight.
	 */
	private HashSet<Integer> locationIdsToHighlightByTags = new HashSet<Integer>();

	/**
	 * ID of the last floor requested, set before its task runs, so it can refer to a floor that
	 * failed to load; it stays -1 until the first request. mCurrentFloor, by contrast, is set only
	 * on a successful load and is nulled by releaseMemory.
	 */
	private int mCurrentFloorId = -1;
	private FloorModel mCurrentFloor;
	/**
	 * Written in onStop and consumed in onStart to reload the floor whose data was released; -1
	 * means there is nothing to restore.
	 */
	private int floorIdForRestoring = -1;

	/**
	 * Set by onNewIntent so that the next onStart drops the floor saved in onStop, because
	 * onNewIntent has already started showing a different floor.
	 */
	private boolean fromNewIntent = false;
	/**
	 * When true, no title changes are made by this fragment, and facility detail intents are
	 * marked with the fromFacilityModule extra.
	 */
	private boolean fromOtherModule = false;
	/**
	 * When true, only facilities are listed for a location, tag checks for facilities take the
	 * AND/OR path, and the tag dialog is opened with class type 29 instead of 3.
	 */
	private boolean displayFacilityOnly = false;
	
	// set when the fragment is detached while a background task is running
	// if true, parent activity is closed as soon as background task has finished running
	private boolean flPendingBackPressed = false;

	/**
	 * Only the latest show task is referenced here; an older task's callbacks compare themselves
	 * against it to tell whether they are still current.
	 */
	private ShowFloorTask mShowFloorTaskRunning = null;
	private SelectTagsForFloorTask selectTagsForFloorTask = null;
	
	/**
	 * Returns this so it can be chained after construction.
	 */
	public FloorMapFragment setData(boolean displayFacilityOnly, boolean fromOtherModule) {
		this.displayFacilityOnly = displayFacilityOnly;
		this.fromOtherModule = fromOtherModule;

		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View root = inflater.inflate(R.layout.new_floor_activtiy, container, false);

		vMainContent = root.findViewById(R.id.floor_main_content);
		vWaitLoading = root.findViewById(R.id.floor_wait_loading);
		vPlan = (PlanView) root.findViewById(R.id.floor_map_container);

		vPlan.setOnItemClickListener(new PlanView.OnItemClickListener() {
			
			@Override
			public void onItemClicked(long floorId, long locationId) {
				// Clicks are ignored until a floor has loaded, and so are clicks reported for a
				// floor other than the one on screen.
				if (mCurrentFloor == null)
					return;
				if (floorId != mCurrentFloor.getId())
					return;

				// On an overview floor the tapped location's code is parsed as the target floor
				// ID, so a code of "12" shows floor 12. A non-numeric code or a missing location
				// throws, and the exception is logged instead of changing the floor.
				if (mCurrentFloor.isOverview()) {
					SQLiteDataHelper helper = getHelperInternal();
					try {
						LocationModel locationModel = helper.getLocationModelDAO()
								.queryForId((int) locationId);
						int floor = Integer.parseInt(locationModel.getCode());
						showFloorById(floor);
					} catch (Exception e) {
						Log.e(TAG, "Error move to other floor - " + e.getMessage());
						e.printStackTrace();
					} finally {
						if (helper != null) {
							releaseHelperInternal();
						}
					}
				} else {
					// Any other floor resolves the tapped location to its items in the background;
					// the task's result decides between a detail screen and a picker.
					if (mGoToDetailsDialog != null && mGoToDetailsDialog.isVisible())
						return; // we're already displaying "cross action" dialog
					if (mGoToDetailsTask != null && !mGoToDetailsTask.isCancelled())
						mGoToDetailsTask.cancel(true);
					mGoToDetailsTask = new GoToDetailsTask(getActivity());
					mGoToDetailsTask.safeExecute((int) locationId);
				}
			}
		});

		emptyText = root.findViewById(R.id.empty_text);
        selectFloor = (Button) root.findViewById(R.id.select_floor);
        selectFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 for both floor and building when no floor has loaded yet.
                new SelectFloorDialog(getActivity(), R.style.SelectFloorDialog,
                        mCurrentFloor != null ? mCurrentFloor.getId() : 0,
                        mCurrentFloor != null ? mCurrentFloor.getBuilding().getId() : 0,
                        new SelectFloorDialog.SelectFloorListener() {
                            @Override
                            public void setFloor(int id) {
								// Tag state is cleared before switching floors, so showFloorById
								// sees no tag highlight, falls back to the intent highlights and
								// hides the filter item; SelectTagsForFloorTask rebuilds the tags
								// for the new floor.
								locationIdsToHighlightByTags.clear();
								tagsIds.clear();
								locationsWithTags.clear();

								showFloorById(id);
                            }
                        });
            }
        });

		return root;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A non-empty "title" extra from the launching intent overrides the configured title.
		String title = getActivity().getIntent().getStringExtra("title");

		
		SQLiteDataHelper helper = getHelperInternal();
		try {			
			// Global title
			if (TextUtils.isEmpty(title)) {
				this.title = LFUtils.getTitle(3, helper);
			} else {
                this.title = title;
			}
			// Menu filter title; this assumes the look-and-feel row with ID 103 exists, or the
			// query result is null and getTitle throws.
			filterTitle = helper.getLooknFeelDAO().queryForId(103).getTitle();

		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		// On first creation the highlights come from the intent; on re-creation both highlight
		// sets come from saved state, so tag highlights survive a configuration change even though
		// selectedTagsIds is not saved.
		if (savedInstanceState == null) {
			// Locations to be highlighted (get from argument)
			argLocationIdsToHighlight = getLocationIdsArgument(getActivity().getIntent());
		} else {
			argLocationIdsToHighlight = (HashSet<Integer>) savedInstanceState
					.getSerializable(BOOTHS_KYE);
			locationIdsToHighlightByTags = (HashSet<Integer>) savedInstanceState
					.getSerializable(BOOTHS_BY_TAGS_KYE);
		}

		// launch initial task for finding all floors map is available for
		startInitialFindFloorTask();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(BOOTHS_KYE, argLocationIdsToHighlight);
		outState.putSerializable(BOOTHS_BY_TAGS_KYE, locationIdsToHighlightByTags);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Only the initial, show and tag tasks are checked here. Setting flPendingBackPressed
		// makes whichever of them finishes or is cancelled call finish() on the activity, if one
		// is still attached, instead of touching views.
		if (mShowFloorTaskRunning != null || mInitialFindFloorsTask != null || selectTagsForFloorTask != null) {
			if (mInitialFindFloorsTask != null) {
				mInitialFindFloorsTask.cancel(true);
			}
			
			if (mShowFloorTaskRunning != null) {
				mShowFloorTaskRunning.cancel(true);
			}

			if (selectTagsForFloorTask != null) {
				selectTagsForFloorTask.cancel(true);
			}
			flPendingBackPressed = true;			
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// onNewIntent has already started a floor, so the ID saved in onStop must not override it.
		if (fromNewIntent) {
			fromNewIntent = false;
			floorIdForRestoring = -1;
		}
		
		// A restore happens only when onStop released the floor and saved a positive ID, which
		// happens only after a floor had been loaded.
		if (mCurrentFloor == null && floorIdForRestoring > 0) {
			Log.i(TAG, "onStart() - Restore previously shown floor by its ID: " + floorIdForRestoring);
			showFloorById(floorIdForRestoring);
			floorIdForRestoring = -1;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Blinking is paused in onPause and resumed here, so highlighted shapes only animate while
		// the fragment is visible.
		vPlan.resumeBlinking();
	}

	@Override
	public void onPause() {
		super.onPause();

		vPlan.pauseBlinking();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The bitmap and shapes are dropped while the fragment is stopped; only the floor ID is
		// kept, and onStart reloads the floor from it.
		if (mCurrentFloor != null) {
			Log.i(TAG, "onStop() - release memory from floor data and preserve floor ID: " + mCurrentFloor.getId());

			floorIdForRestoring = mCurrentFloor.getId();
			releaseMemory();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Detail screens are started with request code 0; when one reports that data was updated
		// or removed, the floor is reloaded, or floors are searched again if none has been
		// requested yet.
		if (activity.isResultUpdated(data) || activity.isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Frees the current floor and the plan's data before a garbage-collection request.
		releaseMemory();
		vPlan.clear();

		System.gc();
	}

	/**
	 * Union of the tag IDs of all items on the current floor; a non-empty set makes the filter
	 * menu item visible, and the set is offered as choices in the tag dialog.
	 */
	private HashSet<Integer> tagsIds = new HashSet<Integer>();
	/**
	 * Tags chosen in the dialog; when non-empty, getItemsByLocationId with showAll false drops
	 * items that do not carry them.
	 */
	private HashSet<Integer> selectedTagsIds = new HashSet<Integer>();
	/**
	 * Maps a location ID to the tag IDs of every item at that location, filled by
	 * SelectTagsForFloorTask and read when tags are selected.
	 */
	private HashMap<Integer, HashSet<Integer>> locationsWithTags = new HashMap<Integer, HashSet<Integer>>();
    private String filterTitle;
    private MenuItem filterItem;

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.floors, menu);

		filterItem =  menu.findItem(R.id.action_search_tags_for_floors);
		filterItem.setTitle(filterTitle);
		// The menu can be built before or after the tag task finishes, so visibility is set both
		// here and in that task's onPostExecute.
		filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search_tags_for_floors:
				// The dialog receives class type 29 in facility-only mode and 3 otherwise,
				// together with the floor's tags and the current selection; returning false leaves
				// the event unconsumed.
				new SelectTagsForFloorsDialog(getActivity(), R.style.SelectTagsDialog,
						(displayFacilityOnly ? 29 : 3),
						tagsIds, selectedTagsIds,
						selectTagsListener, true);

                return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the tag highlight set: a location is highlighted when its tag set in
	 * locationsWithTags holds any selected tag. For example, selected {7} with {101:{7,8},
	 * 102:{9}} gives {101}. In facility-only mode a location also needs at least one facility that
	 * passes the selected-tag filter, because getItemsByLocationId is called with showAll false
	 * after selectedTagsIds is refilled.
	 */
	private SelectTagsForFloorsDialog.SelectListener selectTagsListener = new SelectTagsForFloorsDialog.SelectListener() {
		@Override
		public void selected(HashSet<Integer> tags) {
			selectedTagsIds.clear();
			locationIdsToHighlightByTags.clear();

			if (tags != null) {
				selectedTagsIds.addAll(tags);

				for (Integer itemId : selectedTagsIds) {
					for (Map.Entry<Integer, HashSet<Integer>> item : locationsWithTags.entrySet()) {
						if (item.getValue().contains(itemId)) {
							if (displayFacilityOnly) {
								boolean hasAnyModule = false;

								SQLiteDataHelper helper = getHelperInternal();
								try {
									List<BaseLocalizableModel> items = getItemsByLocationId(item.getKey(), false, helper);

									hasAnyModule = items != null && !items.isEmpty();
								} finally {
									if (helper != null)
										releaseHelperInternal();
								}

								if (hasAnyModule)
									locationIdsToHighlightByTags.add(item.getKey());
							} else
								locationIdsToHighlightByTags.add(item.getKey());
						}
					}
				}
			} else
				locationIdsToHighlightByTags.clear();

			// Re-showing the current floor applies the new highlight set. If nothing matched, the
			// intent highlights are used instead and the filter item is hidden until the tag task
			// makes it visible again.
			showFloorById(mCurrentFloorId);
		}

		@Override
		public void cancel() {
			// Cancelling clears only the selection; the existing tag highlights stay until the
			// next selection or floor change.
			selectedTagsIds.clear();
		}
	};

	/**
	 * A null ID clears the plan and shows the empty text, while any other ID, even one with no
	 * matching floor, starts a ShowFloorTask, which then reports nothing to show.
	 */
	private void showFloorById(Integer id) {
		if (id != null) {
			boolean showByTags = locationIdsToHighlightByTags != null
					&& !locationIdsToHighlightByTags.isEmpty();

			if (filterItem != null && !showByTags) {
                filterItem.setVisible(false);
			}

			// Switching to a different floor without an active tag highlight drops the previous
			// selection, so it cannot filter items on the new floor.
			if (!showByTags && id != mCurrentFloorId) {
				selectedTagsIds.clear();
			}

			mCurrentFloorId = id;

			Log.i(TAG, "Show floor by its ID: " + id);

			emptyText.setVisibility(View.GONE);

			// launch task to show floor by given ID
			if (mShowFloorTaskRunning != null)
				mShowFloorTaskRunning.cancel(true);
			// Tag highlights take priority over intent highlights; only one of the two sets is
			// passed to the task.
			mShowFloorTaskRunning = new ShowFloorTask(getActivity(),
					showByTags ? locationIdsToHighlightByTags : argLocationIdsToHighlight);
			mShowFloorTaskRunning.safeExecute(id);
		} else {
			Log.e(TAG, "Show floor by its ID: no floor to be shown.");
			
			if (!fromOtherModule)
				setTitle(title);
			emptyText.setVisibility(View.VISIBLE);
			vPlan.clear();
		}
	}

	/**
	 * Turns the list extra into a set, dropping duplicates; a missing or empty extra gives an
	 * empty set rather than null, so callers can iterate without checks.
	 */
	private HashSet<Integer> getLocationIdsArgument(Intent data) {
		List<Integer> idsInt = (ArrayList<Integer>) data.getSerializableExtra(BOOTHS_KYE);
		if (idsInt != null && idsInt.size() > 0) {
			HashSet<Integer> ids = new HashSet<Integer>();
			for (int id : idsInt) {
				ids.add(id);
			}
			return ids;
		}
		return new HashSet<Integer>();
	}

	/**
	 * Called after a detail screen reports a change; mCurrentFloorId of -1 means no floor was ever
	 * requested.
	 */
	public void onPerformDiffUpdatedResult() {
		if (mCurrentFloorId != -1) {
			showFloorById(mCurrentFloorId); // reload floor by its ID
		} else {
			startInitialFindFloorTask(); // find first floor map is available for
		}
	}

	/**
	 * Nulling mCurrentFloor also makes plan clicks ignored until the next floor loads.
	 */
	private void releaseMemory() {
		mCurrentFloor = null; // release floor from memory		
		vPlan.clear();
		
		System.gc();
	}

	private void startInitialFindFloorTask() {
		// The set is copied into an array for the varargs call; its iteration order decides which
		// highlighted location is checked first when the floor is chosen.
		Integer[] props = new Integer[argLocationIdsToHighlight.size()];
		int i = 0;
		for (Integer l : argLocationIdsToHighlight) {
			props[i++] = l;
		}
		mInitialFindFloorsTask = new InitialFindFloorsTask(getActivity());
		mInitialFindFloorsTask.safeExecute(props);
	}

	/**
	 * Finds all floors and picks the one to show: the floor containing given
	 * locations, otherwise the default floor, otherwise the first one
	 */
	private class InitialFindFloorsTask extends AsyncTaskCompat<Integer, Void, Map<String, Object>> {

		private Context context;
		/**
		 * Start time used both to pad the task to a minimum duration and to log how long the
		 * analysis took.
		 */
		private long tStart;

		public InitialFindFloorsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The loading view is shown here and replaced in onPostExecute only when no back press
			// is pending.
			if (!fromOtherModule)
				setTitle(title);
			vMainContent.setVisibility(View.INVISIBLE);
			vWaitLoading.setVisibility(View.VISIBLE);
			Log.i(TAG, "Analysing all floors - start.");
			tStart = System.currentTimeMillis();
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... locationsIdsToHighlight) {
			Map<String, Object> result = new HashMap<String, Object>();
			
			// This helper comes from OpenHelperManager and must be paired with releaseHelper in
			// the finally block.
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				List<FloorModel> floors = helper.getFloorsDAO().queryForAll();
				
				// sort them see at reference of class FloorModel
				LocalizationUtils.filter(floors);
				// The sort order follows FloorModel's natural ordering, and index 0 of the sorted
				// list is the last-resort floor.
				Collections.sort(floors);

				// Both lists keep the same index per floor and follow the sorted floor order.
				List<Integer> floorIds = new ArrayList<Integer>(floors.size());
				List<String> floorTitles = new ArrayList<String>(floors.size());

				for (FloorModel f : floors) {
					floorIds.add(f.getId());
					floorTitles.add(f.getTitle());
				}

				// -1 marks that no floor has been chosen yet; each later step runs only while it
				// is still negative.
				int idToShow = -1;
				// 1. floor given in arguments
				for (int lid : locationsIdsToHighlight) {
					// Only positive floor IDs count, and only if that floor survived filtering;
					// the first highlighted location meeting both picks the floor, and the rest
					// are not checked.
					int fid = helper.getPreparedQueries().getFloorIdByLocation(lid);
					if (fid > 0) { // found valid location belongs to a floor
						// find appropriate floor
						for (FloorModel f : floors) {
							if (f.getId() == fid) {
								idToShow = f.getId();
								break;
							}
						}
						if (idToShow >= 0) {
							break;
						}
					}
				}

				// 2. try default floor if exist
				if (idToShow < 0) {
					// Used only when it names one of the loaded floors; any other configured value
					// is ignored.
					int defaultFloorId = ConfigUnits.getInt(helper, "defaultFloorId");
					boolean exist = false;
					for (FloorModel f : floors) {
						if (f.getId() == defaultFloorId) {
							exist = true;
							break;
						}
					}
					if (exist) {
						idToShow = defaultFloorId;
					}
				}

				// 3. select first floor if exist at all
				if (idToShow < 0 && floors.size() > 0) {
					// With an empty floor list idToShow stays -1, which is passed on to
					// showFloorById.
					idToShow = floors.get(0).getId();
				}

				long tEnd = System.currentTimeMillis();
				// Keeps the spinner up for at least 300 ms: a run that took 120 ms sleeps another
				// 180 ms.
				if (tEnd - tStart < 300) {
					try {
						Thread.sleep(300 - (tEnd - tStart));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// onPostExecute reads this entry back as a Boolean; it decides, together with the
				// floor count, whether the floor selector is shown.
				result.put("have_buildings", helper.getPreparedQueries().countOfBuildings(Global.currentLanguage));
				result.put("all_floor_ids", floorIds);
				result.put("all_floor_titles", floorTitles);
				result.put("floor_to_show", idToShow);
				
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
			
			return result;
		}

		@Override
		protected void onCancelled(Map<String, Object> result) {
			// Without a pending back press, only the reference is dropped; otherwise the activity
			// is finished.
			if (!flPendingBackPressed)
				mInitialFindFloorsTask = null;
			else {
				if (getActivity() != null)
					getActivity().finish();
			}
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			List<Integer> floorIds = (List<Integer>) result.get("all_floor_ids");
			List<String> floorTitles = (List<String>) result.get("all_floor_titles");
			Integer idToShow = (Integer) result.get("floor_to_show");

            // With more than one floor and buildings present, the plan gets a 30 dp bottom margin
            // to leave room for the floor selector button.
            if (floorIds.size() > 1 && (Boolean) result.get("have_buildings")) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) vPlan.getLayoutParams();
                layoutParams.bottomMargin = ViewUtils.convertDpToPixel(30, context);
                selectFloor.setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup.MarginLayoutParams) vPlan.getLayoutParams()).bottomMargin = 0;

                selectFloor.setVisibility(View.GONE);
            }

			Log.i(TAG, "Analysing all floors - end. Time for analysing: " + (System.currentTimeMillis() - tStart));

			// When the fragment detached mid-run, the activity is finished instead of showing a
			// floor.
			if (!flPendingBackPressed) {
				vMainContent.setVisibility(View.VISIBLE);
				vWaitLoading.setVisibility(View.GONE);

				// The ID may be -1 here; the show task then finds no floor and shows the empty
				// text.
				showFloorById(idToShow);

				mInitialFindFloorsTask = null;
			} else {
				if (getActivity() != null)
					getActivity().finish();
			}
		}
	}

	/**
	 * Asynchronously decodes background image and puts it to PlanView together
	 * with its location items.
	 */
	private class ShowFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {

		private Context context;
		private HashSet<Integer> locationsIdsToHighlight;
		private boolean findTags;

		public ShowFloorTask(Context context, HashSet<Integer> mapproductsHighlight) {
			this.context = context;
			this.locationsIdsToHighlight = mapproductsHighlight;
		}

		@Override
		protected void onPreExecute() {
			vMainContent.setVisibility(View.INVISIBLE);
			vWaitLoading.setVisibility(View.VISIBLE);

			// The previous bitmap is released before the new one is decoded, and mCurrentFloor
			// stays null during the load, so clicks are ignored.
			releaseMemory();
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... ids) {
			Map<String, Object> result = null;

			/* get floor */
			SQLiteDataHelper helper = getHelperInternal();
			try {
				FloorModel floor = helper.getFloorsDAO().queryForId(ids[0]);

				// A missing floor makes onPostExecute show the empty text and the default title.
				if (floor == null) {
					return null;
				}

				// Every shape stored for this floor is examined, but only those whose location has
				// a localization row in the current language become plan items.
				List<LocationMapShape> shapes = helper.getLocationMapShapeDAO().queryForEq("floor", floor.getId());

				List<PlanView.PlanItem> planItems = new ArrayList<PlanView.PlanItem>(shapes.size());
                boolean hasLocalizeLocations = false;
				for (LocationMapShape s : shapes) {
					try {
						List<LocationLocalization> locationsLocalizabeArray = helper
						        .getRuntimeExceptionDao(LocationLocalization.class).queryBuilder()
						        .where().eq("owner", s.getLocationId()).and()
						        .eq("language", Global.currentLanguage).query();
						hasLocalizeLocations = !locationsLocalizabeArray.isEmpty();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					if (hasLocalizeLocations) {
						PlanView.PlanItem pi = new PlanView.PlanItem();
						pi.setGeneratedId(s.getGeneratedId());
						pi.setFloorId(floor.getId());
						pi.setLocationId(s.getLocationId());
						// map the stored shape type to the PlanView shape type
						switch (s.getType()) {
							case 5:
								pi.setShapeTypeId(PlanView.SHAPE_CIRCLE);
								break;
							case 10:
								pi.setShapeTypeId(PlanView.SHAPE_RECTANGLE);
								break;
							case 20:
								pi.setShapeTypeId(PlanView.SHAPE_POLYGON);
								break;
						}
						pi.setShapeCoords(s.getParsedCoordinates());

						// set selected
						for (int i : locationsIdsToHighlight) {
							if (pi.getLocationId() == i) {
								pi.setSelected(true);
								break;
							}
						}
						planItems.add(pi);
					}

					// Cancellation is checked after each shape so that a superseded task stops
					// early.
					if (isCancelled()) {
						return null;
					}
				}

				// background bitmap
				File file = ImageUtils.getImageFileForFloor(floor.getId());
				Bitmap bitmap = null;
				int final_downscale = 1;
				try {
					// we accept that our generated images will stick to given
					// dimensions
					// attempt to do allocation downscale bitmap for steps down
					// to complying with device memory
					int downscaleTo[] = new int[] {
						1, 2, 4, 8, 16
					};
					// Decoding is tried at sample sizes 1, 2, 4, 8 and 16; an OutOfMemoryError or
					// a null bitmap moves on to the next size, while any other exception stops the
					// loop. If 1 runs out of memory and 2 succeeds, final_downscale ends as 2.
					for (int s : downscaleTo) {
						try {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = false;
							opt.inSampleSize = s;
							publishProgress(s);
							final_downscale = s; // remember the downscale ratio used
							bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
							if (bitmap != null)
								break;
						} catch (OutOfMemoryError e) {
							// try the next downscale step
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

						if (isCancelled()) {
							return null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// no image even for lowest downscale, bail out
				if (bitmap == null) {
					return null;
				}

				// update sizes of shape coordinates on final downscale ratio
				if (final_downscale > 1) {
					// Shape coordinates are divided by the sample size so they match the smaller
					// bitmap: with a downscale of 4, point (800, 600) becomes (200, 150).
					float divider = final_downscale;
					for (PlanView.PlanItem pi : planItems) {
						List<PointF> coords = pi.getShapeCoords();
						for (PointF p : coords) {
							p.x /= divider;
							p.y /= divider;
						}
					}
				}

				if (isCancelled()) {
					return null;
				}

				// The keys "floor", "background" and "plan_items" are read back in onPostExecute.
				result = new HashMap<String, Object>();
				result.put("floor", floor);
				result.put("background", bitmap);
				result.put("plan_items", planItems);

				return result;
			} finally {
				if (helper != null)
				    OpenHelperManager.releaseHelper();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// indicating at what downscale ration shown image was decoded
			Log.d(TAG, "ShowFloorTask: decoding plan BG image with the downscale factor - " + values[0]);
		}
		
		@Override
		protected void onCancelled(Map<String, Object> result) {
			// Only the current task shows the empty text and clears the reference; a task
			// cancelled because a newer one started leaves both alone.
			if (mShowFloorTaskRunning == this) {
				emptyText.setVisibility(View.VISIBLE);

				mShowFloorTaskRunning = null;
			}
			
			if (!fromOtherModule)
				setTitle(title);

			if (flPendingBackPressed && getActivity() != null)
				getActivity().finish();			
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// After a detach during the load, the activity is finished without touching the views.
			if (flPendingBackPressed) {
				if (getActivity() != null)
					getActivity().finish();
				return;
			}

			if (result == null) {
				emptyText.setVisibility(View.VISIBLE);
				
				if (!fromOtherModule)
					setTitle(title);
			} else {
				// This is the only place mCurrentFloor is set, which enables plan clicks again.
				mCurrentFloor = (FloorModel) result.get("floor");

				Bitmap bitmap = (Bitmap) result.get("background");
				List<PlanView.PlanItem> planItems = (List<PlanView.PlanItem>) result.get("plan_items");
				vPlan.setData(planItems, bitmap);

				if (!fromOtherModule)
					setTitle(mCurrentFloor.getTitle());
				
				emptyText.setVisibility(View.GONE);

				// The tags are recomputed for the items just shown; any tag task still running for
				// the previous floor is cancelled first.
				if (selectTagsForFloorTask != null)
					selectTagsForFloorTask.cancel(true);
					
				selectTagsForFloorTask = new SelectTagsForFloorTask(getActivity(), planItems);
				selectTagsForFloorTask.safeExecute();
			}

			mShowFloorTaskRunning = null;

			vMainContent.setVisibility(View.VISIBLE);
			vWaitLoading.setVisibility(View.GONE);
		}
	}

	/*
	 * Go to details might be launched by touch/click on event location. If this
	 * location corresponds to more than 1 object - open dialog picker-like view
	 */
	private class GoToDetailsTask extends AsyncTaskCompat<Integer, Void, List<BaseLocalizableModel>> {

		private Context context;

		public GoToDetailsTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<BaseLocalizableModel> doInBackground(Integer... locationIds) {
			SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// showAll is false, so the currently selected tags filter what the tap offers.
				return getItemsByLocationId(locationIds[0], false, helper);
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		}

		@Override
		protected void onPostExecute(List<BaseLocalizableModel> result) {
			try {
				// Exactly one item opens its detail screen, chosen by the item's class; more than
				// one opens the picker, and an empty or null result does nothing.
				if (result != null && result.size() > 0) {
					if (result.size() == 1) {
						Intent i = null;
						if (result.get(0) instanceof ProgramModel) {
							i = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id",
							        result.get(0).getId());
						} else if (result.get(0) instanceof FacilityModel) {

							i = new Intent(getActivity(), FacilityDetailsActivity.class);
							i.putExtra("id", result.get(0).getId());
							if (fromOtherModule) i.putExtra("fromFacilityModule", true);

							// In facility-only mode a preview dialog receives the prepared intent
							// instead, and the early return skips startActivityForResult. An image
							// ID of -1 is passed when the facility uses the configured default
							// image.
							if (displayFacilityOnly) {
								SQLiteDataHelper sqLiteDataHelper = null;
								try {
									sqLiteDataHelper = getHelperInternal();
									FacilityModel facility = (FacilityModel) result.get(0);

									int facilityImageId = -1;
									if (facility.getImageId() != ConfigUnits
                                            .getInt(sqLiteDataHelper, "imagesDefaultFacilitiesId"))
										facilityImageId = facility.getImageId();

									new MapPreviewDialog(getActivity(), R.style.TransparentDialog,
											facilityImageId, facility.getTitle(), facility.getBriefInfo(), i);

									return;
								} finally {
									if (sqLiteDataHelper != null)
										releaseHelperInternal();
								}
							}
						} else if (result.get(0) instanceof HorecasModel) {
							i = new Intent(getActivity(), HorecasDetailsActivity.class);
							i.putExtra("id", result.get(0).getId());
						} else if (result.get(0) instanceof ExhibitorModel) {
							i = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", result
							        .get(0).getId());
						} else if (result.get(0) instanceof NoveltiesModel) {
							i = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", result
							        .get(0).getId());
						} else if (result.get(0) instanceof SponsorModel) {
							i = new Intent(getActivity(), SponsorDetailsActivity.class).putExtra("id", result
							        .get(0).getId());
						} else if (result.get(0) instanceof MMUserModel) {
							// User profiles take their ID under "user_id", while every other
							// detail screen uses "id".
							i = new Intent(getActivity(), NetworkingProfileActivity.class).putExtra("user_id",
							        result.get(0).getId());
						}
						// Request code 0 brings the result back to onActivityResult, which reloads
						// the floor if something changed.
						if (i != null)
							startActivityForResult(i, 0);
					} else {
						if (mGoToDetailsDialog != null)
							mGoToDetailsDialog.dismiss();
						// The picker receives the full ordered list that getItemsByLocationId
						// produced.
						mGoToDetailsDialog = new LocationFilterDialog();
						mGoToDetailsDialog.setList(result);
						mGoToDetailsDialog.show(getFragmentManager(), "dialog");
					}
				}
			} catch (Exception e) {
				// Any failure while building or starting the screens is only printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activate map from another module
	 */
	public void onNewIntent(Intent intent) {
		// Tag highlights are dropped so that the new intent's locations are the ones highlighted.
		locationIdsToHighlightByTags.clear();
		argLocationIdsToHighlight = getLocationIdsArgument(intent);
		int floorToShow = -1;
		SQLiteDataHelper helper = getHelperInternal();
		try {
			// Every location is checked and the last one whose floor lookup is not -1 wins, so
			// with several floors the set's iteration order decides which one is shown.
			for (int lid : argLocationIdsToHighlight) {
				int fid = helper.getPreparedQueries().getFloorIdByLocation(lid);
				if (fid != -1) {
					floorToShow = fid;
				}
			}
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}
		// With no valid location the current floor stays on screen; the new highlight set is used
		// at the next load.
		if (floorToShow != -1) { // some valid locations given
			// make floor found to appear
			fromNewIntent = true;

			// show floor found
			showFloorById(floorToShow);
		}
	}

    /**
     * Lists the items of one class at a location, for the class codes also used by
     * SelectTagsForFloorTask (2 exhibitors, 13 novelties, 6 sponsors). Duplicates are skipped
     * through list.contains, and unless showAll is set, items must carry a selected tag.
     */
    private List<BaseLocalizableModel> findItemsInLocation(int type, long locationId, boolean showAll, SQLiteDataHelper helper) {
        List<BaseLocalizableModel> list = new ArrayList<>();

		Cursor cursor = null;
		try {
			String key = null;
			// exhibitors, sponsors, novelties
			if (type == 2
                    || type == 6
                    || type == 13) {
				key = "I._id";
			}

			String[] projection = new String[] {
                    key,
            };

			cursor = helper.getPreparedQueries().getItemLocations(
                    false, type, Global.currentLanguage, (int) locationId,
                    -1, false, false, projection);

			if (cursor.moveToFirst()) {
				do {
					// The column is looked up by the same key that was put in the projection.
					int itemId = cursor.getInt(cursor.getColumnIndex(key));

					BaseLocalizableModel item = null;
					switch (type) {
                        case 2:
							item = helper.getExhibitorsDAO().queryForId(itemId);
							break;

						case 13:
							item = helper.getNoveltiesDAO().queryForId(itemId);
							break;

						case 6:
							item = helper.getSponsorsDAO().queryForId(itemId);
							break;
					}

					if (item != null && !list.contains(item)) {
                        // The tag check is skipped when showAll is set or nothing is selected, so
                        // every item found is listed.
                        if (showAll || selectedTagsIds == null || selectedTagsIds.isEmpty() || itemContainsSelectedTags(helper, itemId, type))
							list.add(item);
					}

				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed even when a query for an item throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return list;
	}

    /**
     * Collects everything at a location, one list per category. Each list is stored in a TreeMap
     * keyed by that category's configured order value, so with floorFacilityOrder 1 and
     * floorExhibitorsOrder 2, facilities come before exhibitors in the result. Any exception makes
     * the method return null, which callers treat as no items.
     */
    private List<BaseLocalizableModel> getItemsByLocationId(long locationId, boolean showAll, SQLiteDataHelper helper) {
        List<BaseLocalizableModel> resultList = new ArrayList<>();
        try {
			TreeMap<Integer, List<BaseLocalizableModel>> treeMap = new TreeMap<>();
            
            List<FacilityModel> facilities = helper.getFacilitiesDao().queryBuilder().where().eq("location", locationId).query();
            // Private programs are excluded at query time, before the visibility and tag checks.
            List<ProgramModel> programs = helper.getProgramsDAO().queryBuilder().where().eq("locationId", locationId).and().eq("private", false).query();
            List<HorecasModel> horecas = helper.getHorecasDao().queryBuilder().where().eq("location", locationId).query();
            List<MMUserModel> users = helper.getMMUserDAO().queryBuilder().where().eq("location_id", locationId).query();

            // Each category is sorted on its own here; the TreeMap below only orders the
            // categories relative to each other.
            Collections.sort(facilities, FacilityModel.BY_ORDER_COMPARATOR);
            Collections.sort(programs, ProgramModel.getComparator(ProgramModel.SortParameter.BY_START_TIME));
            Collections.sort(horecas, HorecasModel.BY_ORDER_COMPARATOR);
            Collections.sort(users, MMUserModel.BY_TITLE_COMPARATOR);

            List<BaseLocalizableModel> exhibitors = findItemsInLocation(2, locationId, showAll, helper);
            Collections.sort(exhibitors, BaseLocalizableModel.BY_TITLE_COMPARATOR);
			// In facility-only mode every category except facilities is left out.
			if (exhibitors.size() > 0 && !displayFacilityOnly) {
				treeMap.put(ConfigUnits.getInt(helper, "floorExhibitorsOrder"), exhibitors);
			}

            List<BaseLocalizableModel> novelties = findItemsInLocation(13, locationId, showAll, helper);
            Collections.sort(novelties, BaseLocalizableModel.BY_TITLE_COMPARATOR);
            if (novelties.size() > 0 && !displayFacilityOnly) {
				treeMap.put(ConfigUnits.getInt(helper, "floorNoveltiesOrder"), novelties);
			}

			List<BaseLocalizableModel> sponsors = findItemsInLocation(6, locationId, showAll, helper);
            Collections.sort(sponsors, BaseLocalizableModel.BY_TITLE_COMPARATOR);
            if (sponsors.size() > 0 && !displayFacilityOnly) {
				treeMap.put(ConfigUnits.getInt(helper, "floorSponsorsOrder"), sponsors);
			}

			if (facilities.size() > 0) {
				List<BaseLocalizableModel> resultFacilities = new ArrayList<>();
				for (FacilityModel facility : facilities) {
					// A facility is listed only when it and its category are both visible, and,
					// unless showAll is set, it must also pass the tag check for class type 29.
					if (facility != null && facility.isVisible()
                            && facility.getCategory() != null && facility.getCategory().isVisible()) {
						if (showAll || selectedTagsIds == null
                                || selectedTagsIds.isEmpty() || itemContainsSelectedTags(helper,
                                facility.getId(), 29)) {
							resultFacilities.add(facility);
						}
					}
				}
				// The facility list is stored even if every facility was filtered out, while the
				// other categories are skipped entirely when their query found nothing.
				treeMap.put(ConfigUnits.getInt(helper, "floorFacilityOrder"), resultFacilities);
			}

            if (horecas.size() > 0 && !displayFacilityOnly) {
				List<BaseLocalizableModel> resultHorecas = new ArrayList<>();
				for (HorecasModel horeca : horecas) {
                    if (horeca != null && horeca.isVisible()
                            && horeca.getCategory() != null && horeca.getCategory().isVisible()) {
                        if (showAll || selectedTagsIds == null
                                || selectedTagsIds.isEmpty() || itemContainsSelectedTags(helper, horeca.getId(),
                                30)) {
                            resultHorecas.add(horeca);
                        }
                    }
				}
				treeMap.put(ConfigUnits.getInt(helper, "floorHorecasOrder"), resultHorecas);
			}

            if (users.size() > 0 && !displayFacilityOnly) {
				List<BaseLocalizableModel> resultUsers = new ArrayList<>();
				for (MMUserModel user : users) {
					if (user != null && user.isVisible()) {
						if (showAll || selectedTagsIds == null || selectedTagsIds.isEmpty()
								|| itemContainsSelectedTags(helper, user.getId(), 62)) {
							resultUsers.add(user);
						}
					}
				}
				treeMap.put(ConfigUnits.getInt(helper, "floorUsersOrder"), resultUsers);
			}

            if (programs.size() > 0 && !displayFacilityOnly) {
                List<BaseLocalizableModel> resultSchedule = new ArrayList<>();
                for (ProgramModel program : programs) {
                    if (program != null && program.isVisible()) {
                        if (showAll || selectedTagsIds == null || selectedTagsIds.isEmpty()
                                || itemContainsSelectedTags(helper, program.getId(), 1)) {
                            resultSchedule.add(program);
                        }

                    }
                }
				treeMap.put(ConfigUnits.getInt(helper, "floorScheduleOrder"), resultSchedule);
			}

            // Values come out in ascending order of their keys, which concatenates the categories
            // in their configured order.
            for (List<BaseLocalizableModel> values : treeMap.values()) {
                resultList.addAll(values);
            }

        } catch (Exception e){
            return null;
        }
		return resultList;

	}

    /**
     * Two paths. For facilities in facility-only mode, the selected tags are split into AND and OR
     * tags and queried; the item passes when both queried sets come back empty, when exactly one
     * does and items with conditional tags exist, or otherwise when such items exist and
     * itemsToTags is empty. For everything else it passes when its tags share any selected ID,
     * e.g. tags {3,8} with selection {8}.
     */
    private boolean itemContainsSelectedTags(SQLiteDataHelper helper, int itemId, int classType) {
        boolean res = false;

		if (displayFacilityOnly && classType == 29) {
			Set<Integer> items = new HashSet<Integer>();
			items.add(itemId);

			// getting or- and and- tags from selected tags
			Set<Integer> ortags = new HashSet<Integer>();
			Set<Integer> andtags = new HashSet<Integer>();
			try {
				List<TagModel> temp = helper.getTagsDAO().queryBuilder().where().in("_id", TextUtils.join(", ", selectedTagsIds)).query();
				if (temp != null) {
					for (TagModel row : temp) {
						// isAndConditional decides which group each selected tag joins; a failed
						// query leaves both groups empty.
						if (row.isAndConditional())
							andtags.add(row.getId());
						else
							ortags.add(row.getId());
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// getting lists of items with tags
			Set<Integer> itemsToOrtags = null,
					itemsToAndtags = null,
					itemsToTags = helper.getPreparedQueries().tagsByActionType(
							classType, items, null, 0, false, Global.currentLanguage, false, false, false,
							true, null);

			if (!ortags.isEmpty())
				itemsToOrtags = helper.getPreparedQueries().tagsByActionType(
						classType, items, ortags, 0, false, Global.currentLanguage, false, false, false,
						false, null);

			if (!andtags.isEmpty())
				itemsToAndtags = helper.getPreparedQueries().tagsByActionType(
						classType, items, andtags, 0, false, Global.currentLanguage, false, false, false,
						true, null);

			Set<Integer> allItemsWithTags =  helper.getPreparedQueries().getItemsWithConditionalTags(
					classType, Global.currentLanguage, itemsToOrtags, itemsToAndtags);

			// A null set means that group had no tags and was never queried, which is not the same
			// as a query that returned nothing.
			boolean itemsToOrtagsNotFound = itemsToOrtags != null && itemsToOrtags.isEmpty();
			boolean itemsToAndtagsNotFound = itemsToAndtags != null && itemsToAndtags.isEmpty();
			if (itemsToOrtagsNotFound && itemsToAndtagsNotFound) {
				res = true;
			} else if (itemsToOrtagsNotFound || itemsToAndtagsNotFound) {
				res = allItemsWithTags != null && !allItemsWithTags.isEmpty();
			} else {
				res = allItemsWithTags != null && !allItemsWithTags.isEmpty()
						&& itemsToTags.isEmpty();
			}
		} else {
			HashSet<Integer> itemTagIds = helper.getPreparedQueries().getTagsIdsForItem(
					Global.currentLanguage, itemId, classType, displayFacilityOnly, -1, false);

			// A null tag set means the item fails the check.
			if (itemTagIds != null) {
				for (int selectId : selectedTagsIds) {
					if (itemTagIds.contains(selectId)) {
						res = true;
						break;
					}
				}
			}
		}

		return res;
	}
	
	/**
	 * Builds the floor's tag data: for each plan item it lists all items at the location with
	 * showAll true, so the current selection does not narrow the result. It then records the union
	 * of their tag IDs for the floor and the tag IDs per location.
	 */
	private class SelectTagsForFloorTask extends AsyncTaskCompat<Integer, Integer, Map<String, Object>> {
		private Context context;
		private List<PlanView.PlanItem> planItems;

		public SelectTagsForFloorTask(Context context, List<PlanView.PlanItem> planItems) {
			this.context = context;
			this.planItems = planItems;
		}

		@Override
		protected void onPreExecute() {
			// The map is emptied at the start, so a tag selection made while this task runs
			// matches no location.
			locationsWithTags.clear();
			
			((BaseActivity) getActivity()).updateProgressBarVisibility(true);
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... ids) {
			SQLiteDataHelper helper = getHelperInternal();

			Map<String, Object> result = null;

			HashSet<Integer> tagIdsForFloor = new HashSet<>();
			HashMap<Integer, HashSet<Integer>> tagsByLocation = new HashMap<>();

			try {
				if (planItems != null) {
					for (PlanView.PlanItem item : planItems) {
						HashSet<Integer> tagIdsForBooth = new HashSet<>();

						List<BaseLocalizableModel> items = getItemsByLocationId(item.getLocationId(), true, helper);

						if (items != null) {
							for (BaseLocalizableModel i : items) {
								int type = -1;

								// These class codes match those used by findItemsInLocation and in
								// the tag checks for each model class.
								if (i instanceof ProgramModel) {
									type = 1;
								} else if (i instanceof FacilityModel) {
									type = 29;
								} else if (i instanceof HorecasModel) {
									type = 30;
								} else if (i instanceof ExhibitorModel) {
									type = 2;
								} else if (i instanceof NoveltiesModel) {
									type = 13;
								} else if (i instanceof SponsorModel) {
									type = 6;
								} else if (i instanceof MMUserModel) {
									type = 62;
								}

								if (type != -1) {
									HashSet<Integer> tagsIdsForItem =
											helper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage,
													i.getId(), type, displayFacilityOnly, -1, false);

									if (tagsIdsForItem != null) {
										tagIdsForFloor.addAll(tagsIdsForItem);
										tagIdsForBooth.addAll(tagsIdsForItem);
									}
								}

								if (isCancelled()) {
									return null;
								}
							}
						}

						// Several shapes can share a location; each one stores an equal set under
						// the same key.
						tagsByLocation.put((int) item.getLocationId(), tagIdsForBooth);
					}
				}

				if (isCancelled()) {
					return null;
				}

				result = new HashMap<>();
				result.put("tagsIds", tagIdsForFloor);
				result.put("locationsWithTags", tagsByLocation);

				return result;
			} catch (Exception e) {
				// Any failure yields null, which leaves tagsIds empty and hides the filter item.
				return null;
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		}

		@Override
		protected void onCancelled(Map<String, Object> result) {
			// Only the current task clears the reference and the partial map; the progress bar is
			// hidden in either case.
			if (selectTagsForFloorTask == this) {
				selectTagsForFloorTask = null;

				locationsWithTags.clear();
			}

			if (getActivity() != null)
				((BaseActivity) getActivity()).updateProgressBarVisibility(false);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The old set is cleared before the field is replaced, so a null result leaves it
			// empty.
			tagsIds.clear();

			if (result != null) {
				// The field is replaced by the task's own set rather than refilled, while
				// locationsWithTags is filled in place.
				tagsIds = (HashSet<Integer>) result.get("tagsIds");
				locationsWithTags.putAll((HashMap<Integer, HashSet<Integer>>) result.get("locationsWithTags"));
			}

            if (filterItem != null) {
                filterItem.setVisible(tagsIds != null && !tagsIds.isEmpty());
            }

			selectTagsForFloorTask = null;

			if (getActivity() != null)
				((BaseActivity) getActivity()).updateProgressBarVisibility(false);
		}
	}
}
