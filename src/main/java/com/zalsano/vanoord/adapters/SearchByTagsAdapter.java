/*
 * Binds a mixed list of search results to rows of a single layout that holds one section per
 * result kind. For each row, getView hides every section of a localizable model, then fills and
 * shows the sections whose type checks match the item; MMmodel items get the connect section
 * instead. The constructor reads config flags, the two favorite colors and the current user id
 * from the database once, and every later bind reuses them. Favorite stars carry the record id as
 * their view id and the row's SearchWrapper as their tag, so the shared click listeners can reload
 * the record, flip its flag, repaint the star, save it and notify the host. Exhibitor and sponsor
 * locations are queried on background threads and handed back through Handlers, which fill
 * per-adapter caches so later binds of the same id skip the query.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseDBModel;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.MMBasemodel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchByTagsAdapter extends ArrayAdapter<Object> {
    /**
     * Location text per exhibitor id, with three states read by getView: no entry (null) means not
     * resolved yet and starts a resolver thread, an empty string means resolved with no location
     * so the sub-title is hidden, and any other text is shown. Only exhibitorsHandler writes it,
     * and only when the sub-title still carries the id the result was fetched for.
     */
    private final SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<String>();
    /**
     * Same three-state cache as exhibitorsLocationCache, keyed by sponsor id and written only by
     * sponsorsHandler.
     */
    private final SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<String>();
    /**
     * The same List reference handed to the ArrayAdapter superclass; getView reads items from it
     * directly by position.
     */
    private final List<Object> list;
    private LayoutInflater inflater = null;
    /**
     * Time zone passed to DateUtils.format for connect-row dates only; program times are formatted
     * with null in that argument.
     */
    private String timeZone;
    /**
     * The host Context cast to UpdateListener in the constructor; each favorite listener calls
     * update() after saving its change.
     */
    private UpdateListener updateListener;

    /**
     * When true, program rows hide their favorite star; it has no effect on other result kinds.
     */
    private boolean isExternalFavoritesEnabled;
    /**
     * Turns the novelty visited-status badge on; when false the badge is hidden for every novelty
     * row.
     */
    private boolean isNoveltyVisitedEnabled;
    /**
     * Id returned by NetworkingUtils.ensureSelfUserExist at construction; a user row whose id
     * equals it gets no favorite star.
     */
    private int currentUserId;
    /**
     * Picks between the three-level and two-level novelty badge in getView.
     */
    private boolean isShowNextNovelty;
    /**
     * Compared against each unvisited novelty's order to pick badge level 2 or 3. It starts at 0
     * and only changes through the setter; rows read it when they are bound, so a new value shows
     * on a row only at its next getView.
     */
    private int availableNoveltyOrder;

    public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
        this.availableNoveltyOrder = availableNoveltyOrder;
    }

    public int getAvailableNoveltyOrder() {
        return availableNoveltyOrder;
    }

    /**
     * Star colors fetched once from LFUtils.getFavoriteListColor with true for the active color
     * and false for the inactive one; every star in every section is painted with one of these
     * two.
     */
    private int favoriteActive;
    private int favoriteInactive;

    /**
     * Scratch slot written by every favorite click listener with the record it just loaded; all
     * listeners share it, so it only ever holds the last record clicked.
     */
    private BaseDBModel model;

    /**
     * Requires the Context to implement UpdateListener and throws IllegalArgumentException
     * otherwise; the check runs after super and the inflater are set up but before any database
     * access. The database helper is released in the finally block, so the helper reference count
     * stays balanced even when one of the config reads throws.
     */
    public SearchByTagsAdapter(Context context, List<Object> list, String tz) {
        super(context, R.layout.search_by_tag_list_row, list);
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.timeZone = tz;

        if (!(context instanceof UpdateListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        updateListener = (UpdateListener) context;


        // OpenHelperManager counts getHelper calls, and each one must be matched by releaseHelper;
        // every method in this adapter that touches the database follows this same acquire, try,
        // release-in-finally shape.
        SQLiteDataHelper database = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(database, "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, database, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, database, context);
            isNoveltyVisitedEnabled = ConfigUnits.getBoolean(database, "isVisitedNoveltyFunctionalityEnabled");
            isShowNextNovelty = ConfigUnits.getBoolean(database, "isShowNextNovelty");
            currentUserId = NetworkingUtils.ensureSelfUserExist(database);
        } finally {
            if (database != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Recycles convertView when given: its tag holds the SearchWrapper created when the row was
     * first inflated, so child views are looked up only once per row. The per-type blocks below
     * are separate if statements rather than an else-if chain, so every block whose instanceof
     * check matches runs for the same item. An item that is neither a BaseLocalizableModel nor an
     * MMmodel returns the row with its sections as they were last set.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;

        SearchWrapper searchWrapper;

        if (convertView == null) {
            row = inflater.inflate(R.layout.search_by_tag_list_row, parent, false);
            searchWrapper = new SearchWrapper(row);
            row.setTag(searchWrapper);
        } else {
            row = convertView;
            searchWrapper = (SearchWrapper) row.getTag();
        }

        if (list.get(position) instanceof BaseLocalizableModel) {

            // Hiding all twelve sections first lets a recycled row that last showed, say, a
            // speaker show only the new item's section; each type block below turns its own
            // section back on.
            searchWrapper.getExhibitorView().setVisibility(View.GONE);
            searchWrapper.getProgramsView().setVisibility(View.GONE);
            searchWrapper.getNewsView().setVisibility(View.GONE);
            searchWrapper.getSponsorsView().setVisibility(View.GONE);
            searchWrapper.getSpeakersView().setVisibility(View.GONE);
            searchWrapper.getConnectView().setVisibility(View.GONE);
            searchWrapper.getNoveltiesView().setVisibility(View.GONE);
            searchWrapper.getFacilityView().setVisibility(View.GONE);
            searchWrapper.getHorecasView().setVisibility(View.GONE);
            searchWrapper.getTouristView().setVisibility(View.GONE);
            searchWrapper.getTouristBView().setVisibility(View.GONE);
            searchWrapper.getUsersView().setVisibility(View.GONE);

            BaseLocalizableModel model = (BaseLocalizableModel) list.get(position);

            if (model instanceof ProgramModel) {

                int id = model.getId();

                // A new SimpleDateFormat is built per bind in the locale named by
                // Global.currentLanguage; the pattern gives day, full month name and year, which
                // is then lowercased.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage));
                String date = sdf.format(((ProgramModel) model).getStartTime()).toLowerCase();

                // Start and end times use the SCHEDULE style with false and a null time zone,
                // unlike connect rows, which pass the adapter's timeZone.
                String startTime = DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, ((ProgramModel) model).getStartTime(), false, null, Global.currentLanguage);
                String endTime = DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, ((ProgramModel) model).getEndTime(), false, null, Global.currentLanguage);

                // Title layout is "date | start - end", for instance a lowercased date followed by
                // " | " and the two SCHEDULE-formatted times joined by " - "; the program's own
                // title goes in the sub-title line.
                searchWrapper.getProgramTitle().setText(String.format("%s | %s - %s", date, startTime, endTime));
                searchWrapper.getProgramSubTitle().setText(model.getTitle());
                searchWrapper.getProgramsView().setVisibility(View.VISIBLE);

                // The star is hidden when external favorites are on or the program is general;
                // programFavoriteClickListener also returns early for general programs, so both
                // paths refuse to toggle them.
                if (isExternalFavoritesEnabled || ((ProgramModel) model).isGeneral()) {
                    searchWrapper.getProgramFavorite().setVisibility(View.GONE);
                } else {
                    searchWrapper.getProgramFavorite().setVisibility(View.VISIBLE);
                    searchWrapper.getProgramFavorite().setTag(searchWrapper);
                    // The star's view id is replaced with the record id so the click listener can
                    // query the record by v.getId(). The wrapper already cached the star on the
                    // first getProgramFavorite call, so later getters never search by
                    // R.id.favorite again after the id changes.
                    searchWrapper.getProgramFavorite().setId(id);
                    searchWrapper.getProgramFavorite().setOnClickListener(programFavoriteClickListener);
                    searchWrapper.getProgramFavorite().setColor(((ProgramModel) model).isFavorite() ? favoriteActive : favoriteInactive);
                }

                int image = model.getImageId();

                // The image view's tag remembers the last image id requested for it; a load is
                // started only when that id changes. Example: a recycled row tagged 17 bound to an
                // item with image 17 keeps its bitmap, while an item with image 42 clears the
                // bitmap, starts a load for 42 and retags the view to 42.
                if (searchWrapper.getProgramImage().getTag() == null || ((Integer) searchWrapper.getProgramImage().getTag()) != image) {
                    // Clearing the bitmap first stops the previous item's picture from showing
                    // while the new one loads asynchronously.
                    searchWrapper.getProgramImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getProgramImage(), image);
                    searchWrapper.getProgramImage().setTag(image);
                }
            }

            if (model instanceof ExhibitorModel) {
                int id = model.getId();
                searchWrapper.getExhibitorTitle().setText(model.getTitle());

                // Tag and id are set the same way as on the program star: the tag lets the
                // listener reach this row's star, and the id is the record to reload.
                searchWrapper.getExhibitorFavorite().setTag(searchWrapper);
                searchWrapper.getExhibitorFavorite().setId(id);
                searchWrapper.getExhibitorFavorite().setOnClickListener(exhibitorFavoriteClickListener);
                searchWrapper.getExhibitorFavorite().setColor(((ExhibitorModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                int image = model.getImageId();

                if (searchWrapper.getExhibitorImage().getTag() == null || ((Integer) searchWrapper.getExhibitorImage().getTag()) != image) {
                    searchWrapper.getExhibitorImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getExhibitorImage(), image);
                    searchWrapper.getExhibitorImage().setTag(image);
                }

                // Tagging the sub-title with the exhibitor id lets exhibitorsHandler drop a
                // location that arrives after this row has been recycled for a different
                // exhibitor.
                searchWrapper.getExhibitorSubTitle().setTag(id);

                // A cache hit, including the empty string, is applied at once; only a missing
                // entry starts a background lookup.
                String location = exhibitorsLocationCache.get(id);

                if (location != null) {
                    if (TextUtils.isEmpty(location)) {
                        searchWrapper.getExhibitorSubTitle().setVisibility(View.GONE);
                    } else {
                        searchWrapper.getExhibitorSubTitle().setVisibility(View.VISIBLE);
                        searchWrapper.getExhibitorSubTitle().setText(location);
                    }
                } else {
                    // A thread is started on every cache miss, so binding the same exhibitor again
                    // before its first result arrives starts another lookup for the same id. Until
                    // the result comes back, the sub-title keeps whatever text and visibility the
                    // recycled row had.
                    ExhibitorsLocationResolver exhibitorsLocationResolver = new ExhibitorsLocationResolver(searchWrapper.getExhibitorSubTitle(), id);
                    exhibitorsLocationResolver.start();
                }

                searchWrapper.getExhibitorView().setVisibility(View.VISIBLE);
            }

            // Sponsor rows have no favorite star; otherwise they follow the exhibitor pattern,
            // with their own cache, resolver and handler.
            if (model instanceof SponsorModel) {
                int id = model.getId();
                searchWrapper.getSponsorsTitle().setText(model.getTitle());

                int image = model.getImageId();

                if (searchWrapper.getSponsorsImage().getTag() == null || ((Integer) searchWrapper.getSponsorsImage().getTag()) != image) {
                    searchWrapper.getSponsorsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getSponsorsImage(), image);
                    searchWrapper.getSponsorsImage().setTag(image);
                }

                String location = sponsorsLocationCache.get(id);

                // The tag is set before any resolver starts, so the handler's tag comparison
                // always sees the id of the current bind.
                searchWrapper.getSponsorsSubTitle().setTag(id);

                if (location != null) {
                    if (TextUtils.isEmpty(location)) {
                        searchWrapper.getSponsorsSubTitle().setVisibility(View.GONE);
                    } else {
                        searchWrapper.getSponsorsSubTitle().setVisibility(View.VISIBLE);
                        searchWrapper.getSponsorsSubTitle().setText(location);
                    }
                } else {
                    // The lookup on a cache miss runs on a new thread and reports back through
                    // sponsorsHandler.
                    SponsorsLocationResolver sponsorsLocationResolver = new SponsorsLocationResolver(searchWrapper.getSponsorsSubTitle(), id);
                    sponsorsLocationResolver.start();
                }

                searchWrapper.getSponsorsView().setVisibility(View.VISIBLE);
            }

            if (model instanceof NewsModel) {
                int id = model.getId();

                searchWrapper.getNewsFavorite().setTag(searchWrapper);
                searchWrapper.getNewsFavorite().setId(id);
                searchWrapper.getNewsFavorite().setOnClickListener(newsFavoriteClickListener);
                searchWrapper.getNewsFavorite().setColor(((NewsModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                // Unlike the other kinds, the news date goes in the sub-title line and the news
                // title in the title line.
                searchWrapper.getNewsTitle().setText(((NewsModel) model).getTitle());
                // The abbreviated-month pattern is used; some locales end abbreviated month names
                // with a period, which the replaceAll below strips after lowercasing.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage));

                String title = sdf.format(((NewsModel) model).getDate()).toLowerCase();


                // The regex "\\." matches a literal dot, so every period in the formatted date is
                // removed, not just the one after the month.
                searchWrapper.getNewsSubTitle().setText(title.replaceAll("\\.", ""));

                int image = model.getImageId();
                if (searchWrapper.getNewsImage().getTag() == null || ((Integer) searchWrapper.getNewsImage().getTag()) != image) {
                    searchWrapper.getNewsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getNewsImage(), image);
                    searchWrapper.getNewsImage().setTag(image);
                }

                searchWrapper.getNewsView().setVisibility(View.VISIBLE);
            }

            if (model instanceof MMUserModel) {
                int id = model.getId();

                searchWrapper.getUsersFavorite().setTag(searchWrapper);
                searchWrapper.getUsersFavorite().setId(id);
                searchWrapper.getUsersFavorite().setOnClickListener(usersFavoriteClickListener);
                searchWrapper.getUsersFavorite().setColor(((MMUserModel) model).isFavorite() ? favoriteActive : favoriteInactive);
                // The star is still wired up but hidden when the row is the current user, so
                // nobody can favorite their own profile from this list.
                searchWrapper.getUsersFavorite().setVisibility(id == currentUserId ? View.GONE : View.VISIBLE);

                searchWrapper.getUsersTitle().setText(((MMUserModel) model).getCurrentName(false));

                // Sub-title is the position, then ", " and the company if it is non-empty.
                // Example: position "Chair" and company "Board" give "Chair, Board"; an empty
                // position with company "Board" gives "Board" because the separator is skipped at
                // length 0; both empty hides the sub-title.
                StringBuilder sb = new StringBuilder();
                sb.append(((MMUserModel) model).getPosition());

                String company = ((MMUserModel) model).getCompany();

                if (!TextUtils.isEmpty(company)) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(company);
                }


                // The sub-title is shown only when the built text is non-empty, and hidden
                // otherwise so a recycled row doesn't keep an old subtitle.
                if (!TextUtils.isEmpty(sb.toString())) {
                    searchWrapper.getUsersSubTitle().setText(sb);
                    searchWrapper.getUsersSubTitle().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getUsersSubTitle().setVisibility(View.GONE);
                }

                int image = model.getImageId();
                if (searchWrapper.getUsersImage().getTag() == null || ((Integer) searchWrapper.getUsersImage().getTag()) != image) {
                    searchWrapper.getUsersImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getUsersImage(), image);
                    searchWrapper.getUsersImage().setTag(image);
                }

                searchWrapper.getUsersView().setVisibility(View.VISIBLE);
            }

            if (model instanceof SpeakerModel) {
                SpeakerModel speakerModel = (SpeakerModel) model;
                int id = speakerModel.getId();
                // Title is last name, then ", " plus the insertion and a space when there is one,
                // then the first name, with ", " added before it only when there is no insertion.
                // Example: "Last", "ins", "First" gives "Last, ins First"; with no insertion it
                // gives "Last, First"; with only a last name it gives "Last".
                StringBuilder title = new StringBuilder();
                title.append(speakerModel.getLastName());

                String insertion = speakerModel.getInsertion();
                if (!TextUtils.isEmpty(insertion)) {
                    title.append(", ").append(insertion).append(' ');
                }

                if (!TextUtils.isEmpty(speakerModel.getFirstName())) {
                    if (TextUtils.isEmpty(insertion)) {
                        title.append(", ");
                    }
                    title.append(speakerModel.getFirstName());
                }

                searchWrapper.getSpeakerTitle().setText(title.toString());

                // Built the same way as the user sub-title, but from getCompanyName instead of
                // getCompany.
                StringBuilder sb = new StringBuilder();
                sb.append(speakerModel.getPosition());

                String company = speakerModel.getCompanyName();

                if (!TextUtils.isEmpty(company)) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(company);
                }

                if (!TextUtils.isEmpty(sb.toString())) {
                    searchWrapper.getSpeakerSubTitle().setText(sb);
                    searchWrapper.getSpeakerSubTitle().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getSpeakerSubTitle().setVisibility(View.GONE);
                }

                searchWrapper.getSpeakerFavorite().setTag(searchWrapper);
                searchWrapper.getSpeakerFavorite().setId(id);
                searchWrapper.getSpeakerFavorite().setOnClickListener(speakerFavoriteClickListener);
                searchWrapper.getSpeakerFavorite().setColor(((SpeakerModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                int image = model.getImageId();
                if (searchWrapper.getSpeakerImage().getTag() == null || ((Integer) searchWrapper.getSpeakerImage().getTag()) != image) {
                    searchWrapper.getSpeakerImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getSpeakerImage(), image);
                    searchWrapper.getSpeakerImage().setTag(image);
                }

                searchWrapper.getSpeakersView().setVisibility(View.VISIBLE);
            }

            if (model instanceof NoveltiesModel) {

                NoveltiesModel noveltiesModel = (NoveltiesModel) model;

                int id = noveltiesModel.getId();

                searchWrapper.getNoveltyTitle().setText(model.getTitle());

                searchWrapper.getNoveltyFavorite().setTag(searchWrapper);
                searchWrapper.getNoveltyFavorite().setId(id);
                searchWrapper.getNoveltyFavorite().setOnClickListener(noveltyFavoriteClickListener);
                searchWrapper.getNoveltyFavorite().setColor(noveltiesModel.isFavorite() ? favoriteActive : favoriteInactive);

                int image = model.getImageId();

                if (searchWrapper.getNoveltyImage().getTag() == null || ((Integer) searchWrapper.getNoveltyImage().getTag()) != image) {
                    searchWrapper.getNoveltyImage().setImageBitmap(null);
                    // Passes model.getImageId() again rather than the local copy; both hold the
                    // same value here.
                    AsyncImageLoader.displayImage(searchWrapper.getNoveltyImage(), model.getImageId());
                    searchWrapper.getNoveltyImage().setTag(image);
                }

                searchWrapper.getNoveltiesView().setVisibility(View.VISIBLE);

                // Badge level depends on two flags. With isShowNextNovelty, a visited novelty gets
                // level 1, an unvisited one whose order equals availableNoveltyOrder gets 2, and
                // any other unvisited one gets 3. Without it, a visited novelty gets 1 and an
                // unvisited one gets 2. Example: with the available order at 4, unvisited
                // novelties of order 4 and 5 get levels 2 and 3.
                if (isNoveltyVisitedEnabled) {
                    if (isShowNextNovelty) {
                        int level = 1;
                        if (!noveltiesModel.isVisited()) {
                            level = noveltiesModel.getOrder() == getAvailableNoveltyOrder() ? 2 : 3;
                        }

                        // The level is set on the status view's background drawable; the view
                        // itself only switches between visible and gone.
                        searchWrapper.getNoveltyVisitedStatus().getBackground().setLevel(level);
                    } else {
                        searchWrapper.getNoveltyVisitedStatus().getBackground().setLevel(noveltiesModel.isVisited() ? 1 : 2);
                    }

                    searchWrapper.getNoveltyVisitedStatus().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getNoveltyVisitedStatus().setVisibility(View.GONE);
                }
            }

            // Facility and horecas sections only show a title and an image; they have no star and
            // no sub-title.
            if (model instanceof FacilityModel) {

                searchWrapper.getFacilityTitle().setText(model.getTitle());

                int image = model.getImageId();
                if (searchWrapper.getFacilityImage().getTag() == null || ((Integer) searchWrapper.getFacilityImage().getTag()) != image) {
                    searchWrapper.getFacilityImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getFacilityImage(), image);
                    searchWrapper.getFacilityImage().setTag(image);
                }

                searchWrapper.getFacilityView().setVisibility(View.VISIBLE);
            }

            if (model instanceof HorecasModel) {

                searchWrapper.getHorecasTitle().setText(model.getTitle());

                int image = model.getImageId();
                if (searchWrapper.getHorecasImage().getTag() == null || ((Integer) searchWrapper.getHorecasImage().getTag()) != image) {
                    searchWrapper.getHorecasImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getHorecasImage(), image);
                    searchWrapper.getHorecasImage().setTag(image);
                }

                searchWrapper.getHorecasView().setVisibility(View.VISIBLE);
            }

            if (model instanceof TouristInfoModel) {
                int id = model.getId();

                searchWrapper.getTouristFavorite().setTag(searchWrapper);
                searchWrapper.getTouristFavorite().setId(id);
                searchWrapper.getTouristFavorite().setOnClickListener(touristFavoriteClickListener);
                searchWrapper.getTouristFavorite().setColor(((TouristInfoModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                searchWrapper.getTouristTitle().setText(model.getTitle());

                int image = model.getImageId();
                if (searchWrapper.getTouristImage().getTag() == null || ((Integer) searchWrapper.getTouristImage().getTag()) != image) {
                    searchWrapper.getTouristImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getTouristImage(), image);
                    searchWrapper.getTouristImage().setTag(image);
                }

                // A status of 0 hides the badge; any other value is used directly as the
                // background drawable level, so each nonzero status picks its own level.
                int status = ((TouristInfoModel) model).getStatus();

                if (status != 0) {
                    searchWrapper.getTouristStatus().getBackground().setLevel(status);
                    searchWrapper.getTouristStatus().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getTouristStatus().setVisibility(View.GONE);
                }

                searchWrapper.getTouristView().setVisibility(View.VISIBLE);
            }
        } else if (this.list.get(position) instanceof MMmodel) {
            MMBasemodel networkingItem = (MMBasemodel) this.list.get(position);

            // The logo's tag holds the whole networking item.
            searchWrapper.getConnectLogo().setTag(networkingItem);

            // The logo image is requested only when the message type is not 2 and the item has an
            // image; otherwise the logo view is left as it is.
            if (networkingItem.getMessageType() != 2) {

                if (networkingItem.getImage() != null) {
                    AsyncImageLoader.displayImage(searchWrapper.getConnectLogo(), networkingItem.getImage().getId());
                }

            }

            // The author name is preferred, and the foreign author is used only when the author
            // name is null or empty.
            String author = TextUtils.isEmpty(networkingItem.getAuthorname()) ? networkingItem.getForeignauthor() : networkingItem.getAuthorname();
            searchWrapper.getConnectAuthor().setText(author);

            // getCreated is taken as epoch milliseconds, wrapped in a Date and formatted in the
            // NETWORKING style with the adapter's time zone, then lowercased with every period
            // removed, like the news date.
            String date = DateUtils.format(getContext(), DateUtils.Type.NETWORKING, new Date(networkingItem.getCreated()), true, timeZone, Global.currentLanguage);
            searchWrapper.getConnectDate().setText(date.toLowerCase().replaceAll("\\.", ""));

            searchWrapper.getConnectText().setText(networkingItem.getText());

            // Both buttons share one two-element array, [list position, item id]; this adapter
            // attaches no click listener to them.
            int[] tag = {position, networkingItem.getId()};
            searchWrapper.getConnectAdd().setTag(tag);
            searchWrapper.getConnectRemove().setTag(tag);
            // Exactly one of the two buttons is visible: remove when the item is a favorite, add
            // when it is not.
            searchWrapper.getConnectAdd().setVisibility(networkingItem.isFavorite() ? View.GONE : View.VISIBLE);
            searchWrapper.getConnectRemove().setVisibility(networkingItem.isFavorite() ? View.VISIBLE : View.GONE);

            searchWrapper.getConnectView().setVisibility(View.VISIBLE);
        }


        return row;
    }

    /**
     * Reloads the exhibitor by the star's view id, which getView set to the record id, rather than
     * using the list item. It repaints the star with the flipped state before writing it, saves
     * the record and then calls updateListener.update(). Example: an exhibitor stored as not
     * favorite turns the star favoriteActive, is saved as favorite, and then the host is notified.
     */
    private View.OnClickListener exhibitorFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getExhibitorsDAO().queryForId(v.getId());

                boolean value = ((ExhibitorModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getExhibitorFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((ExhibitorModel) model).setFavorite(!value);

                // The record is written with the flipped flag before the host is notified, so
                // update() sees the new value in the database.
                database.getExhibitorsDAO().update((ExhibitorModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    /**
     * Same toggle flow as the exhibitor listener, for programs.
     */
    private View.OnClickListener programFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getProgramsDAO().queryForId(v.getId());

                // General programs are never toggled; returning here still runs the finally block,
                // so the helper is released.
                if (((ProgramModel) model).isGeneral()) {
                    return;
                }

                boolean value = ((ProgramModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getProgramFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((ProgramModel) model).setFavorite(!value);

                database.getProgramsDAO().update((ProgramModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    /**
     * Same toggle flow as the exhibitor listener, for speakers.
     */
    private View.OnClickListener speakerFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getSpeakersDAO().queryForId(v.getId());
                boolean value = ((SpeakerModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getSpeakerFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((SpeakerModel) model).setFavorite(!value);

                database.getSpeakersDAO().update((SpeakerModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    /**
     * Same toggle flow as the exhibitor listener, for novelties; it does not touch the visited
     * status or the badge.
     */
    private View.OnClickListener noveltyFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getNoveltiesDAO().queryForId(v.getId());

                boolean value = ((NoveltiesModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getNoveltyFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((NoveltiesModel) model).setFavorite(!value);

                database.getNoveltiesDAO().update((NoveltiesModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
    /**
     * Same toggle flow as the exhibitor listener, for tourist info items.
     */
    private View.OnClickListener touristFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getTouristDAO().queryForId(v.getId());

                boolean value = ((TouristInfoModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getTouristFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((TouristInfoModel) model).setFavorite(!value);

                database.getTouristDAO().update((TouristInfoModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same toggle flow, except the news setter takes a second argument.
     */
    private View.OnClickListener newsFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getNewsDAO().queryForId(v.getId());

                boolean value = ((NewsModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getNewsFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((NewsModel) model).setFavorite(!value,  ((NewsModel) model).isFavoriteSetFromBackEnd());

                database.getNewsDAO().update((NewsModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same toggle flow as the exhibitor listener, for users; getView hides this star for the
     * current user, so it only fires for other users.
     */
    private View.OnClickListener usersFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = database.getMMUserDAO().queryForId(v.getId());

                boolean value = ((MMUserModel) model).isFavorite();

                ((SearchWrapper) v.getTag()).getUsersFavorite().setColor(!value ? favoriteActive : favoriteInactive);

                ((MMUserModel) model).setFavorite(!value);

                database.getMMUserDAO().update((MMUserModel) model);
                updateListener.update();
            } finally {
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Worker thread that runs one exhibitor location query for one id and posts the answer to
     * exhibitorsHandler, which applies it on the handler's thread.
     */
    private class ExhibitorsLocationResolver extends Thread {
        private TextView textView;
        private int id;

        private ExhibitorsLocationResolver(TextView textView, int id) {
            this.textView = textView;
            this.id = id;
        }

        @Override
        public void run() {
            // The 2 is passed as the type argument of getLocations; sponsors use 6 for the same
            // argument.
            String locations = getLocations(2, id);

            // The message's what is the exhibitor id, and its obj bundles the target TextView, the
            // location text and the id boxed as an Integer for the handler's tag comparison.
            exhibitorsHandler.sendMessage(exhibitorsHandler.obtainMessage(id, new Object[]{textView, locations, id}));
        }
    }

    /**
     * A Handler built with no arguments attaches to the Looper of the thread that creates the
     * adapter, so handleMessage runs there rather than on the resolver thread.
     */
    private final Handler exhibitorsHandler = new Handler() {
        public void handleMessage(Message message) {
            Object[] pair = (Object[]) message.obj;
            TextView textView = (TextView) pair[0];
            String location = (String) pair[1];

            // The boxed id is compared with equals against the TextView's current tag; if the row
            // was rebound to another exhibitor, the result is dropped and not cached, so the next
            // bind of this id queries again.
            if (pair[2].equals(textView.getTag())) {
                if (TextUtils.isEmpty(location)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(location);
                }
                // message.what carries the same id as pair[2], so the cache key matches the id
                // getView looks up.
                exhibitorsLocationCache.put(message.what, location);
            }
        }
    };

    /**
     * Sponsor counterpart of ExhibitorsLocationResolver, reporting to sponsorsHandler.
     */
    private class SponsorsLocationResolver extends Thread {
        private TextView textView;
        private int id;

        private SponsorsLocationResolver(TextView textView, int id) {
            this.textView = textView;
            this.id = id;
        }

        @Override
        public void run() {
            // Passes 6 as the type argument of getLocations.
            String locations = getLocations(6, id);

            sponsorsHandler.sendMessage(sponsorsHandler.obtainMessage(id, new Object[]{textView, locations, id}));
        }
    }

    /**
     * Sponsor counterpart of exhibitorsHandler, with the same stale-tag check, and it writes
     * sponsorsLocationCache instead.
     */
    private final Handler sponsorsHandler = new Handler() {
        public void handleMessage(Message message) {
            Object[] pair = (Object[]) message.obj;
            TextView textView = (TextView) pair[0];
            String location = (String) pair[1];

            if (pair[2].equals(textView.getTag())) {
                if (TextUtils.isEmpty(location)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(location);
                }
                sponsorsLocationCache.put(message.what, location);
            }
        }
    };

    /**
     * Runs on a resolver thread and takes its own helper reference for the length of one query. It
     * returns whatever getItemLocationsList gives for this type, id and Global.currentLanguage;
     * the handlers treat null and empty alike and hide the sub-title for both.
     */
    private String getLocations(int type, int id) {
        SQLiteDataHelper database = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            return database.getPreparedQueries().getItemLocationsList(true, type, Global.currentLanguage, id, false);
        } finally {
            if (database != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The host Context must implement this, or the constructor throws. Each favorite listener
     * calls update() once after its record is saved.
     */
    public interface UpdateListener {
        void update();
    }

    /**
     * Lazy view holder stored as each row's tag. Each section getter finds its container by a
     * row-specific id under base, and each child getter searches only inside its section, because
     * the sections reuse the same child ids. A found view is cached in its field, so later calls
     * skip findViewById.
     */
    public class SearchWrapper {
        private View base;
        private LinearLayout exhibitorView;
        private TextView exhibitorTitle;
        private TextView exhibitorSubTitle;
        private ImageView exhibitorImage;
        private StarView exhibitorFavorite;
        private LinearLayout programView;
        private TextView programTitle;
        private TextView programSubTitle;
        private ImageView programImage;
        private StarView programFavorite;
        private LinearLayout newsView;
        private TextView newsTitle;
        private TextView newsSubTitle;
        private ImageView newsImage;
        private StarView newsFavorite;
        private LinearLayout usersView;
        private TextView usersTitle;
        private TextView usersSubTitle;
        private ImageView usersImage;
        private StarView usersFavorite;
        private LinearLayout sponsorsView;
        private TextView sponsorsTitle;
        private TextView sponsorsSubTitle;
        private ImageView sponsorsImage;
        private LinearLayout speakerView;
        private TextView speakerTitle;
        private TextView speakerSubTitle;
        private ImageView speakerImage;
        private StarView speakerFavorite;
        private LinearLayout noveltyView;
        private TextView noveltyTitle;
        private TextView noveltySubTitle;
        private ImageView noveltyImage;
        private StarView noveltyFavorite;
        private ImageView noveltyVisitedStatus;
        private LinearLayout facilityView;
        private TextView facilityTitle;
        private ImageView facilityImage;
        private LinearLayout horecasView;
        private TextView horecasTitle;
        private ImageView horecasImage;
        private LinearLayout touristView;
        private TextView touristTitle;
        private StarView touristFavorite;
        private ImageView touristImage;
        private ImageView touristStatus;
        private LinearLayout touristBView;
        private TextView touristBTitle;
        private ImageView touristBImage;
        private StarView touristBFavorite;
        private ImageView touristBStatus;
        private LinearLayout connectView;
        private ImageView connectLogo;
        private ImageView connectAdd;
        private ImageView connectRemove;
        private TextView connectAuthor;
        private TextView connectDate;
        private TextView connectText;

        public SearchWrapper(View b) {
            // Only the row root is kept; no child lookup happens until a getter is first called.
            base = b;
        }

        public LinearLayout getExhibitorView() {
            if (exhibitorView == null) {
                // Looked up under the row root the first time and cached; every exhibitor child
                // getter goes through this method.
                exhibitorView = (LinearLayout) base.findViewById(R.id.exhibitor_row);
            }
            return exhibitorView;
        }

        public TextView getExhibitorTitle() {
            if (exhibitorTitle == null) {
                // Scoped to the exhibitor section because R.id.title also appears in the other
                // sections of the same row.
                exhibitorTitle = (TextView) getExhibitorView().findViewById(R.id.title);
            }
            return exhibitorTitle;
        }

        public TextView getExhibitorSubTitle() {
            if (exhibitorSubTitle == null) {
                exhibitorSubTitle = (TextView) getExhibitorView().findViewById(R.id.sub_title);
            }
            return exhibitorSubTitle;
        }

        public ImageView getExhibitorImage() {
            if (exhibitorImage == null) {
                exhibitorImage = (ImageView) getExhibitorView().findViewById(R.id.image);
            }
            return exhibitorImage;
        }

        public StarView getExhibitorFavorite() {
            if (exhibitorFavorite == null) {
                // After this first lookup getView overwrites the star's id with a record id, so
                // only this cached reference keeps finding the star.
                exhibitorFavorite = (StarView) getExhibitorView().findViewById(R.id.favorite);
            }
            return exhibitorFavorite;
        }

        public LinearLayout getProgramsView() {
            if (programView == null) {
                programView = (LinearLayout) base.findViewById(R.id.program_row);
            }
            return programView;
        }

        public TextView getProgramTitle() {
            if (programTitle == null) {
                programTitle = (TextView) getProgramsView().findViewById(R.id.title);
            }
            return programTitle;
        }

        public TextView getProgramSubTitle() {
            if (programSubTitle == null) {
                programSubTitle = (TextView) getProgramsView().findViewById(R.id.sub_title);
            }
            return programSubTitle;
        }

        public ImageView getProgramImage() {
            if (programImage == null) {
                programImage = (ImageView) getProgramsView().findViewById(R.id.image);
            }
            return programImage;
        }

        public StarView getProgramFavorite() {
            if (programFavorite == null) {
                // Cached on first use, before getView replaces the star's id with the program id.
                programFavorite = (StarView) getProgramsView().findViewById(R.id.favorite);
            }
            return programFavorite;
        }

        public LinearLayout getNewsView() {
            if (newsView == null) {
                newsView = (LinearLayout) base.findViewById(R.id.news_row);
            }
            return newsView;
        }

        public TextView getNewsTitle() {
            if (newsTitle == null) {
                newsTitle = (TextView) getNewsView().findViewById(R.id.title);
            }
            return newsTitle;
        }

        public TextView getNewsSubTitle() {
            if (newsSubTitle == null) {
                newsSubTitle = (TextView) getNewsView().findViewById(R.id.sub_title);
            }
            return newsSubTitle;
        }

        public ImageView getNewsImage() {
            if (newsImage == null) {
                newsImage = (ImageView) getNewsView().findViewById(R.id.image);
            }
            return newsImage;
        }

        public StarView getNewsFavorite() {
            if (newsFavorite == null) {
                newsFavorite = (StarView) getNewsView().findViewById(R.id.favorite);
            }
            return newsFavorite;
        }

        public LinearLayout getUsersView() {
            if (usersView == null) {
                usersView = (LinearLayout) base.findViewById(R.id.user_row);
            }
            return usersView;
        }

        public TextView getUsersTitle() {
            if (usersTitle == null) {
                usersTitle = (TextView) getUsersView().findViewById(R.id.title);
            }
            return usersTitle;
        }

        public TextView getUsersSubTitle() {
            if (usersSubTitle == null) {
                usersSubTitle = (TextView) getUsersView().findViewById(R.id.sub_title);
            }
            return usersSubTitle;
        }

        public ImageView getUsersImage() {
            if (usersImage == null) {
                usersImage = (ImageView) getUsersView().findViewById(R.id.image);
            }
            return usersImage;
        }

        public StarView getUsersFavorite() {
            if (usersFavorite == null) {
                // Cached on first use, like the other stars, before getView replaces its id with
                // the user id.
                usersFavorite = (StarView) getUsersView().findViewById(R.id.favorite);
            }
            return usersFavorite;
        }


        public LinearLayout getSponsorsView() {
            if (sponsorsView == null) {
                sponsorsView = (LinearLayout) base.findViewById(R.id.sponsors_row);
            }
            return sponsorsView;
        }

        public TextView getSponsorsTitle() {
            if (sponsorsTitle == null) {
                sponsorsTitle = (TextView) getSponsorsView().findViewById(R.id.title);
            }
            return sponsorsTitle;
        }

        public TextView getSponsorsSubTitle() {
            if (sponsorsSubTitle == null) {
                sponsorsSubTitle = (TextView) getSponsorsView().findViewById(R.id.sub_title);
            }
            return sponsorsSubTitle;
        }

        public ImageView getSponsorsImage() {
            if (sponsorsImage == null) {
                sponsorsImage = (ImageView) getSponsorsView().findViewById(R.id.image);
            }
            return sponsorsImage;
        }

        public LinearLayout getSpeakersView() {
            if (speakerView == null) {
                speakerView = (LinearLayout) base.findViewById(R.id.speakers_row);
            }
            return speakerView;
        }

        public TextView getSpeakerTitle() {
            if (speakerTitle == null) {
                speakerTitle = (TextView) getSpeakersView().findViewById(R.id.title);
            }
            return speakerTitle;
        }

        public TextView getSpeakerSubTitle() {
            if (speakerSubTitle == null) {
                speakerSubTitle = (TextView) getSpeakersView().findViewById(R.id.sub_title);
            }
            return speakerSubTitle;
        }

        public StarView getSpeakerFavorite() {
            if (speakerFavorite == null) {
                speakerFavorite = (StarView) getSpeakersView().findViewById(R.id.favorite);
            }
            return speakerFavorite;
        }

        public ImageView getSpeakerImage() {
            if (speakerImage == null) {
                speakerImage = (ImageView) getSpeakersView().findViewById(R.id.image);
            }
            return speakerImage;
        }

        public LinearLayout getNoveltiesView() {
            if (noveltyView == null) {
                noveltyView = (LinearLayout) base.findViewById(R.id.novelty_row);
            }
            return noveltyView;
        }

        public TextView getNoveltyTitle() {
            if (noveltyTitle == null) {
                noveltyTitle = (TextView) getNoveltiesView().findViewById(R.id.title);
            }
            return noveltyTitle;
        }

        public TextView getNoveltySubTitle() {
            if (noveltySubTitle == null) {
                // Searched inside the novelty section like the other children.
                noveltySubTitle = (TextView) getNoveltiesView().findViewById(R.id.sub_title);
            }
            return noveltySubTitle;
        }

        public StarView getNoveltyFavorite() {
            if (noveltyFavorite == null) {
                noveltyFavorite = (StarView) getNoveltiesView().findViewById(R.id.favorite);
            }
            return noveltyFavorite;
        }

        public ImageView getNoveltyImage() {
            if (noveltyImage == null) {
                noveltyImage = (ImageView) getNoveltiesView().findViewById(R.id.image);
            }
            return noveltyImage;
        }

        public ImageView getNoveltyVisitedStatus() {
            if (noveltyVisitedStatus == null) {
                // R.id.status is also used by the tourist sections, so this lookup is limited to
                // the novelty section.
                noveltyVisitedStatus = (ImageView) getNoveltiesView().findViewById(R.id.status);
            }
            return noveltyVisitedStatus;
        }

        public LinearLayout getFacilityView() {
            if (facilityView == null) {
                facilityView = (LinearLayout) base.findViewById(R.id.facility_row);
            }
            return facilityView;
        }

        public TextView getFacilityTitle() {
            if (facilityTitle == null) {
                facilityTitle = (TextView) getFacilityView().findViewById(R.id.title);
            }
            return facilityTitle;
        }

        public ImageView getFacilityImage() {
            if (facilityImage == null) {
                facilityImage = (ImageView) getFacilityView().findViewById(R.id.image);
            }
            return facilityImage;
        }

        public LinearLayout getTouristView() {
            if (touristView == null) {
                touristView = (LinearLayout) base.findViewById(R.id.tourist_row);
            }
            return touristView;
        }

        public TextView getTouristTitle() {
            if (touristTitle == null) {
                touristTitle = (TextView) getTouristView().findViewById(R.id.title);
            }
            return touristTitle;
        }

        public ImageView getTouristImage() {
            if (touristImage == null) {
                touristImage = (ImageView) getTouristView().findViewById(R.id.image);
            }
            return touristImage;
        }

        public StarView getTouristFavorite() {
            if (touristFavorite == null) {
                touristFavorite = (StarView) getTouristView().findViewById(R.id.favorite);
            }
            return touristFavorite;
        }

        public ImageView getTouristStatus() {
            if (touristStatus == null) {
                // Status badge inside the tourist section; getView sets its background level from
                // the item's status.
                touristStatus = (ImageView) getTouristView().findViewById(R.id.status);
            }
            return touristStatus;
        }

        public LinearLayout getTouristBView() {
            if (touristBView == null) {
                // A second tourist section with its own container id; getView only ever hides this
                // one.
                touristBView = (LinearLayout) base.findViewById(R.id.tourist_row_b);
            }
            return touristBView;
        }

        public TextView getTouristBTitle() {
            if (touristBTitle == null) {
                touristBTitle = (TextView) getTouristBView().findViewById(R.id.title);
            }
            return touristBTitle;
        }

        public ImageView getTouristBImage() {
            if (touristBImage == null) {
                touristBImage = (ImageView) getTouristBView().findViewById(R.id.image);
            }
            return touristBImage;
        }

        public StarView getTouristBFavorite() {
            if (touristBFavorite == null) {
                touristBFavorite = (StarView) getTouristBView().findViewById(R.id.favorite);
            }
            return touristBFavorite;
        }

        public ImageView getTouristBStatus() {
            if (touristBStatus == null) {
                // Status view inside the second tourist section, found by the same shared
                // R.id.status.
                touristBStatus = (ImageView) getTouristBView().findViewById(R.id.status);
            }
            return touristBStatus;
        }

        public LinearLayout getHorecasView() {
            if (horecasView == null) {
                horecasView = (LinearLayout) base.findViewById(R.id.horecas_row);
            }
            return horecasView;
        }

        public TextView getHorecasTitle() {
            if (horecasTitle == null) {
                horecasTitle = (TextView) getHorecasView().findViewById(R.id.title);
            }
            return horecasTitle;
        }

        public ImageView getHorecasImage() {
            if (horecasImage == null) {
                horecasImage = (ImageView) getHorecasView().findViewById(R.id.image);
            }
            return horecasImage;
        }

        public LinearLayout getConnectView() {
            if (connectView == null) {
                connectView = (LinearLayout) base.findViewById(R.id.connect_row);
            }
            return connectView;
        }

        public ImageView getConnectLogo() {
            if (connectLogo == null) {
                // The connect logo reuses R.id.image inside the connect section; getView stores
                // the networking item in its tag.
                connectLogo = (ImageView) getConnectView().findViewById(R.id.image);
            }
            return connectLogo;
        }

        public TextView getConnectAuthor() {
            if (connectAuthor == null) {
                connectAuthor = (TextView) getConnectView().findViewById(R.id.networking_row_author);
            }
            return connectAuthor;
        }

        public TextView getConnectDate() {
            if (connectDate == null) {
                connectDate = (TextView) getConnectView().findViewById(R.id.networking_row_date);
            }
            return connectDate;
        }

        public TextView getConnectText() {
            if (connectText == null) {
                connectText = (TextView) getConnectView().findViewById(R.id.networking_row_text);
            }
            return connectText;
        }

        public ImageView getConnectAdd() {
            if (connectAdd == null) {
                // The add button, whose tag getView sets to the shared [position, id] array.
                connectAdd = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_add);
            }
            return connectAdd;
        }

        public ImageView getConnectRemove() {
            if (connectRemove == null) {
                // The remove button, which shares the tag array with the add button and is only
                // visible while the item is a favorite.
                connectRemove = (ImageView) getConnectView().findViewById(R.id.networking_row_favorite_remove);
            }
            return connectRemove;
        }
    }
}
