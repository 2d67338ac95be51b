/*
 * Lists news articles in one of three modes, chosen with setMode before the views are created. In
 * FILTERS mode a tag list is also shown when tagsIsVisible allows it. Changing a tag calls update,
 * which re-queries both news and tags and then pushes the subtitle to the activity. The news query
 * combines favorite mode, the "personalNewsEnabled" setting, the tag ids in FILTERS mode and the
 * pattern from updateSearch. Tapping an article opens NewsDetailsActivity for a result.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.NewsDetailsActivity;
import com.zalsano.vanoord.adapters.NewsCursorAdapter;
import com.zalsano.vanoord.adapters.TagsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.utils.ConfigUnits;

import java.util.HashSet;
import java.util.Set;

public class NewsListFragment extends BaseFragment {

	private final String[] COLUMNS = new String[] {
			"_id",
			"localizedNewsTitle",
			"localizedNewsBriefDescription",
			"localizedNewsFullDescription",
			"date_column",
			"image",
			"favorite"
	};

	/**
	 * Modes for News list
	 * FULL - News list with all articles
	 * FAVORITE - News list with favorite articles
	 * FILTERS - News list with tags and articles filtered by them
	 */
	public enum Mode {FULL, FAVORITE, FILTERS}

	private ListView listView;
	private TagsCursorAdapter mTagsAdapter;
	private NewsCursorAdapter mNewsAdapter;
	private ListView tagsList;
	private LinearLayout tagsContainer;
	/**
	 * The mode is held only in this field, not in the arguments, and defaults to FULL.
	 */
	private Mode mode = Mode.FULL;
	private String currentQuery;
	/**
	 * Set only by getCursor in FILTERS mode, and null when no tag ids are returned.
	 */
	private String subTitle;

	public NewsListFragment() {}

	public NewsListFragment setMode(Mode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.news_activity, container, false);

		listView = (ListView) v.findViewById(R.id.list_view);
		listView.setEmptyView(v.findViewById(R.id.empty_view));

		if (mode == Mode.FILTERS) {
			((TextView)v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
		}

		SQLiteDataHelper helper = getHelperInternal();

		try {
			if (mode == Mode.FILTERS) {
				// The tag list is only set up when this check passes. Otherwise mTagsAdapter stays
				// null and update skips the tag refresh.
				if (helper.getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false)) {
					tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
					tagsContainer = (LinearLayout)(tagsList.getParent());
					tagsContainer.setVisibility(View.VISIBLE);
					mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(helper), 5, -1, false);
					mTagsAdapter.setListener(tagsListener);
					tagsList.setAdapter(mTagsAdapter);
					tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The row id is handed to the adapter, which reports changes back
							// through tagsListener.
							mTagsAdapter.clickOnItem(view, (int) id);
						}
					});
				}
			}
		}
		finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getCursor can return null in FILTERS mode, leaving the list on its empty view.
		mNewsAdapter = new NewsCursorAdapter(getActivity(), getCursor());

		listView.setAdapter(mNewsAdapter);

		listView.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The result is requested by the activity with code 10001, so it is delivered to the
			// activity rather than to this fragment.
			getActivity().startActivityForResult(new Intent(getActivity(), NewsDetailsActivity.class)
					.putExtra("id", (int) id)
					.putExtra("filter_mode", mode == Mode.FILTERS)
					.putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
		}
	};

	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {

		@Override
		public void onChanged() {
			// update runs getCursor, which recomputes subTitle before it is sent to the activity.
			update();
			((BaseActivity)getActivity()).setSubTitle(subTitle);
		}
	};

	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();

		try {
			Set<Integer> tagIds = null;

			if (mode == Mode.FILTERS) {
				tagIds = helper.getPreparedQueries().tagsByActionType(
						5, null, null, 0,
						false, Global.currentLanguage, true, true, false);

				// An empty tag set clears the subtitle and returns a null cursor, so the list
				// shows the no_data_by_tag text set in onCreateView.
				subTitle = !tagIds.isEmpty() ? getString(R.string.tags_filter_on): null;

				if (tagIds.isEmpty()) {
					return null;
				}
			}

			// The tag ids are passed only in FILTERS mode. currentQuery is null unless
			// updateSearch was given non-empty text.
			return helper.getPreparedQueries().getNews(
					5,
					mode == Mode.FAVORITE,
					true, ConfigUnits.getBoolean(helper, "personalNewsEnabled"),
					Global.currentLanguage,
					mode == Mode.FILTERS ? tagIds : null,
					currentQuery,
					COLUMNS);
		}
		finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	private Cursor getTagsCursor(SQLiteDataHelper helper) {

		// First collects the tag ids, then loads the rows for those ids with the standard tag
		// columns.
		HashSet<Integer> tagIds = helper.getPreparedQueries().tagsByActionType(
				5, null, null, 0,
				false, Global.currentLanguage, false, false, false);

		return helper.getPreparedQueries().tagsByIds(
				5, Global.currentLanguage, tagIds, -1,
				false, false, false, false, TagModel.TAGS_COLUMNS);
	}


	public void update() {

		// The adapter is null until onActivityCreated, so earlier calls are ignored.
		if (mNewsAdapter == null) {
			return;
		}

		mNewsAdapter.changeCursor(getCursor());

		if (mode == Mode.FILTERS) {

			SQLiteDataHelper helper = getHelperInternal();

			try {
				if (mTagsAdapter != null) {
					// Visibility is checked again; if tags are no longer visible, the old tag
					// cursor stays in place.
					if (helper.getPreparedQueries().tagsIsVisible(5, 0, false, Global.currentLanguage, false)) {
						mTagsAdapter.changeCursor(getTagsCursor(helper));
					}
				}
			}
			finally {
				if (helper != null) {
					releaseHelperInternal();
				}
			}
		}
	}

	public void updateSearch(String search) {
		if (!TextUtils.isEmpty(search)) {
			// For example, "port" becomes "%port%". Null or empty input clears the query.
			currentQuery = "%"+search+"%";
		}
		else {
			currentQuery = null;
		}
		update();
	}

	public String getSubTitle() {
		return subTitle;
	}
}
