/*
 * Shows the details of one exhibitor, read from the local SQLite database by the "id" extra of the
 * launching intent. onCreate sets the title and starts InitDataTask: its background step
 * (initData, generateLocations) copies model values into string fields, and its UI step (setData)
 * rebuilds itemsContainer and stickyContainer from those fields. One shared click listener
 * dispatches on view id to the favorites, floor map, auction, share, web, email, phone and map
 * actions. When a child screen reports an update or removal, a background check decides whether
 * the exhibitor still qualifies. If it does, the load-and-bind cycle runs again; if not, the
 * screen marks itself removed and closes.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExhibitorDetailsActivity extends DetailsYouTubeActivity {
    /**
     * Request code for the location picker started from the locations row; onActivityResult
     * matches on it to open the floor map for the chosen location.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    private TextView titleView, fullInfoView;
    private LinearLayout header, locationsView;
    private ImageView image, fullDescriptionArrow;
    private ViewGroup itemsContainer, stickyContainer;
    private LayoutInflater inflater;
    private ExhibitorModel model;
    private Button favoriteAdd, favoriteRemove;
    private String title, phone, web_site, address, callPhone, contactPerson,
            tags, locations, youtube;
    private String twitter, linkedIn, facebook;
    private String email, fullInfo;
    private AuctionModel auction;
    private String brochureLink;
    /**
     * Both flags hold true when the image id equals the configured default image id; the view then
     * hides the image, or leaves out the auction button.
     */
    private boolean isDefaultImage, isDefaultAuctionImage;
    /**
     * isFavoriteFromStart is captured once in initData, and onBackPressed compares it with the
     * current model to report a change to the caller.
     */
    private boolean fullInfoOpen = false, isFavoriteFromStart;
    /**
     * Set true as the background load starts; onBackPressed clears it so onPostExecute does not
     * bind views for a screen that is closing.
     */
    private boolean initDataRun = false;
    private boolean fromSearchByTag = false;
    private boolean navigationButtonEnabled = false;
    /**
     * id and eventId come from the intent and the model in initData; baseMarginHalf is in pixels
     * and pads the social icons.
     */
    private int eventId, baseMarginHalf, id, interactiveTextColor;
    private boolean filterMode;
    private boolean shareEnabled;
    /**
     * Distinct ids of every location row, fictive ones included; comparing its size with
     * fictiveLocations tells whether any real location exists.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();

    @Override
    public int getTopImageHeightForAbAnimation() {
        // header is titleView's parent, assigned in onCreate, so its measured height is usable
        // only after that and after layout.
        return header.getHeight();
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every getHelperInternal call in this class is paired with releaseHelperInternal in a
        // finally block, so the helper is released even when a query throws.
        super.onCreate(savedInstanceState);

        String actBarTitle = getIntent().getStringExtra("title");
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        try {
            // An explicit "title" extra wins; an empty or missing one falls back to the configured
            // title LFUtils.getTitle(2, ...).
            setTitle(TextUtils.isEmpty(actBarTitle) ? LFUtils.getTitle(2, sqLiteDataHelper) : actBarTitle);
            shareEnabled = ConfigUnits.getBoolean(sqLiteDataHelper, "sharingEnabled");
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        locationsView = (LinearLayout) findViewById(R.id.locations);
        // The header is found through the title view rather than by id, so the layout must keep
        // the title as a direct child of that LinearLayout.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // The task reference is kept in a field so onBackPressed can see that a load was started
        // and onPerformDiffUpdatedResult can replace it with a fresh run.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    /**
     * Loads in two phases: initData runs off the main thread and fills plain fields, then setData
     * runs on the main thread and builds the views. The progress bar stays visible from
     * onPreExecute until binding finishes.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // initDataRun is false when back was pressed during the load; in that case binding is
            // skipped and the progress bar is left as it is.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    private InitDataTask initDataTask = null;

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            initDataRun = false;
        }

        // model is null until the first load has queried it, and then no result is set at all.
        if (model != null) {
            Intent newIntent = getResultIntent();
            if (newIntent == null) {
                newIntent = new Intent();
            }
            // True only when the favorite flag ended up different from the value at load time;
            // toggling twice reports false.
            newIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, newIntent);
        }

        super.onBackPressed();
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favorite buttons exist only after setData has run once, so this reload skips the
        // first resume and runs on later returns to the screen, picking up favorite changes made
        // elsewhere.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
            try {
                model = sqLiteDataHelper.getExhibitorsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (sqLiteDataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on the background thread. It reads intent extras and configuration and turns every
     * displayed model value into a field, so that setData needs no database access apart from the
     * helper calls in the create methods.
     */
    private void initData() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            launchFromAuctions = extras.getBoolean("from_auctions", false);
            navigationButtonEnabled = ConfigUnits.getBoolean(sqLiteDataHelper, "exhibitorsNavigationButtonEnabled");

            // The rest of this method dereferences model without a null check, so the "id" extra
            // has to match an existing exhibitor row.
            model = sqLiteDataHelper.getExhibitorsDAO().queryForId(id);
            eventId = model.getEventId();
            isFavoriteFromStart = model.isFavorite();
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(sqLiteDataHelper);
            // The phone is trimmed before ViewUtils.clearNumber; this value is both shown and
            // dialled.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            web_site = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            contactPerson = model.getContactPerson();
            tags = sqLiteDataHelper.getPreparedQueries().getTagsListForDetails(
                    Global.currentLanguage, id, 2, false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            // Must run after model is assigned because the location query uses model.getId(); it
            // also resets and refills locationIDs and the fictive counters.
            locations = generateLocations();

            youtube = model.getYoutube();
            auction = model.getAuction();
            brochureLink = model.getBrochureLink();
            isDefaultImage = ConfigUnits.getInt(sqLiteDataHelper, "imagesDefaultExhibitorsId") ==
                    model.getImageId();
            // The short-circuit keeps the auction default-image lookup from running when the
            // exhibitor has no auction; the flag is then false.
            isDefaultAuctionImage = (auction != null) &&
                    ConfigUnits.getInt(sqLiteDataHelper, "imagesDefaultAuctionsId") ==
                            auction.getImageId();
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * fictiveLocations counts fictive rows and notFictiveLocation holds one non-fictive id. Both
     * are reset together with locationIDs at the start of generateLocations, so a second
     * InitDataTask run rebuilds them from scratch.
     */
    private int fictiveLocations = 0, notFictiveLocation = 0;

    /**
     * Builds the locations text and fills locationIDs and the fictive counters from one cursor in
     * two passes. The first pass only decides whether the rows span more than one floor; the
     * second pass builds the text and the id data.
     */
    private String generateLocations() {
        locationIDs.clear();
        fictiveLocations = 0;
        notFictiveLocation = 0;
        StringBuilder str = new StringBuilder();
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(this);
        Cursor rs = null;
        try {
            long floorsCount = sqLiteDataHelper.getFloorsDAO().countOf();
            int hasFloors = (floorsCount < 1) ? -1 : (floorsCount == 1) ? 0 : 1;
            rs = sqLiteDataHelper.getPreparedQueries().getItemLocations(true, 2,
                    Global.currentLanguage, model.getId(), -1, true, false, new String[]{
                            String.format("ILOC.%s", "title"),
                            String.format("L.%s", "_id"),
                            String.format("L.%s", "fictive"),
                            String.format("LLOC.%s", "localizedLocationTitle"),
                            String.format("FLOC.%s", "localizedFloorTitle")
                    });
            String prevFloor = "";
            // An empty cursor skips both passes and leaves an empty string, which setData treats
            // as no locations.
            if (rs.moveToFirst()) {
                // floor names are shown only when locations are on different floors
                boolean multiFloor = false;
                do {
                    String floorName = rs.getString(rs.getColumnIndex("localizedFloorTitle"));
                    // On the first row prevFloor is seeded with that row's floor, so the first
                    // comparison always matches and a single-row result is never multi-floor.
                    if (rs.getPosition() == 0) {
                        prevFloor = floorName;
                    }
                    if (!prevFloor.equals(floorName)) {
                        multiFloor = true;
                        // One differing floor is enough, so the scan stops early; example: floors
                        // "A", "A", "B" set multiFloor at the third row.
                        break;
                    }
                    prevFloor = floorName;
                } while (rs.moveToNext());
                // The first pass may have stopped midway or at the end, so the cursor is rewound
                // before the building pass.
                rs.moveToFirst();
                do {
                    int locationId = rs.getInt(rs.getColumnIndex("_id"));
                    locationIDs.add(locationId);
                    int fictiveInt = rs.getInt(rs.getColumnIndex("fictive"));
                    if (fictiveInt == 1) {
                        ++fictiveLocations;
                    } else {
                        // Keeps the last non-fictive id seen; the click handler uses it only when
                        // exactly one non-fictive location exists.
                        notFictiveLocation = locationId;
                    }
                    // With multiFloor each line gets its floor as a prefix, e.g. "A, Hall 1\nB,
                    // Hall 3"; on a single floor the lines are just "Hall 1\nHall 3".
                    if (multiFloor) {
                        str.append(rs.getString(rs.getColumnIndex("localizedFloorTitle")));
                        str.append(", ");
                    }
                    str.append(rs.getString(rs.getColumnIndex("localizedLocationTitle")));
                    // Newlines go between entries only, so the text never ends with an empty line.
                    if (!rs.isLast()) {
                        str.append("\n");
                    }
                } while (rs.moveToNext());
            }
        } finally {
            if (rs != null && !rs.isClosed()) {
                rs.close();
            }
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
        return str.toString();
    }

    private void setData() {
        updateEventId(model.getEventId());

        // Both containers are cleared first because setData runs again after a diff update and
        // would otherwise add every section a second time.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        // The header locations button appears only when at least one location is not fictive; for
        // example, 3 ids of which 3 are fictive keeps it hidden even though the text is not empty.
        if (isVisible(locations) && locationIDs.size() != fictiveLocations) {
            ((TextView) locationsView.findViewById(R.id.text)).setText(getResources().getString(R.string.button_locations));
            ((ImageView) locationsView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_locations_left));
            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else {
            locationsView.setVisibility(View.GONE);
        }

        if (isVisible(fullInfo)) {
            // Line count is known only after layout, so the collapse check is posted. The text is
            // set and kept INVISIBLE until then, so the full text never shows before it is cut to
            // FULL_INFO_MAX_LINES.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    if (fullInfoView.getLineCount() > Global.FULL_INFO_MAX_LINES) {
                        fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                        fullDescriptionArrow.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveTextColor);
        }

        // The navigate button needs both the configuration switch and coordinates that ViewUtils
        // accepts as valid.
        if (navigationButtonEnabled && ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
            addDivider(true);
            createNavigate();
        }

        // related items of other types
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                4, inflater, itemsContainer);
        // Sections are appended to itemsContainer in call order, so the order of these calls is
        // the order of the related-item blocks on screen.
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                62, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id,
                13, 2, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, true, id, 2,
                29, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 71,
                2, inflater, itemsContainer);

        // One large divider opens the locations/web/phone/address group when any of its rows will
        // show.
        if (isVisible(locations) || isVisible(web_site) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // The last argument tells whether a later row in the same group is visible, so small
        // dividers sit only between rows. For example, with a website and an address but no phone,
        // the website row gets a divider, the phone row is skipped and the address row gets none.
        initDetailsButton(locations, R.id.locations, (locationIDs.size() != fictiveLocations), R.drawable.ic_map, onClickListener,
                isVisible(web_site) || isVisible(phone) || isVisible(address));
        initDetailsButton(web_site, R.id.website, true, R.drawable.ic_web, onClickListener,
                isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
        // Address and contact person get no id and no listener, so they are plain text; the isWeb
        // flag makes the clickable rows use the interactive color.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, false);

        if (isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        initDetailsButton(contactPerson, -1, false, R.drawable.ic_person, null, isVisible(callPhone));
        initDetailsButton(callPhone, R.id.mobile, true, R.drawable.ic_mobile, onClickListener, false);

        if (isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);
        }

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // The auction button needs a visible auction whose image is not the configured default.
        if (auction != null && auction.isVisible()) {
            if (!isDefaultAuctionImage) {
                addDivider(true);
                createAction();
            }
        }

        if (isVisible(brochureLink)) {
            addDivider(true);
            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // This relation block always comes last in itemsContainer, after the optional YouTube
        // section.
        ViewUtils.createItemRelations(this, eventId, false, id, 1,
                2, inflater, itemsContainer);

        // The divider is always added, but the share and favorite buttons go into stickyContainer,
        // not itemsContainer.
        addDivider(true);
        createShareAndFavorites();
    }

    /**
     * Exactly one of the two buttons is visible, chosen by the current model flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(!model.isFavorite() ? View.GONE : View.VISIBLE);
    }

    /**
     * Icons appear in a fixed order (email, LinkedIn, Twitter, Facebook) and only for non-empty
     * values; setData calls this only when at least one is set.
     */
    private void createSocials() {
        LinearLayout socials = new LinearLayout(this);
        socials.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socials.setBackgroundColor(getResources().getColor(R.color.white));
        if (isVisible(email)) {
            socials.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            socials.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            socials.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if (isVisible(facebook)) {
            socials.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }
        itemsContainer.addView(socials);
    }

    /**
     * The id given here is what onClickListener switches on, so it must be one of the handled R.id
     * values.
     */
    private ImageView createSocial(int id, int res) {
        ImageView img = new ImageView(this);
        img.setId(id);
        img.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        img.setImageResource(res);
        img.setOnClickListener(onClickListener);
        return img;
    }

    /**
     * Styles the button from look-and-feel container "111": image kind 22 at the screen dpi, font
     * color, and background color 1 wrapped in a masked selector. The label is LFUtils.getTitle(9,
     * ...).
     */
    private void createAction() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
        try {
            String lfContainerId = String.valueOf(111);
            Button action = new DrawableAlignedButton(this);
            int drawableId = sqLiteDataHelper.getPreparedQueries().getLooknFeelImage(
                    lfContainerId, 22, LFUtils.getScreenDpi(this));
            action.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this, drawableId), null, null, null);
            action.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            action.setText(LFUtils.getTitle(9, sqLiteDataHelper));
            action.setTextColor(LFUtils.getFontColor(sqLiteDataHelper, lfContainerId));
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(action, LFUtils.getMaskedSelector(sqLiteDataHelper.getPreparedQueries().getLooknFeelColor(lfContainerId, 1)));
            action.setId(R.id.action);
            action.setOnClickListener(onClickListener);
            itemsContainer.addView(action);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Same construction as the auction button but with container "110" and a fixed string label;
     * clicking opens brochureLink.
     */
    private void createMoreInfo() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
        try {
            String lfContainerId = String.valueOf(110);
            Button moreInfo = new DrawableAlignedButton(this);
            int drawableId = sqLiteDataHelper.getPreparedQueries().getLooknFeelImage(
                    lfContainerId, 22, LFUtils.getScreenDpi(this));
            moreInfo.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(this, drawableId), null, null, null);
            moreInfo.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            moreInfo.setText(getString(R.string.more_information));
            moreInfo.setTextColor(LFUtils.getFontColor(sqLiteDataHelper, lfContainerId));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(moreInfo, LFUtils.getMaskedSelector(sqLiteDataHelper.getPreparedQueries().getLooknFeelColor(lfContainerId, 1)));
            moreInfo.setId(R.id.more_info);
            moreInfo.setOnClickListener(onClickListener);
            itemsContainer.addView(moreInfo);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Both favorite buttons are added and updateFavoritesButtons hides one. Each takes layout
     * weight 1, so with sharing enabled the visible favorite and share buttons split the width,
     * separated by a 2dp divider of weight 0.
     */
    private void createShareAndFavorites() {
        LinearLayout buttons = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        buttons.addView(favoriteAdd, params);
        buttons.addView(favoriteRemove, params);
        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));
        if (shareEnabled) {
            buttons.addView(divider, new LinearLayout.LayoutParams(
                    LFUtils.getPixelsFromDp(this, 2),
                    LinearLayout.LayoutParams.MATCH_PARENT, 0));
            buttons.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }
        // favoriteAdd and favoriteRemove are reassigned on every setData run; onResume uses their
        // non-null state as a sign that the first bind has happened.
        updateFavoritesButtons();
        stickyContainer.addView(buttons);
    }

    /**
     * Read from the "from_auctions" extra in initData; it changes both the auction button click
     * and the diff-update check.
     */
    private boolean launchFromAuctions;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_remove:
                    // The button is disabled while the database update runs so a second tap cannot
                    // start another update before the buttons are swapped.
                    v.setEnabled(false);
                    // The in-memory model is changed first and then written back whole with
                    // update(model); onBackPressed compares this flag with isFavoriteFromStart.
                    model.setFavorite(false);
                    SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        sqLiteDataHelper.getExhibitorsDAO().update(model);
                    } finally {
                        if (sqLiteDataHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_add:
                    v.setEnabled(false);
                    model.setFavorite(true);
                    sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        sqLiteDataHelper.getExhibitorsDAO().update(model);
                    } finally {
                        if (sqLiteDataHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.locations:
                    // No non-fictive location means there is no floor map to show, so the click
                    // does nothing.
                    if (locationIDs.size() == fictiveLocations) {
                        break;
                    }

                    ArrayList<Integer> locationsList = new ArrayList<>(locationIDs.size());
                    locationsList.addAll(locationIDs);

                    // Exactly one non-fictive location opens its map directly, even when fictive
                    // ones exist; for example, ids {5, 7} with 5 fictive opens 7.
                    if (locationIDs.size() - fictiveLocations == 1) {
                        ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, notFictiveLocation);
                        break;
                    }

                    if (locationsList.size() == 1) {
                        ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, locationsList.get(0));
                    } else if (locationsList.size() > 1) {
                        // With two or more non-fictive locations the picker gets every collected
                        // id, fictive ones included; its result returns through
                        // REQUEST_SELECT_LOCATION_FOR_FLOORMAP.
                        Intent intent = new Intent(ExhibitorDetailsActivity.this, SelectLocationActivity.class)
                                .putIntegerArrayListExtra("location_ids", locationsList);
                        startActivityForResult(intent, REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                    }
                    break;
                case R.id.action:
                    // When this screen was opened from an auction, closing it goes back instead of
                    // opening another auction details screen.
                    if (launchFromAuctions) {
                        finish();
                    } else {
                        startActivityForResult(new Intent(ExhibitorDetailsActivity.this, AuctionDetails.class)
                                .putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title"))
                                .putExtra("from_details", true), 0);
                    }
                    break;
                case R.id.share:
                    ObjectToShare objToShare = new ObjectToShare(title, fullInfo, web_site,
                            title, isDefaultImage ? null : model.getImage());
                    objToShare.setBriefInfo(model.getBriefInfo());
                    objToShare.setEmail(email);
                    objToShare.setPhone(phone);
                    objToShare.setAddress(address);
                    startActivityForResult(new Intent(ExhibitorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objToShare), 0);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, facebook);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, linkedIn);
                    break;
                case R.id.full_description_arrow:
                    // Toggles between FULL_INFO_MAX_LINES and unlimited lines; the arrow shows
                    // down while collapsed and up while expanded.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                        fullDescriptionArrow.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, web_site);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(ExhibitorDetailsActivity.this, email);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, callPhone);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, phone);
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, brochureLink);
                    break;
                case R.id.google_map:
                    ActivityUnits.goToMapRoute(ExhibitorDetailsActivity.this,
                            (float) model.getLatitude(), (float) model.getLongitude());
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing "selected_location_id" extra yields -1, which is passed to the floor map as it
        // is.
        if (requestCode == REQUEST_SELECT_LOCATION_FOR_FLOORMAP && resultCode == RESULT_OK) {
            ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this,
                    data.getIntExtra("selected_location_id", -1));
        }
        // This check runs for every request code, so an update or removal reported by the share,
        // auction or picker screens all triggers the recheck.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one icon-and-text row when value is non-empty and does nothing otherwise, divider
     * included. The id and listener go on the text view, not the row, and id -1 means the view
     * keeps its layout id.
     */
    private void initDetailsButton(String value, int id, boolean isWeb,
                                   int res, View.OnClickListener clickListener, boolean isDivider) {
        if (!TextUtils.isEmpty(value)) {
            ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView icon = (ImageView) parent.findViewById(R.id.icon);
            icon.setImageResource(res);

            TextView text = (TextView) parent.findViewById(R.id.text);
            text.setText(value);

            if (id != -1) {
                text.setId(id);
            }

            if (clickListener != null) {
                text.setOnClickListener(clickListener);
            }
            if (isWeb) {
                text.setTextColor(interactiveTextColor);
                text.setLinkTextColor(interactiveTextColor);
            } else {
                text.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(parent);

            if (isDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * Large dividers separate sections; small ones separate rows within a section.
     */
    private void addDivider(boolean isLarge) {
        itemsContainer.addView(inflater.inflate(
                isLarge ? R.layout.details_divider_full_with_shadow : R.layout.details_divider,
                itemsContainer, false));
    }

    /**
     * True for non-null, non-empty strings; whitespace-only text counts as visible.
     */
    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    @Override
    public int getContentViewId() {
        return R.layout.exhibitor_details;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }

    @Override
    protected int getYoutubeFrameContainerId() {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getYoutubePreviewImageId() {
        return R.id.youtube_preview;
    }

    @Override
    protected int getYoutubeStartButtonId() {
        return R.id.youtube_start;
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        (new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
                Cursor exhibitorsCursor = null;
                try {
                    Set<Integer> exhibitorIds = new HashSet<>();
                    exhibitorIds.add(id);
                    // When opened from auctions, the exhibitor must still have a row joined to its
                    // auction; with no auction the id set stays empty and the query decides.
                    if (launchFromAuctions) {
                        Set<Integer> auctionIds = new HashSet<>();
                        if (auction != null) {
                            auctionIds.add(auction.getId());
                        }
                        Cursor result = sqLiteDataHelper.getPreparedQueries().getAuctions(Global.currentLanguage,
                                auctionIds, exhibitorIds, null, "E._id");
                        try {
                            if (result.getCount() == 0) {
                                return false;
                            }
                        } finally {
                            if (result != null && !result.isClosed()) {
                                result.close();
                            }
                        }
                    }

                    // The tag ids are read from the intent only for a tag search; otherwise null
                    // is passed and the last-but-two boolean is true.
                    Set<Integer> checkedTagsIds = fromSearchByTag ? new HashSet<Integer>(
                            getIntent().getIntegerArrayListExtra("checked_tags_ids")) : null;
                    // In filter mode an exhibitor that no longer matches any tag counts as
                    // removed.
                    if (filterMode &&
                            sqLiteDataHelper.getPreparedQueries().tagsByActionType(2,
                                    exhibitorIds, checkedTagsIds, -1, false,
                                    Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }

                    exhibitorsCursor = sqLiteDataHelper.getPreparedQueries().getExhibitors(
                            Global.currentLanguage, eventId, eventId != 0, filterMode, exhibitorIds,
                            null, false, "_id");
                    return exhibitorsCursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (sqLiteDataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (exhibitorsCursor != null && !exhibitorsCursor.isClosed()) {
                        exhibitorsCursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // diffUpdateRun guards the UI step in the same way initDataRun guards
                // InitDataTask.
                if (diffUpdateRun) {
                    if (result) {
                        initDataTask = null;
                        // A fresh task is created because an AsyncTask runs only once; it reloads
                        // the model and rebuilds both containers.
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        // Closing is paired with setResultRemoved so the caller is told the item
                        // is gone.
                        setResultRemoved();
                        ExhibitorDetailsActivity.this.finish();
                    }
                }
            }
        }).safeExecute();
    }

    /**
     * Uses look-and-feel container "110" for font and background like the more-info button, but
     * with the fixed ic_map icon. The R.id.google_map id routes clicks to the route action with
     * the model's coordinates.
     */
    private void createNavigate() {
        SQLiteDataHelper sqLiteDataHelper = getHelperInternal(ExhibitorDetailsActivity.this);
        try {
            String lfContainerId = String.valueOf(110);
            Button navigate = new DrawableAlignedButton(this);
            navigate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map, 0, 0, 0);
            navigate.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            navigate.setText(getString(R.string.tourist_navigate));
            navigate.setTextColor(LFUtils.getFontColor(sqLiteDataHelper, lfContainerId));
            navigate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(navigate, LFUtils.getMaskedSelector(sqLiteDataHelper.getPreparedQueries().getLooknFeelColor(
                    lfContainerId, 1)));
            navigate.setId(R.id.google_map);
            navigate.setOnClickListener(onClickListener);
            itemsContainer.addView(navigate);
        } finally {
            if (sqLiteDataHelper != null) {
                releaseHelperInternal();
            }
        }
    }
}
