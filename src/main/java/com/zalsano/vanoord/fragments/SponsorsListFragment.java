/*
 * Lists sponsors from the local database in a ListView, narrowed by a search term and, in FILTERS
 * mode, by tags. onCreateView builds the tags list only in FILTERS mode and only when
 * tagsIsVisible reports true. onActivityCreated then attaches the sponsors adapter, and update
 * re-queries both cursors whenever the tags or the search term change. getCursor is the only
 * source of the sponsors cursor and also sets subTitle, which the tags listener then passes to the
 * hosting BaseActivity. Every database access borrows the helper with getHelperInternal and gives
 * it back in a finally block.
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
import com.zalsano.vanoord.activities.SponsorDetailsActivity;
import com.zalsano.vanoord.adapters.SponsorsCursorAdapter;
import com.zalsano.vanoord.adapters.TagsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.TagModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Sponsors list for one Mode. Set the mode with setMode before the views are created; it defaults
 * to FULL.
 */
public class SponsorsListFragment extends BaseFragment {

	/**
	 * SponsorsCursorAdapter reads the columns by position: title, id, image.
	 */
	private final String[] COLUMNS = new String[] {
			"localizedSponsorTitle",
			"L._id",
			"image"
	};

	/**
	 * Modes for Sponsors list
	 * FULL - all sponsors
	 * FILTERS - tags and the sponsors filtered by them
	 */
	public enum Mode {FULL, FILTERS}

	/**
	 * Set in onCreateView and used in onActivityCreated, so the adapter can only be attached after
	 * the views exist.
	 */
	private ListView listView;
	private TagsCursorAdapter mTagsAdapter;
	private SponsorsCursorAdapter mSponsorsAdapter;
	/**
	 * Read in onCreateView, getCursor, update and the click handler. Changing it after the views
	 * exist leaves the tags list as it was built.
	 */
	private Mode mode = Mode.FULL;
	/**
	 * LIKE pattern from updateSearch, or null when no term is set. It is passed unchanged to
	 * getSponsors.
	 */
	private String currentQuery;
	/**
	 * Set only by getCursor in FILTERS mode, to the filter-on text or null. In FULL mode it stays
	 * null.
	 */
	private String subTitle;

	public SponsorsListFragment() {}

	public SponsorsListFragment setMode(Mode mode) {
		this.mode = mode;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news_activity, container, false);

		listView = (ListView) v.findViewById(R.id.list_view);
		// The empty view shows whenever the adapter has no rows, including when getCursor returned
		// null.
		listView.setEmptyView(v.findViewById(R.id.empty_view));

		if (mode == Mode.FILTERS) {
			((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));

			SQLiteDataHelper helper = getHelperInternal();
			try {
				// The tags panel is revealed only when this query reports visible tags. Otherwise
				// mTagsAdapter stays null and update never refreshes tags.
				if (helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false)) {
					ListView tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
					((LinearLayout) tagsList.getParent()).setVisibility(View.VISIBLE);
					// The tag cursor is built while the helper is still borrowed, which is why
					// getTagsCursor takes the helper rather than fetching its own.
					mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(helper), 6, 0, false);
					// Tag changes reach tagsListener, which re-runs update so the sponsors list
					// follows them.
					mTagsAdapter.setListener(tagsListener);
					tagsList.setAdapter(mTagsAdapter);
					tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Clicks are forwarded to the adapter with the row id narrowed to int;
							// the adapter decides what a click does.
							mTagsAdapter.clickOnItem(view, (int) id);
						}
					});
				}
			} finally {
				// The helper is released even if a query throws.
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

		// Runs after onCreateView, so listView is set. In FILTERS mode an empty tag set makes
		// getCursor return null and the list starts empty.
		mSponsorsAdapter = new SponsorsCursorAdapter(getActivity(), getCursor());
		listView.setAdapter(mSponsorsAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id from the adapter's cursor is narrowed to int for the details screen, and
			// the host activity's own title extra is passed on. The result returns to the
			// activity, not to this fragment, under request code 10001.
			getActivity().startActivityForResult(new Intent(getActivity(), SponsorDetailsActivity.class)
					.putExtra("id", (int) id)
					.putExtra("filter_mode", mode == Mode.FILTERS)
					.putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
		}
	};

	private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
		@Override
		public void onChanged() {
			// update runs getCursor first, which refreshes subTitle, so the subtitle must be set
			// after it and not before.
			update();
			((BaseActivity) getActivity()).setSubTitle(subTitle);
		}
	};

	private Cursor getCursor() {
		SQLiteDataHelper helper = getHelperInternal();
		try {
			Set<Integer> ids = null;
			// In FULL mode ids stays null and is passed to getSponsors as null.
			if (mode == Mode.FILTERS) {
				ids = helper.getPreparedQueries().tagsByActionType(
						6, null, null, 0, false, Global.currentLanguage, true, true, false);
				// Example: an empty id set clears subTitle and returns null without querying, so
				// the adapter gets no cursor and the empty view shows. A set of two ids sets the
				// filter-on text and narrows getSponsors to those ids.
				subTitle = !ids.isEmpty() ? getString(R.string.tags_filter_on) : null;
				if (ids.isEmpty()) {
					return null;
				}
			}
			// The cursor outlives the helper release in finally; from here on the adapter owns it.
			return helper.getPreparedQueries().getSponsors(Global.currentLanguage, ids, currentQuery, false, COLUMNS);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Builds the tags cursor in two queries: first the tag ids, then the rows for those ids with
	 * TagModel.TAGS_COLUMNS. The caller owns the helper and releases it.
	 */
	private Cursor getTagsCursor(SQLiteDataHelper helper) {
		HashSet<Integer> tagIds = helper.getPreparedQueries().tagsByActionType(
				6, null, null, 0, false, Global.currentLanguage, false, false, false);
		return helper.getPreparedQueries().tagsByIds(
				6, Global.currentLanguage, tagIds, -1, false, false, false, false, TagModel.TAGS_COLUMNS);
	}

	/**
	 * Returns early before onActivityCreated has created the adapter.
	 */
	public void update() {
		if (mSponsorsAdapter == null) {
			return;
		}
		// CursorAdapter.changeCursor closes the old cursor. A null cursor leaves the list empty.
		mSponsorsAdapter.changeCursor(getCursor());

		// Tags are refreshed only if the tags list was built in onCreateView and the tags are
		// still reported visible.
		if (mode == Mode.FILTERS && mTagsAdapter != null) {
			SQLiteDataHelper helper = getHelperInternal();
			try {
				if (helper.getPreparedQueries().tagsIsVisible(6, 0, false, Global.currentLanguage, false)) {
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
		// Example: "bank" becomes "%bank%", while "" and null both become null and drop the term.
		currentQuery = !TextUtils.isEmpty(search) ? "%" + search + "%" : null;
		update();
	}

	public String getSubTitle() {
		return subTitle;
	}
}
