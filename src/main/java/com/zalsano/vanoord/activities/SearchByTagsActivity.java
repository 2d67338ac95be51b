/*
 * Lets the user check tags and shows, grouped into titled sections, every visible item from up to
 * ten modules that is linked to any checked tag. onCreate loads the section titles, the per-module
 * sort orders and the tag list from the database; initUI then wires both lists and runs a first
 * search. Each tag change calls refreshSearchResult, which cancels any running ResultRefresher and
 * starts a new one. That task calls findItems once per module, orders the modules through a
 * TreeMap keyed by the configured sort order, and swaps the result into resultList on the UI
 * thread. allTags and resultList are the very list instances held by the adapters, so both are
 * only ever changed in place. onPerformDiffUpdatedResult reloads the tags after a child screen
 * changes data, then either refreshes the search or closes the screen.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.SearchByTagsAdapter;
import com.zalsano.vanoord.adapters.TagsAdapter;
import com.zalsano.vanoord.adapters.sectionadapter.Sectionizer;
import com.zalsano.vanoord.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseDBModel;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalizationUtils;
import com.zalsano.vanoord.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the search adapter's UpdateListener so that the adapter can ask for the search to be
 * rerun through update().
 */
public class SearchByTagsActivity extends BaseActivity implements SearchByTagsAdapter.UpdateListener {
    /**
     * Intent extra that picks the module set. FILTER_ALL searches every module, FILTER_EXHIBITORS
     * searches only exhibitors and FILTER_SPEAKERS searches only speakers, as ResultRefresher
     * applies it.
     */
    public static final String ARG_FILTER = "filter";
    public static final int FILTER_ALL = 0;
    public static final int FILTER_EXHIBITORS = 1;
    public static final int FILTER_SPEAKERS = 2;

    /**
     * Shared with TagsAdapter as the same instance, so reloads clear and refill it rather than
     * reassign it; the checked flags on these tags drive every search.
     */
    private List<TagModel> allTags;
    /**
     * Backing list of searchByTagsAdapter; only onPostExecute of ResultRefresher and the no-tags
     * branch of refreshSearchResult change it, both on the UI thread.
     */
    private final List<Object> resultList = new ArrayList<>();
    private TagsAdapter tagAdapter;
    private SearchByTagsAdapter searchByTagsAdapter;
    private SimpleSectionAdapter<Object> resultAdapter;
    /**
     * Read once from the intent in onCreate and never changed afterwards.
     */
    private int mFilter = FILTER_ALL;

    /**
     * The search task in flight, if any; it is cancelled when a newer search starts and cleared
     * when it finishes.
     */
    private ResultRefresher currentRefresher;

    private TextView emptyTextView;

    /**
     * Configured sort orders used as TreeMap keys in ResultRefresher: a module with a lower value
     * comes first, and modules with equal values share one key.
     */
    private int orderExhibitors;
    private int orderSponsors;
    private int orderSchedules;
    private int orderNews;
    private int orderUsers;
    private int orderHorecas;
    private int orderTourist;
    private int orderNovelty;
    private int orderFacility;
    private int orderSpeakers;

