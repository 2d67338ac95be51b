/*
 * Shows one facility's details, with its title, image, HTML description, location, tags, an
 * optional promotion button and an optional share bar. onCreate reads the title and sharing flag,
 * then starts InitDataTask, which runs initData off the UI thread to load the model and derived
 * strings into fields, and setData on the UI thread to rebuild the views from them. The
 * initDataRun flag lets a back press stop a pending setData. After a data update,
 * onPerformDiffUpdatedResult checks in the background whether the facility is still reachable
 * through its launch path, then either reloads through a new InitDataTask or reports removal and
 * finishes.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FacilityDetailsActivity extends BaseActivity {
    /**
     * Intent extra flag; when true, the location click adds FLAG_ACTIVITY_CLEAR_TOP to the
     * FacilitiesActivity intent.
     */
    public static final String ARG_FROM_FACILITY_MODULE = "fromFacilityModule";
    /**
     * Intent extra key for the group id; a missing extra makes groupId -1, which means no group
     * check on update.
     */
    public static final String GROUP_ID = "group_id";

    private int id;
    private int groupId;

    /**
     * Colour read in initData and used for clickable text such as the location row and the
     * description web view.
     */
    private int interactiveTextColor;
    /**
     * Height limit in pixels for the collapsed description, computed in initData and used by the
     * layout listener and the arrow toggle.
     */
    private int maxFullInfoHeight;

    private String title;
    private String fullInfo;
    private String location;
    private String tags;

    /**
     * Set true when loading starts and cleared by onBackPressed, so InitDataTask.onPostExecute
     * binds views only if the screen was not left meanwhile.
     */
    private boolean initDataRun = false;
    private boolean launchFromAuctions;

    private boolean shareEnabled;
    /**
     * Set only by generateLocations; a fictive location is shown in black and is not opened on
     * click.
     */
    private boolean isLocationFictive = false;
    private boolean isDefaultImage;
    private boolean isDefaultAuctionImage;

    private FacilityModel model;
    private AuctionModel auction;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private ImageView image;
    private ImageView fullDescriptionArrow;
    private DetailsWebView fullDescriptionWebView;
    private LayoutInflater inflater;

    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String titleSaved = getIntent().getStringExtra("title");

        // Each helper taken here is released in finally, even if the title or config lookup
        // throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Uses the "title" extra when present, otherwise a title loaded from the database.
            setTitle(TextUtils.isEmpty(titleSaved) ? LFUtils.getTitle(29, dbHelper) : titleSaved);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) this.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) this.findViewById(R.id.sticky_container);
        titleView = (TextView) this.findViewById(R.id.title);
        image = (ImageView) this.findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) this.findViewById(R.id.full_description_arrow);
        // The arrow stays hidden until initWebView finds the description taller than
        // maxFullInfoHeight.
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        // The first load runs in the background; the views are filled later in
        // InitDataTask.onPostExecute.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Clearing initDataRun makes a still-running InitDataTask skip setData and the progress
        // bar update.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Runs on the background thread and only fills fields; views are touched later in setData. It
     * expects an "id" extra naming an existing facility, since model is dereferenced without a
     * null check.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            groupId = extras.getInt(GROUP_ID, -1);
            model = (FacilityModel) dbHelper.getFacilitiesDao().
                    queryForId(id);
            launchFromAuctions = extras.getBoolean("from_auctions", false);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(
                    Global.currentLanguage, id, 29, false);

            // Description limit is 6.9 lines of default text; for example a 16px text size gives
            // (int)(6.9 * 16) = 110 pixels.
            double oneScreenHeight = 7 - 0.1;
            maxFullInfoHeight = (int) (oneScreenHeight * getResources().getDimension(R.dimen.default_text_size));

            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);

            title = model.getTitle();
            fullInfo = model.getFullInfo();
            location = generateLocations(dbHelper);

            auction = model.getAuction();

            // A facility whose image id equals the configured default image id gets no image view
            // in setData.
            isDefaultImage = ConfigUnits.getInt(dbHelper, "imagesDefaultFacilitiesId") == model.getImageId();
            // The promotion button is shown only when the auction image is not the configured
            // default.
            isDefaultAuctionImage = auction != null && ConfigUnits.getInt(dbHelper, "imagesDefaultAuctionsId") == auction.getImageId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Both containers are cleared first so a reload after a data update does not add rows twice.
     * Rows go in this order: relations, divider, location, thin divider, tags, then divider and
     * promotion button, then divider and share bar.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        if (isVisible(fullInfo)) {
            initWebView();
        }
        ViewUtils.createItemRelations(FacilityDetailsActivity.this,
                0,
                false,
                id,
                2,
                29, inflater, itemsContainer);

        // One full divider precedes the location and tags rows, only if at least one of them will
        // be shown.
        if (isVisible(location) || isVisible(tags)) {
            addDivider(true);
        }

        // Passing isVisible(tags) as skipDivider puts a thin divider after the location row only
        // when a tags row follows.
        initDetailsButton(location, R.id.locations, !isLocationFictive, R.drawable.ic_map,
                onClickListener, isVisible(tags));

        // Tags get no id and no listener, so they are plain black text.
        initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

        if (auction != null && auction.isVisible() && !isDefaultAuctionImage) {
            addDivider(true);
            createAction();
        }

        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * Returns the location title, or an empty string unless the location exists, has a floor, the
     * floor is not an overview, and both location and floor are visible; an empty result hides the
     * location row.
     */
    private String generateLocations(SQLiteDataHelper dbHelper) {
        StringBuilder locations = new StringBuilder("");
        LocationModel locationModel = model.getLocation();
        if (locationModel != null) {
            if (locationModel.getFloor() != null) {
                if (!locationModel.getFloor().isOverview() && locationModel.isVisible() &&
                        locationModel.getFloor().isVisible()) {
                    isLocationFictive = locationModel.isFictive();
                    locations.append(locationModel.getTitle());

                }
            }
        }
        return locations.toString();
    }

    /**
     * The share button is given weight 1 so it fills the row; the bar goes into stickyContainer
     * rather than itemsContainer.
     */
    private void createShareView() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(ViewUtils.createShareButton(this, onClickListener), params);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            layout.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(
                    String.valueOf(106), 1
            ));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(layout);
    }

    /**
     * Builds the promotion button with colours from look-and-feel entry 111; its id R.id.action
     * routes clicks to the shared listener.
     */
    private void createAction() {
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String id = String.valueOf(111);
            Button action = new DrawableAlignedButton(this);
            action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_promotion, 0, 0, 0);
            action.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            action.setText(getString(R.string.key_promotion));
            action.setTextColor(LFUtils.getFontColor(dbHelper, id));
            action.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(action, LFUtils.getMaskedSelector(
                    dbHelper.getPreparedQueries().getLooknFeelColor(id,
                            1)));
            action.setId(R.id.action);
            action.setOnClickListener(onClickListener);
            itemsContainer.addView(action);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Adds nothing when value is empty. actionId -1 keeps the layout's own text id; an active
     * action gets the interactive colour, otherwise black text. When skipDivider is true a thin
     * divider is added after the row.
     */
    private void initDetailsButton(String value, int actionId, boolean isActionActive, int
            iconId, View.OnClickListener onClickListener, boolean skipDivider) {
        if (!TextUtils.isEmpty(value)) {
            ViewGroup actionLayout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView icon = (ImageView) actionLayout.findViewById(R.id.icon);
            icon.setImageResource(iconId);
            TextView textView = (TextView) actionLayout.findViewById(R.id.text);
            textView.setText(value);
            if (actionId != -1) {
                textView.setId(actionId);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (isActionActive) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(actionLayout);

            if (skipDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean isFullWithShadow) {
        itemsContainer.addView(inflater.inflate(isFullWithShadow ?
                R.layout.details_divider_full_with_shadow :
                R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Makes the description area visible, clamps it once after layout, then loads the HTML.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) this.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Waits for the first pass with a real height; zero-height passes are
                        // ignored and the listener stays attached.
                        if (fullDescriptionWebView.getHeight() > 0) {
                            // Taller content is cut to maxFullInfoHeight and the down arrow
                            // appears so the reader can expand it.
                            if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                                fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                                fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                                fullDescriptionArrow.setVisibility(View.VISIBLE);
                            }

                            // The listener is removed after the first measured pass so later arrow
                            // toggles are not clamped again; removeOnGlobalLayoutListener needs
                            // API 16, older versions use the older method name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
        // The base URL is the external storage directory as a file URL, so relative references in
        // the HTML resolve against it.
        fullDescriptionWebView.loadDataWithBaseURL(
                "file://" + Environment.getExternalStorageDirectory(),
                fullInfo, "text/html", "utf-8",
                null);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            // Checks whether the facility is still available after the update
            @Override
            protected Boolean doInBackground(Void... params) {
                // The diffUpdateRun flag is set here and checked in onPostExecute before acting on
                // the result.
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(FacilityDetailsActivity.this,
                        SQLiteDataHelper.class);
                Cursor c = null;
                Cursor subC = null;
                try {
                    Set<Integer> itemIds = new HashSet<Integer>();
                    itemIds.add(id);
                    // When opened from auctions, the facility must still appear among the
                    // auction's rows, otherwise the result is false.
                    if (launchFromAuctions) {
                        Set<Integer> auctionsIds = new HashSet<Integer>();
                        if (auction != null) {
                            auctionsIds.add(auction.getId());
                        }
                        c = dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage,
                                auctionsIds, null, itemIds, "F._id");
                        if (c.getCount() == 0) {
                            return false;
                        }
                        c.close();
                    }
                    // With a group, the category must still exist and the facility must still be
                    // listed under it; without a group, the facility must exist and be visible.
                    if (groupId != -1) {
                        Set<Integer> groupIds = new HashSet<Integer>();
                        groupIds.add(groupId);
                        c = dbHelper.getPreparedQueries().categoriesInFacilities(
                                Global.currentLanguage, groupIds, null,
                                null, false, new String[]{"C._id"});
                        if (c.getCount() == 0) {
                            return false;
                        } else {
                            Set<Integer> pIds = new HashSet<Integer>();
                            pIds.add(id);
                            subC = dbHelper.getPreparedQueries()
                                    .facilitiesByCategory(Global.currentLanguage,
                                            groupId, pIds, null);
                            return subC.getCount() != 0;
                        }
                    } else {
                        FacilityModel model = dbHelper.getFacilitiesDao().queryForId(id);
                        return model != null && model.isVisible();
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }

                    // A cursor left open by an early return is closed here.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    if (subC != null && !subC.isClosed()) {
                        subC.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean keepData) {
                super.onPostExecute(keepData);
                if (diffUpdateRun) {
                    // True reloads the screen with a fresh InitDataTask; false marks the item as
                    // removed in the result and closes the screen.
                    if (keepData) {
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share:
                    // The share payload uses the facility title, full description and the title
                    // again.
                    ObjectToShare objectToShare = new ObjectToShare(model.getTitle(),
                            model.getFullInfo(), null, model.getTitle(), "");
                    startActivityForResult(new Intent(FacilityDetailsActivity.this,
                            ShareActivity.class).putExtra("quickshare", true).
                            putExtra("message_object", objectToShare), 0);
                    break;
                case R.id.locations:
                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(FacilityDetailsActivity.this, SQLiteDataHelper.class);
                    int locationId = model.getLocation().getId();
                    try {
                        // Navigates only when the location's floor is localized in the current
                        // language and the location is not fictive; otherwise the click does
                        // nothing.
                        if (dbHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage)) {
                            if (!isLocationFictive) {
                                ArrayList<Integer> locationsIds = new ArrayList<Integer>();
                                locationsIds.add(locationId);
                                Intent intent = new Intent(FacilityDetailsActivity.this, FacilitiesActivity.class)
                                        .putExtra("booths", locationsIds)
                                        .putExtra("open_mpa", true);
                                if (getIntent().getBooleanExtra(ARG_FROM_FACILITY_MODULE, false)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                                FacilityDetailsActivity.this.startActivityForResult(intent, 0);
                            }
                        }
                    } finally {
                        if (dbHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    break;
                case R.id.action:
                    // From auctions the screen just closes rather than opening AuctionDetails
                    // again.
                    if (launchFromAuctions) {
                        finish();
                    } else {
                        startActivityForResult(new Intent(FacilityDetailsActivity.this, AuctionDetails.class)
                                .putExtra("id", auction.getId())
                                .putExtra("title", getIntent().getStringExtra("title"))
                                .putExtra("from_details", true), 0);
                    }
                    break;
                case R.id.full_description_arrow:
                    // Toggles the height: a collapsed view has height equal to maxFullInfoHeight,
                    // not greater, so it expands to WRAP_CONTENT with an up arrow; an expanded
                    // view taller than the limit collapses back with a down arrow.
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (fullDescriptionWebView.getHeight() > maxFullInfoHeight) ? maxFullInfoHeight :
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
                            fullDescriptionWebView.getHeight() > maxFullInfoHeight ?
                                    R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the progress bar, loads data in the background, then binds views and hides the bar
     * unless initDataRun was cleared by a back press.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
