/*
 * Shows networking messages as one list, merging rows from the "messages_mb" and "messages_other"
 * tables into a single cursor filtered by list type, current user and search text. The list type
 * comes from the arguments set in newInstance. onActivityCreated resolves the current user id and
 * builds the adapter, and onResume, search changes, favorite toggles and refreshes all call update
 * to swap in a fresh cursor. A tapped row is looked up by id in each table in turn and opens the
 * details screen. A favorite toggle writes to whichever table holds the id, clears the
 * "favoritesSent" setting and starts FavoritesSendService.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.zalsano.vanoord.activities.NetworkingMessageDetails;
import com.zalsano.vanoord.adapters.NetworkingListAdapter;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMOtherModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.notifications.FavoritesSendService;
import com.zalsano.vanoord.tasks.FetchNetworkingMessagesTask;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

public class NetworkingListFragment extends BaseFragment {

	private static String ARG_TYPE = "type";

	public enum NetworkingListType {
		ALL,
		FAVORITE,
		MY,
		SEARCH
	}

	/**
	 * Both table queries use this same column list, so the two halves of the merged cursor have
	 * identical columns for the adapter.
	 */
	private final String[] COLUMNS = new String[] {
			"_id",
			"messageType",
			"image",
			"favorite",
			"authorname",
			"foreignauthor",
			"created",
			"text"
	};

	private ListView mList;

	private NetworkingListType mType;

	private NetworkingListAdapter mAdapter;

	private EditText mSearchEdit;
	private String currentQuery;

	/**
	 * Stays -1 until onActivityCreated stores the id returned by ensureSelfUserExist; it is passed
	 * to both table queries.
	 */
	private int currentUserId;

	/**
	 * Once updateSearch has been called this stays true, and getCursor then uses currentQuery
	 * instead of the text in the inline search field.
	 */
	private boolean searchUsedInActionBar;

	public NetworkingListFragment() {
		currentUserId = -1;
		searchUsedInActionBar = false;
	}

	public static NetworkingListFragment newInstance(NetworkingListType type) {

		NetworkingListFragment f = new NetworkingListFragment();

		Bundle b = new Bundle();
		b.putSerializable(ARG_TYPE, type);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This cast relies on the fragment having been created through newInstance, which is what
		// sets the arguments bundle.
		mType = (NetworkingListType) getArguments().getSerializable(ARG_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.networking_list, container, false);
		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The id is tried against the mb table first and the other table second, so an id
				// found in both opens the mb record. The finally block releases the helper on
				// every path, including the early returns.
				SQLiteDataHelper helper = getHelperInternal();

				try {
					RuntimeExceptionDao<MMmodel, Integer> mbDao = helper.getMessageMbDAO();
					MMmodel model = mbDao.queryForId((int) id);
					if (model != null) {
						startMessageDetails(model);
						return;
					}

					RuntimeExceptionDao<MMOtherModel, Integer> otherDao = helper.getMessageOtherDAO();
					MMOtherModel modelOther = otherDao.queryForId((int) id);
					if (modelOther != null) {
						startMessageDetails(modelOther);
						return;
					}
				}
				finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}
		});

		// In SEARCH mode no empty view is set, so a blank search field, for which getCursor
		// returns null, shows no "no data" placeholder.
		if (mType != NetworkingListType.SEARCH) {
			mList.setEmptyView(v.findViewById(R.id.empty_view));
		}

		mSearchEdit = (EditText) v.findViewById(R.id.search_container).findViewById(R.id.search_field);
		mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
		mSearchEdit.addTextChangedListener(editTextWatcher);
		mSearchEdit.setOnTouchListener(mOnTouchListener);

		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) v.findViewById(R.id.networking_list_refresh);
		refresh.setColorScheme(R.color.holo_red_light,
				R.color.holo_green_light,
				R.color.holo_blue_light,
				R.color.holo_orange_light);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// On success the list is re-queried. The spinner is stopped on finish or on
				// cancel, and also by the delayed runnable below if neither has happened after
				// 3000 ms.
				new FetchNetworkingMessagesTask(getActivity(), false, true) {
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							update();
						}
						refresh.setRefreshing(false);
					}

					@Override
					protected void onCancelled() {
						refresh.setRefreshing(false);
					}
				}.execute();

				// Will cause the refreshing icon
				// disappear with 3 sec delay
				refresh.postDelayed(new Runnable() {

					@Override
					public void run() {
						refresh.setRefreshing(false);
					}

				}, 3000);
			}
		});

		// The inline search field is shown only in SEARCH mode. Other modes search through
		// updateSearch.
		v.findViewById(R.id.search_container).setVisibility(mType != NetworkingListType.SEARCH ? View.GONE : View.VISIBLE);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The time zone and the current user id are read before the adapter is built, because the
		// adapter takes the time zone and getCursor uses the user id.
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
		String timeZone;

		try {
			timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
			currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
		}
		finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		// The adapter starts with no cursor and is filled by update in onResume, which runs after
		// this method.
		mAdapter = new NetworkingListAdapter(getActivity(), null, new NetworkingListAdapter.OnFavoriteListener() {
			@Override
			public void onFavoriteAdded(int id) {
				// Same lookup order as the row click: the mb table first, then the other table. An
				// id found in neither changes nothing, but the list is still refreshed and the
				// service still started.
				SQLiteDataHelper helper = getHelperInternal();
				try {
					RuntimeExceptionDao<MMmodel, Integer> mbDao = helper.getMessageMbDAO();
					MMmodel model = mbDao.queryForId(id);
					if (model != null) {
						model.setFavorite(true);
						helper.getMessageMbDAO().createOrUpdate(model);
					}
					else {
						RuntimeExceptionDao<MMOtherModel, Integer> otherDao = helper.getMessageOtherDAO();
						MMOtherModel modelOther = otherDao.queryForId(id);
						if (modelOther != null) {
							modelOther.setFavorite(true);
							helper.getMessageOtherDAO().createOrUpdate(modelOther);
						}
					}
				}
				finally {
					if (helper != null) {
						releaseHelperInternal();
					}
				}

				update();

				// The flag is cleared before the service starts, so the service sees that the
				// favorites have changed.
				Settings.get().putBoolean("favoritesSent", false);

				getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
			}

			@Override
			public void onFavoriteRemoved(int id) {

				SQLiteDataHelper helper = getHelperInternal();
				try {
					RuntimeExceptionDao<MMmodel, Integer> mbDao = helper.getMessageMbDAO();
					MMmodel model = mbDao.queryForId(id);
					if (model != null) {
						model.setFavorite(false);
						helper.getMessageMbDAO().createOrUpdate(model);
					}
					else {
						RuntimeExceptionDao<MMOtherModel, Integer> otherDao = helper.getMessageOtherDAO();
						MMOtherModel modelOther = otherDao.queryForId(id);
						if (modelOther != null) {
							modelOther.setFavorite(false);
							helper.getMessageOtherDAO().createOrUpdate(modelOther);
						}
					}
				}
				finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}

				update();

				Settings.get().putBoolean("favoritesSent", false);

				getActivity().startService(new Intent(getActivity(), FavoritesSendService.class));
			}
		}, getActivity().getIntent().getStringExtra("title"), timeZone);

		mList.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		update();
	}

	public void update() {

		// mAdapter is null until onActivityCreated, so any earlier calls from the text watcher or
		// updateSearch do nothing.
		if (mAdapter != null) {
			mAdapter.changeCursor(getCursor());
		}
	}

	public void updateFragment() {

		// Unlike pull-to-refresh, this re-queries the list whatever the result.
		new FetchNetworkingMessagesTask(getActivity(), false, true) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				update();
			}
		}.execute();
	}

	public void updateSearch(String search) {
		searchUsedInActionBar = true;
		if (!TextUtils.isEmpty(search)) {
			// The text is wrapped for a LIKE match, e.g. "abc" becomes "%abc%". Null or empty
			// input sets the query to null.
			currentQuery = "%"+search+"%";
		}
		else {
			currentQuery = null;
		}
		update();
	}

	private TextWatcher editTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both branches re-query. They differ only in the icon: a cancel icon on the right
			// while there is text, and a search icon on the left when the field is empty.
			if (!mSearchEdit.getText().toString().isEmpty()) {
				mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cancel, 0);
				update();
			} else {
				mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
				update();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Index 2 is the right-hand drawable, which is set only while there is text. A
				// release counts as a tap on it when its x is at least getRight minus the icon
				// width, e.g. with right 500 and width 48 that is x >= 452. The listener returns
				// false, so the EditText still handles the touch.
				Drawable x = mSearchEdit.getCompoundDrawables()[2];
				if (x != null && event.getRawX() >= (mSearchEdit.getRight() - x.getBounds().width())) {
					mSearchEdit.setText("");
					return false;
				}
			}
			return false;
		}
	};

	private Cursor getCursor() {
		//don't allow to show all messages when search mode
		if (mType == NetworkingListType.SEARCH && mSearchEdit.getText().length() == 0) {
			return null;
		}

		SQLiteDataHelper helper = getHelperInternal();

		try {
			Cursor c1;
			Cursor c2;
			String searchString;

			if (searchUsedInActionBar) {
				searchString = currentQuery;
			}
			else {
				// The "%%" in the format are escaped percent signs, so field text "abc" gives
				// "%abc%".
				searchString = String.format("%%%s%%", mSearchEdit.getText().toString());
			}

			c1 = helper.getPreparedQueries().getNetworkingPublicMessages("messages_mb", mType, currentUserId, null, searchString, searchUsedInActionBar, COLUMNS);
			c2 = helper. getPreparedQueries().getNetworkingPublicMessages("messages_other", mType, currentUserId, null, searchString, searchUsedInActionBar, COLUMNS);

			// MergeCursor lists all rows of c1 before those of c2, so mb messages come first.
			return new MergeCursor(new Cursor[]{c1, c2});
		}
		finally {
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Opens the details screen with the message id, type and author id, plus the title passed to
	 * the hosting activity.
	 */
	private void startMessageDetails(MMBasemodel model) {

		Intent intent = new Intent(getActivity(), NetworkingMessageDetails.class);
		intent.putExtra("message_id", model.getId());
		intent.putExtra("message_type", model.getMessageType());
		intent.putExtra("user_id", model.getAuthorId());
		intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
		startActivityForResult(intent, 0);
	}
}