    /**
     * Section header texts chosen by alphabetSectionizer; each is set to "" when the configured
     * title is null or empty.
     */
    private String scheduleTitle;
    private String newsTitle;
    private String usersTitle;
    private String sponsorsTitle;
    private String exhibitorsTitle;
    private String speakersTitle;
    private String noveltyTitle;
    private String facilityTitle;
    private String touristTitle;
    private String horecasTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller may pass a title; when it is missing or empty, the title stored under
        // look-and-feel id 103 is used instead.
        String title = getIntent().getStringExtra("title");
        // The helper is acquired here and released in finally. Any exception is only printed, and
        // every step after the failing one is skipped, so fields not yet reached keep their
        // defaults (null titles, sort order 0).
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(title) ? dataHelper.getLooknFeelDAO()
                    .queryForId(103).getTitle() : title;
            setTitle(title);
            mFilter = getIntent().getIntExtra(ARG_FILTER, FILTER_ALL);
            // The number passed for each module title is the same action type that findItems uses
            // for that module, e.g. 1 for programs and 62 for users.
            scheduleTitle = !TextUtils.isEmpty(LFUtils.getTitle(1, dataHelper)) ? LFUtils
                    .getTitle(1, dataHelper) : "";
            newsTitle = !TextUtils.isEmpty(LFUtils.getTitle(5, dataHelper)) ? LFUtils
                    .getTitle(5, dataHelper) : "";
            sponsorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(6, dataHelper)) ? LFUtils
                    .getTitle(6, dataHelper) : "";
            exhibitorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(2, dataHelper))
                    ? LFUtils.getTitle(2, dataHelper) : "";
            speakersTitle = !TextUtils.isEmpty(LFUtils.getTitle(4, dataHelper)) ? LFUtils
                    .getTitle(4, dataHelper) : "";
            noveltyTitle = !TextUtils.isEmpty(LFUtils.getTitle(13, dataHelper)) ? LFUtils
                    .getTitle(13, dataHelper) : "";
            facilityTitle = !TextUtils.isEmpty(LFUtils.getTitle(29, dataHelper))
                    ? LFUtils.getTitle(29, dataHelper) : "";
            touristTitle = !TextUtils.isEmpty(LFUtils.getTitle(15, dataHelper))
                    ? LFUtils.getTitle(15, dataHelper) : "";
            horecasTitle = !TextUtils.isEmpty(LFUtils.getTitle(30, dataHelper)) ? LFUtils
                    .getTitle(30, dataHelper) : "";
            usersTitle = !TextUtils.isEmpty(LFUtils.getTitle(62, dataHelper)) ? LFUtils
                    .getTitle(62, dataHelper) : "";

            // Must be filled before initUI, because TagsAdapter is built around this exact list
            // instance.
            allTags = fetchLocalizedTagList(dataHelper);

            // Each sort-order key becomes the TreeMap key for its module when ResultRefresher
            // merges the per-module results.
            orderExhibitors = ConfigUnits.getInt(dataHelper, "exhibSortOrder");
            orderSponsors = ConfigUnits.getInt(dataHelper, "sponsorSortOrder");
            orderSchedules = ConfigUnits.getInt(dataHelper, "programSortOrder");
            orderNews = ConfigUnits.getInt(dataHelper, "newsSortOrder");
            orderHorecas = ConfigUnits.getInt(dataHelper, "horecasSortOrder");
            orderTourist = ConfigUnits.getInt(dataHelper, "touristSortOrder");
            orderNovelty = ConfigUnits.getInt(dataHelper, "noveltySortOrder");
            orderFacility = ConfigUnits.getInt(dataHelper, "facilitySortOrder");
            orderSpeakers = ConfigUnits.getInt(dataHelper, "speakersSortOrder");
            orderUsers = ConfigUnits.getInt(dataHelper, "participantsUsersSortOrder");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        // Runs after the helper is released, whether or not loading succeeded.
        initUI();
    }

    @Override
    public int getContentViewId() {
        return R.layout.search_by_tags;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * Returns the ids of tags in use for one action type in the current language. Only the flag
     * that is true for action type 1 alone varies with the action type; every other argument is
     * fixed. The set form lets callers merge several types without duplicates.
     */
    private HashSet<Integer> getTagsByActionType(int actionType, SQLiteDataHelper helper) {
        HashSet<Integer> ids = new HashSet<Integer>();
        ids.addAll(helper.getPreparedQueries().tagsByActionType(
                actionType,
                null,
                null,
                0,
                null,
                Global.currentLanguage,
                false,
                false,
                actionType == 1,
                false,
                null));
        return ids;
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        BaseAsyncTask<Boolean> task = new BaseAsyncTask<Boolean>() {
            private List<TagModel> newTags;

            @Override
            protected Boolean doInBackground(Void... params) {
                // onPostExecute applies nothing unless this flag is still true when it runs.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(SearchByTagsActivity.this, SQLiteDataHelper.class);
                try {
                    // If the tags are not visible in the current language, the task returns false,
                    // which makes onPostExecute mark the result removed and close the screen.
                    if (!helper.getPreparedQueries().allTagsIsVisible(Global.currentLanguage)) {
                        return false;
                    }
                    // The new list is built apart and swapped in on the UI thread because allTags
                    // is the same list instance held by the tag adapter.
                    List<TagModel> oldTags = new ArrayList<TagModel>(allTags);
                    newTags = fetchLocalizedTagList(helper);

                    // For each tag found in both the old and the new list by id, the checked state
                    // is read again from the saved store. The break stops the inner scan at the
                    // first id match.
                    for (TagModel oldTag : oldTags) {
                        for (TagModel newTag : newTags) {
                            if (oldTag.getId() == newTag.getId()) {
                                boolean found = isSaved(newTag.getId());
                                newTag.setChecked(found);

                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (!diffUpdateRun) {
                    return;
                }
                // Refilling in place keeps TagsAdapter's reference valid; the search then reruns
                // with the checked flags as they were just reloaded.
                if (success) {
                    allTags.clear();
                    allTags.addAll(newTags);
                    tagAdapter.notifyDataSetChanged();
                    refreshSearchResult();
                } else {
                    setResultRemoved();
                    finish();
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == 10001 && resultCode == 10001 && data != null) {
            if (data.getBooleanExtra("favorite_is_changed", false)) {
                refreshSearchResult();
            }
        }
    }

    /**
     * Collects the ids of the tags used by all ten action types into one set, so a tag used by
     * several modules appears only once. It loads those tag rows, filters them by localization and
     * sorts them by order, then by title. Each tag's checked flag is then set from the saved
     * store. This is called from onCreate on the UI thread and from the diff-update task in the
     * background.
     */
    private List<TagModel> fetchLocalizedTagList(SQLiteDataHelper helper) throws SQLException {
        HashSet<Integer> tagIds = getTagsByActionType(5, helper);
        tagIds.addAll(getTagsByActionType(2, helper));
        tagIds.addAll(getTagsByActionType(4, helper));
        tagIds.addAll(getTagsByActionType(1, helper));
        tagIds.addAll(getTagsByActionType(6, helper));
        tagIds.addAll(getTagsByActionType(13, helper));
        tagIds.addAll(getTagsByActionType(29, helper));
        tagIds.addAll(getTagsByActionType(30, helper));
        tagIds.addAll(getTagsByActionType(15, helper));
        tagIds.addAll(getTagsByActionType(62, helper));

        final List<TagModel> tagList = helper.getTagsDAO().queryBuilder()
                .where().in("_id", TextUtils.join(", ", tagIds))
                .query();
        LocalizationUtils.filter(tagList);
        Collections.sort(tagList, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));

        for (TagModel tag : tagList) {
            boolean isSaved = isSaved(tag.getId());
            tag.setChecked(isSaved);
        }

        return tagList;
    }

    /**
     * The tag adapter and the result adapter both need allTags, the titles and the sort orders
     * that onCreate has already loaded. The final search makes tags that were saved as checked
     * show their results at once.
     */
    private void initUI() {

        final ListView tagsListView = (ListView) findViewById(R.id.search_by_tags_tags);
        PinnedSectionListView resultListView = (PinnedSectionListView) findViewById(R.id.found_by_tags);

        SQLiteDataHelper helper = getHelperInternal(this);
        // The header color is used both as the pinned-header shadow and as the section header
        // color passed to SimpleSectionAdapter.
        int headerColor = 0;
        try {
            headerColor = LFUtils.getListHeaderColor(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        resultListView.setShadowColor(headerColor);
        emptyTextView = (TextView) findViewById(R.id.no_data);
        // refreshSearchResult switches this view's text between the no-tag-selected message and
        // the nothing-found message.
        resultListView.setEmptyView(emptyTextView);

        tagAdapter = new TagsAdapter(
                this,
                allTags,
                false,
                1005);
        // Search reruns happen when the adapter calls tagsListener.onChanged.
        tagAdapter.setListener(tagsListener);

        tagsListView.setAdapter(tagAdapter);
        // Row clicks are forwarded to the adapter, which handles the checked state of the tag row.
        tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                tagAdapter.clickOnItem(view);
            }
        });

        searchByTagsAdapter = new SearchByTagsAdapter(this, resultList,
                ConfigUnits.getString(helper, "eventsTimeZone"));
        // The novelty order is given before the first display and again whenever the checked tags
        // are cleared.
        searchByTagsAdapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder());
        // SimpleSectionAdapter inserts header rows between items, so list positions do not match
        // resultList indices; resultClickListener converts between them.
        resultAdapter = new SimpleSectionAdapter<>(this, searchByTagsAdapter, R.layout.list_header, R.id.title,
                alphabetSectionizer, headerColor, R.id.divider, false);
        resultListView.setAdapter(resultAdapter);

        resultListView.setOnItemClickListener(resultClickListener);

        // From here on resultAdapter and emptyTextView exist, which refreshSearchResult needs
        // because it uses them without null checks.
        refreshSearchResult();
    }

    /**
     * Any change to a tag's checked state reruns the search.
     */
    private TagsAdapter.TagsListener tagsListener = new TagsAdapter.TagsListener() {

        @Override
        public void onChanged() {
            refreshSearchResult();
        }
    };

    /**
     * Maps the tapped list position, which counts header rows, back to a resultList index, then
     * opens the detail screen for the item's model class.
     */
    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int actualPosition = resultAdapter.getIndexForPosition(position);
            Object item = resultList.get(actualPosition);
            // The checks are independent ifs, but each result item is of one model class, so at
            // most one of them matches. Every screen except the sponsor screen is started with
            // request 10001, so onActivityResult gets its outcome.
            if (item instanceof ProgramModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, ProgramDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId()), 10001);
            }
            if (item instanceof NewsModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, NewsDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId()), 10001);
            }
            if (item instanceof NoveltiesModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, NoveltyDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId()), 10001);
            }
            if (item instanceof FacilityModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, FacilityDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId()), 10001);
            }
            if (item instanceof TouristInfoModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this, TouristInfoDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId())
                        .putExtra("came_from_other_module", true), 10001);
            }
            // The profile screen gets the event id forwarded from this screen's own intent (0 when
            // absent), plus the users section title.
            if (item instanceof MMUserModel) {
                Intent intent = new Intent(SearchByTagsActivity.this, NetworkingProfileActivity.class)
                        .putExtra("event_id", getIntent().getIntExtra("event_id", 0))
                        .putExtra("user_id", ((BaseDBModel) item).getId())
                        .putExtra("current_user_from_list", true)
                        .putExtra("title", usersTitle);
                startActivityForResult(intent, 10001);
            }
            if (item instanceof HorecasModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this,
                                HorecasDetailsActivity.class).putExtra("id", ((BaseDBModel) item).getId()),
                        10001);
            }
            if (item instanceof ExhibitorModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this,
                        ExhibitorDetailsActivity.class).putExtra("id", ((BaseDBModel) item).getId()),
                        10001);
            }
            if (item instanceof SpeakerModel) {
                startActivityForResult(new Intent(SearchByTagsActivity.this,
                                SpeakerDetailsActivity.class).putExtra("id", ((BaseDBModel) item).getId()),
                        10001);
            }
            // Sponsors are opened with startActivity, so their screen returns no result to
            // onActivityResult.
            Intent intent = null;
            if (item instanceof SponsorModel) {
                intent = new Intent(SearchByTagsActivity.this, SponsorDetailsActivity.class)
                        .putExtra("id", ((BaseDBModel) item).getId());
            }

            if (intent != null && item instanceof BaseDBModel) {
                startActivity(intent);
            }
        }
    };

    /**
     * Must run on the UI thread after initUI. Cancelling the previous task makes it stop at its
     * next isCancelled check between modules. The checked tags are copied into a new list, so the
     * task works on a snapshot of the selection at call time.
     */
    public void refreshSearchResult() {
        if (currentRefresher != null) {
            currentRefresher.cancel(true);
            currentRefresher = null;
        }
        final List<TagModel> checkedTags = new ArrayList<>();

        for (TagModel tag : allTags) {
            if (tag.isChecked()) {
                checkedTags.add(tag);
            }
        }
        // With no tag checked, the results are cleared at once and no task is started. The empty
        // view then shows the no-data-by-tag message instead of the nothing-to-show message.
        if (checkedTags.isEmpty()) {
            resultList.clear();
            if (searchByTagsAdapter != null) {
                searchByTagsAdapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder());
            }
            resultAdapter.notifyDataSetChanged();
            emptyTextView.setText(getString(R.string.no_data_by_tag));
            return;
        }
        emptyTextView.setText(getString(R.string.nothing_to_show));
        currentRefresher = new ResultRefresher(checkedTags);
        currentRefresher.execute();
    }

    /**
     * Returns the items of one action type that are linked to any of the given tags, so checked
     * tags combine as a union. The item ids are gathered tag by tag, so an id linked to two
     * checked tags is loaded twice. The HashSet then merges such loads only as far as the models'
     * equals and hashCode treat them as equal. This runs on the ResultRefresher background thread.
     * An exception is printed, and the items collected before it are still sorted and returned.
     */
    private ArrayList<Object> findItems(int actionType, List<TagModel> tags) {
        HashSet<Object> itemsSet = new HashSet<>();

        SQLiteDataHelper helper = getHelperInternal(this);

        try {
            List<TagsRelations> relation = new ArrayList<>();

            for (TagModel tag : tags) {
                relation.addAll(helper.getTagsRelationsDAO().queryBuilder()
                        .distinct().selectColumns("itemId")
                        .where().eq("tagId", tag.getId())
                        .and()
                        .eq("actionType", actionType).query());
            }

            for (TagsRelations tagsRelations : relation) {
                BaseDBModel model = null;
                int itemId = tagsRelations.getItemId();
                // An action type not listed here leaves model null, so that relation is skipped.
                switch (actionType) {
                    case 2:
                        model = helper.getExhibitorsDAO().queryForId(itemId);
                        break;
                    case 4:
                        model = helper.getSpeakersDAO().queryForId(itemId);
                        break;
                    case 1:
                        model = helper.getProgramsDAO().queryForId(itemId);
                        break;
                    case 6:
                        model = helper.getSponsorsDAO().queryForId(itemId);
                        break;
                    case 5:
                        model = helper.getNewsDAO().queryForId(itemId);
                        break;
                    case 13:
                        model = helper.getNoveltiesDAO().queryForId(itemId);
                        break;
                    case 29:
                        model = helper.getFacilitiesDao().queryForId(itemId);
                        break;
                    case 30:
                        model = helper.getHorecasDao().queryForId(itemId);
                        break;
                    case 15:
                        model = helper.getTouristDAO().queryForId(itemId);
                        break;
                    case 62:
                        model = helper.getMMUserDAO().queryForId(itemId);
                        break;
                }

                // Keeps only visible items. It also drops private programs, sponsors that are not
                // on the list and hidden users. The casts match the model class that the action
                // type selected above.
                if (model != null && ((BaseLocalizableModel) model).isVisible()
                        && !(actionType == 1 && ((ProgramModel) model).isPrivate())
                        && !(actionType == 6 && !((SponsorModel) model).isOnList())
                        && !(actionType == 62 && ((MMUserModel) model).isHidden())) {

                    itemsSet.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        ArrayList<Object> results = new ArrayList<>();
        results.addAll(itemsSet);

        // Programs sort by start time, then title. News sorts newest first, then by title.
        // Novelties sort by order, then title. Speakers use their own compareTo and users their
        // current name. Exhibitors, sponsors, tourist info, facilities and horecas sort by title.
        switch (actionType) {
            case 1:
                Collections.sort(results, ProgramModel.getComparator(
                        ProgramModel.SortParameter.BY_START_TIME, ProgramModel.SortParameter.BY_TITLE));
                break;
            case 5:
                Collections.sort(results, NewsModel.getComparator(
                        NewsModel.SortParameter.BY_DATE_DESC, NewsModel.SortParameter.BY_TITLE));
                break;
            case 13:
                Collections.sort(results, NoveltiesModel.getComparator(
                        NoveltiesModel.SortParameter.BY_ORDER, NoveltiesModel.SortParameter.BY_TITLE));
                break;
            case 4:
                Collections.sort(results, new Comparator<Object>() {
                    @Override
                    public int compare(Object object1, Object object2) {
                        return ((SpeakerModel) object1).compareTo((SpeakerModel) object2);
                    }
                });
                break;
            case 62:
                Collections.sort(results, MMUserModel.getComparator(MMUserModel.SortParameter.BY_CURRENT_NAME));
                break;
            default:
                Collections.sort(results, new ByTitleComparator());
                break;
        }
        return results;
    }

    /**
     * Compares localized titles ignoring case; both arguments must be BaseLocalizableModel
     * instances.
     */
    public static class ByTitleComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            return ((BaseLocalizableModel) lhs).getTitle()
                    .compareToIgnoreCase(((BaseLocalizableModel) rhs).getTitle());
        }
    }

    /**
     * Orders newer entries first: created times 200 and 100 put the 200 entry ahead. Equal times
     * fall back to a case-insensitive text comparison. getCreated must not return null, since both
     * values are unboxed.
     */
    public static class ConnectMessageComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            MMBasemodel match1 = (MMBasemodel) lhs;
            Long time1 = match1.getCreated();
            MMBasemodel match2 = (MMBasemodel) rhs;
            Long time2 = match2.getCreated();
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            }
            return match1.getText().compareToIgnoreCase(match2.getText());
        }
    }

    /**
     * Picks the section header from the item's model class, not from its text; an item of any
     * other class gets an empty title.
     */
    private Sectionizer<Object> alphabetSectionizer = new Sectionizer<Object>() {
        @Override
        public String getSectionTitleForItem(Object item) {
            if (item instanceof ProgramModel) {
                return scheduleTitle;
            } else if (item instanceof NewsModel) {
                return newsTitle;
            } else if (item instanceof SponsorModel) {
                return sponsorsTitle;
            } else if (item instanceof ExhibitorModel) {
                return exhibitorsTitle;
            } else if (item instanceof SpeakerModel) {
                return speakersTitle;
            } else if (item instanceof NoveltiesModel) {
                return noveltyTitle;
            } else if (item instanceof FacilityModel) {
                return facilityTitle;
            } else if (item instanceof HorecasModel) {
                return horecasTitle;
            } else if (item instanceof TouristInfoModel) {
                return touristTitle;
            } else if (item instanceof MMUserModel) {
                return usersTitle;
            }
            return "";
        }
    };

    /**
     * Searches all the modules allowed by mFilter for the given tags in the background and hands
     * the combined list to the UI thread.
     */
    private class ResultRefresher extends BaseAsyncTask<Void> {
        private List<TagModel> checkedTags;
        private final List<Object> newResults = new ArrayList<>();

        private ResultRefresher(List<TagModel> checkedTags) {
            this.checkedTags = checkedTags;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // keyed by the configured sort order, so sections come out in that order
            Map<Integer, ArrayList<Object>> results = new TreeMap<Integer, ArrayList<Object>>() {
                @Override
                public ArrayList<Object> put(Integer key, ArrayList<Object> value) {
                    // modules sharing a sort order are kept together under one key
                    ArrayList<Object> existing = get(key);
                    if (existing == null) {
                        return super.put(key, value);
                    }
                    existing.addAll(value);
                    return existing;
                }
            };

            // isCancelled is checked between module queries, so a search that a newer one has
            // replaced stops before its next database pass.
            if (isCancelled()) {
                return null;
            }
            // Exhibitors are searched for FILTER_ALL and FILTER_EXHIBITORS, speakers for
            // FILTER_ALL and FILTER_SPEAKERS, and all the other modules only for FILTER_ALL.
            if (mFilter == FILTER_ALL || mFilter == FILTER_EXHIBITORS) {
                results.put(orderExhibitors, findItems(2, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                // Example: with sponsor order 1 and both exhibitor and program order 2, the output
                // is sponsors first, then exhibitors followed by programs. Within one key, modules
                // keep the order in which they were put.
                results.put(orderSponsors, findItems(6, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderSchedules, findItems(1, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderNews, findItems(5, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderHorecas, findItems(30, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderTourist, findItems(15, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderNovelty, findItems(13, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }
            if (mFilter == FILTER_ALL) {
                results.put(orderFacility, findItems(29, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }

            if (mFilter == FILTER_ALL || mFilter == FILTER_SPEAKERS) {
                results.put(orderSpeakers, findItems(4, checkedTags));
            }

            if (mFilter == FILTER_ALL) {
                results.put(orderUsers, findItems(62, checkedTags));
            }

            if (isCancelled()) {
                return null;
            }

            // Builds the new results on the background thread; the shared list is replaced and
            // the adapter told together in onPostExecute.
            for (ArrayList<Object> result : results.values()) {
                newResults.addAll(result);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the reference first lets the next refresh start without cancelling a task
            // that has already finished.
            currentRefresher = null;
            // Replaced in place because searchByTagsAdapter and resultClickListener read this same
            // list instance.
            resultList.clear();
            resultList.addAll(newResults);
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the novelty order available in the current language and passes it to the search
     * adapter.
     */
    private int getAvailableNoveltyOrder() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            return helper.getPreparedQueries().getAvailableNoveltyOrder(Global.currentLanguage);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Tells whether a tag is stored as checked under 1005, the same value TagsAdapter is built
     * with. It is called both on the UI thread and from the diff-update background task.
     */
    private boolean isSaved(int tagId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().isTagSaved(tagId, 1005, 0, false);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Callback from SearchByTagsAdapter that reruns the search with the current checked tags.
     */
    @Override
    public void update() {
        refreshSearchResult();
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
