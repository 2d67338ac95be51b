/*
 * Lists speakers of one event or of the main event, filtered by Mode. setData must come before
 * onCreateView, because the FILTERS layout and the first query depend on it. In FILTERS mode an
 * optional tag list sits above the speakers. Its changes re-run the speaker query through update
 * and push the tag-filter subtitle to the host activity. updateSearch adds a LIKE term to the same
 * query. Every query opens the database helper and releases it in a finally block.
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
import com.zalsano.vanoord.activities.SpeakerDetailsActivity;
import com.zalsano.vanoord.adapters.SpeakersCursorAdapter;
import com.zalsano.vanoord.adapters.TagsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.TagModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Speakers list for one Mode, of one event (eventId, isInEvent) or of the main event. Set the data
 * with setData before the views are created.
 */
public class SpeakersListFragment extends BaseFragment {

	/**
	 * These are the speaker columns read by SpeakersCursorAdapter, sorted by localized full name
	 * in getCursor.
	 */
	private final String[] COLUMNS = new String[] {
			"_id",
			"localizedSpeakerFirstName",
			"localizedSpeakerFullName",
			"insertion",
			"favorite",
			"image",
			"company",
			"position"
	};

	/**
	 * Modes for Speakers list
	 * FULL - all speakers
	 * FAVORITES - favorite speakers
	 * FILTERS - tags and the speakers filtered by them
	 */
	public enum Mode {FULL, FAVORITES, FILTERS}

	private ListView listView;
	private TagsCursorAdapter mTagsAdapter;
	private SpeakersCursorAdapter mSpeakersAdapter;
	private Mode mode = Mode.FULL;
	/**
	 * Only used when isInEvent says the list belongs to that event; the query receives both.
	 */
	private int eventId;
	private boolean isInEvent;
	/**
	 * A "%term%" LIKE pattern, or null when there is no search.
	 */
	private String currentQuery;
	/**
	 * Set by getCursor in FILTERS mode only.
	 */
	private String subTitle;

	/**
	 * Fragments need a public no-argument constructor so the system can re-create them.
	 */
	public SpeakersListFragment() {}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public SpeakersListFragment setData(Mode mode, int eventId, boolean isInEvent) {
		this.mode = mode;
		this.eventId = eventId;
		this.isInEvent = isInEvent;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news_activity, container, false);

		listView = (ListView) v.findViewById(R.id.list_view);
		listView.setEmptyView(v.findViewById(R.id.empty_view));

		// Only the filter mode changes the empty text and may show the tag list.
		if (mode == Mode.FILTERS) {
			((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));

			SQLiteDataHelper helper = getHelperInternal();
			try {
				// Action type 4 is the speaker tag type used throughout this class. When its tags
				// are not visible, the tag list stays hidden and mTagsAdapter stays null.
				if (helper.getPreparedQueries().tagsIsVisible(4, eventId, isInEvent, Global.currentLanguage, false)) {
					ListView tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
					((LinearLayout) tagsList.getParent()).setVisibility(View.VISIBLE);
					mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(helper), 4, eventId, false);
					mTagsAdapter.setListener(tagsListener);
					tagsList.setAdapter(mTagsAdapter);
					tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The row id is the tag id, narrowed to int.
							mTagsAdapter.clickOnItem(view, (int) id);
						}
					});
				}
			} finally {
				if (helper != null) {
					releaseHelperInternal();
				}
			}
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In FILTERS mode with no saved tags, getCursor returns null, so the list shows the "no
		// data by tag" empty view.
		mSpeakersAdapter = new SpeakersCursorAdapter(getActivity(), getCursor());
		listView.setAdapter(mSpeakersAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is the speaker row id. The filter_mode extra tells the details screen whether
			// it was opened from the tag filter.
			getActivity().startActivityForResult(new Intent(getActivity(), SpeakerDetailsActivity.class)
					.putExtra("id", (int) id)
					.putExtra("filter_mode", mode == Mode.FILTERS)
					.putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
		}
	};

	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
		@Override
		public void onChanged() {
			// update runs first, because getCursor recomputes subTitle before the activity is
			// given it.
			update();
			((BaseActivity) getActivity()).setSubTitle(subTitle);
		}
	};

	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();
		try {
			Set<Integer> ids = null;
			if (mode == Mode.FILTERS) {
				// Ids of the speakers that carry one of the saved tags; none saved shows the
				// "no data by tag" empty view.
				ids = helper.getPreparedQueries().tagsByActionType(
						4, null, null, eventId, isInEvent, Global.currentLanguage, true, true, false);
				// The subtitle appears only while at least one saved tag is in effect.
				subTitle = !ids.isEmpty() ? getString(R.string.tags_filter_on) : null;
				if (ids.isEmpty()) {
					return null;
				}
			}
			// The favorites flag, tag ids and search pattern are all applied in one query, sorted
			// with the LOCALIZED collation.
			return helper.getPreparedQueries().getSpeakers(
					Global.currentLanguage,
					eventId,
					isInEvent,
					mode == Mode.FAVORITES,
					ids,
					currentQuery,
					"localizedSpeakerFullName COLLATE LOCALIZED",
					COLUMNS);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	private Cursor getTagsCursor(SQLiteDataHelper helper) {
		// These flags ask for every tag of the speakers, not only the saved ones, so the list
		// offers all tags to choose from.
		HashSet<Integer> tagIds = helper.getPreparedQueries().tagsByActionType(
				4, null, null, eventId, isInEvent, Global.currentLanguage, false, false, false);
		return helper.getPreparedQueries().tagsByIds(
				4, Global.currentLanguage, tagIds, -1, false, false, false, false, TagModel.TAGS_COLUMNS);
	}

	/**
	 * Returns early before onActivityCreated has created the adapter.
	 */
	public void update() {
		if (mSpeakersAdapter == null) {
			return;
		}
		// A null cursor from getCursor empties the list.
		mSpeakersAdapter.changeCursor(getCursor());

		// The tag list is reloaded too, so its cursor follows the current data.
		if (mode == Mode.FILTERS && mTagsAdapter != null) {
			SQLiteDataHelper helper = getHelperInternal();
			try {
				// If the tags are no longer visible, the old tag cursor stays in place.
				if (helper.getPreparedQueries().tagsIsVisible(4, eventId, isInEvent, Global.currentLanguage, false)) {
					mTagsAdapter.changeCursor(getTagsCursor(helper));
				}
			} finally {
				if (helper != null) {
					releaseHelperInternal();
				}
			}
		}
	}

	/**
	 * Wraps the term as "%term%" for a LIKE match. An empty or null term clears the filter.
	 */
	public void updateSearch(String search) {
		// For example, "ann" becomes "%ann%", which matches any speaker value containing "ann".
		currentQuery = !TextUtils.isEmpty(search) ? "%" + search + "%" : null;
		update();
	}

	public String getSubTitle() {
		return subTitle;
	}
}
