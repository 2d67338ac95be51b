/*
 * Shows one sponsor's details screen and reacts to taps on its rows. onCreate sets the title,
 * reads the sharing flag, binds the views and starts InitDataTask. That task runs initData in the
 * background to load the sponsor and every derived string, then runs setData on the UI thread to
 * rebuild the rows, social icons, YouTube block and sticky bottom bar. A single click listener
 * dispatches by view ID to email, web, call, floor map, brochure or share actions. When a child
 * activity reports an update or removal, onPerformDiffUpdatedResult checks again whether the
 * sponsor still qualifies, then either reloads the screen or finishes with a removed result.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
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

public class SponsorDetailsActivity extends DetailsYouTubeActivity
{
    /**
     * Request code for SelectLocationActivity; onActivityResult matches it with RESULT_OK to open
     * the floor map for the chosen location.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    /**
     * Whether the full description is expanded; only the arrow click toggles it, and setData does
     * not reset it.
     */
    private boolean fullInfoOpen = false;
    /**
     * Set true at the start of InitDataTask.doInBackground and cleared by onBackPressed;
     * InitDataTask.onPostExecute fills the views only while it is still true.
     */
    private boolean initDataRun = false;
    /**
     * Read from intent extras in initData; onPerformDiffUpdatedResult uses this flag and
     * filterMode to decide whether the sponsor still belongs on the screen.
     */
    private boolean fromSearchByTag = false;
    private boolean filterMode;
    private boolean shareEnabled;
    /**
     * True when the sponsor's image ID equals the configured default sponsor image ID; the image
     * is then hidden and left out of sharing.
     */
    private boolean isDefaultImage;

    private int id;
    private int interactiveTextColor;
    private int baseMarginHalf;
    /**
     * Number of fictive rows met in generateLocations; the locations row is clickable only when
     * locationIDs holds more IDs than this count.
     */
    private int fictiveLocations = 0;
    /**
     * ID of the last non-fictive location seen in generateLocations, opened directly when exactly
     * one real location remains.
     */
    private int notFictiveLocation = 0;

    /**
     * Distinct location IDs of the sponsor, filled by generateLocations; as a set, a repeated ID
     * across cursor rows is stored once.
     */
    private HashSet<Integer> locationIDs = new HashSet<Integer>();

    private String phone;
    private String callPhone;
    private String webSite;
    private String address;
    private String contactPerson;
    private String tags;
    private String email;
    private String twitter;
    private String facebook;
    private String linkedIn;
    private String locations;
    private String brochureLink;
    private String fullInfo;
    private String title;
    private String youtube;

    private TextView fullInfoView;
    private TextView titleView;

    private ImageView image;
    private ImageView fullDescriptionArrow;

    private LinearLayout header;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;

    private LayoutInflater inflater;

    private SponsorModel model;
    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra wins; otherwise the title comes from LFUtils.getTitle(6,
        // dataHelper).
        String newtitle = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);

        // The helper is released in finally, so it is returned even if the title or config lookup
        // throws.
        try {
            setTitle(TextUtils.isEmpty(newtitle) ? LFUtils.getTitle(6, dataHelper) : newtitle);
            shareEnabled = ConfigUnits.getBoolean(dataHelper, "sharingEnabled");
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }


        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);

        // The header is the title's parent layout; its height is what
        // getTopImageHeightForAbAnimation reports.
        header = (LinearLayout) titleView.getParent();

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The arrow is shown only later, when setData finds the description longer than the line
        // limit; its click goes to the shared listener.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // Data loading runs off the UI thread; the views are filled only in
        // InitDataTask.onPostExecute.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed()
    {
        // Clearing initDataRun makes a load already in progress skip setData when it completes
        // after the activity starts closing.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    /**
     * Runs on the background thread of InitDataTask. It reads the sponsor ID and mode flags from
     * the extras, loads the model by ID, and fills every field that setData reads afterwards.
     */
    private void initData()
    {
        SQLiteDataHelper dataHelper = getHelperInternal(this);

        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            model = dataHelper.getSponsorsDAO().queryForId(id);
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(dataHelper);

            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getPostAddress();
            contactPerson = model.getContactPerson();

            // Tags are fetched as one prepared string for the details screen in the current
            // language.
            tags = dataHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 6, false);
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullDescription();
            title = model.getTitle();
            // The counters and the ID set are reset before generateLocations, so a reload after a
            // diff update does not add to the previous counts.
            fictiveLocations = 0;
            notFictiveLocation = 0;
            locationIDs.clear();
            locations = generateLocations();
            youtube = model.getYoutube();
            brochureLink = model.getBrochureLink();

            // Compares the configured default image ID with the sponsor's image ID; setData and
            // the share action both read the result.
            isDefaultImage = ConfigUnits.getInt(dataHelper, "imagesDefaultSponsorsId") == model.getImageId();

        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the UI thread after initData. It clears both containers first, so a reload replaces
     * the rows instead of adding a second copy.
     */
    private void setData()
    {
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

        if (isVisible(fullInfo)) {

            // The runnable runs after layout, when getLineCount is known. The text is set below
            // before it runs and kept INVISIBLE, so the uncollapsed text never flashes.
            fullInfoView.post(new Runnable() {
                @Override
                public void run()
                {
                    // Only text longer than FULL_INFO_MAX_LINES is collapsed and gets the down
                    // arrow; shorter text stays fully shown with no arrow.
                    if (fullInfoView.getLineCount() > Global.FULL_INFO_MAX_LINES) {
                        fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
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

        // A full divider opens a group only if one of its rows is visible. Each row's last
        // argument is true only when a later row in the same group is visible, so no inset divider
        // trails the group. Example: website and address set, phone empty: website gets an inset
        // divider, phone adds nothing, address gets none.
        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }
        // Locations are drawn in the interactive colour only when at least one non-fictive
        // location exists; the listener is attached either way, and the click handler repeats that
        // check.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations,
                R.drawable.ic_map, onClickListener, isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
        // Address and contact person get id -1 and no listener, so they keep the layout ID and
        // stay plain black text.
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

        // The YouTube layout is inflated into the items container before instantiateYoutube, which
        // looks its views up by the IDs returned from the getYoutube overrides.
        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));

            instantiateYoutube(youtube);
        }

        // The closing divider and sticky bar are always added, even when neither the brochure nor
        // the share button applies and the bar is empty.
        addDivider(true);
        createMoreInfoAndShare();
    }

    /**
     * Builds the newline-separated location text and, as a side effect, fills locationIDs,
     * fictiveLocations and notFictiveLocation. An empty cursor yields "" and records nothing.
     */
    private String generateLocations()
    {
        StringBuilder locations = new StringBuilder();
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        Cursor locationsData = null;

        try {
            long floorsCount = dataHelper.getFloorsDAO().countOf();
            int floorsUncle = floorsCount < 1 ? -1 : floorsCount == 1 ? 0 : 1;

            // The query projects columns by table alias; the reads below rely on the cursor
            // exposing them as localizedFloorTitle, _id, fictive and localizedLocationTitle.
            locationsData = dataHelper.getPreparedQueries()
                    .getItemLocations(true, 6, Global.currentLanguage, model.getId(), -1, true, false,
                            String.format("ILOC.%s", "localizedSponsorTitle"),
                            String.format("L.%s", BaseColumns._ID),
                            String.format("L.%s", "fictive"),
                            String.format("LLOC.%s", "localizedLocationTitle"),
                            String.format("FLOC.%s", "localizedFloorTitle"));

            if (locationsData.moveToFirst()) {

                String previousFloor = "";
                boolean prependFloor = false;

                // floor titles are prepended only when the locations lie on different floors
                while (true) {
                    String currentFloor = locationsData.getString(locationsData.getColumnIndex("localizedFloorTitle"));
                    // The first row seeds previousFloor, so it always matches itself. The loop
                    // stops at the first row with a different floor title, or at the end of the
                    // cursor.
                    if (locationsData.getPosition() == 0) {
                        previousFloor = currentFloor;
                    }
                    if (!previousFloor.equals(currentFloor)) {
                        prependFloor = true;
                        break;
                    }
                    if (!locationsData.moveToNext()) {
                        break;
                    }
                    previousFloor = currentFloor;
                }

                // Second pass from the start: rows (floor F1, Hall 1) and (F1, Hall 2) give "Hall
                // 1\nHall 2", while (F1, Hall 1) and (F2, Hall 2) give "F1, Hall 1\nF2, Hall 2".
                locationsData.moveToFirst();
                do {
                    int locationID = locationsData.getInt(locationsData.getColumnIndex(BaseColumns._ID));
                    locationIDs.add(locationID);
                    int isFictive = locationsData.getInt(locationsData.getColumnIndex("fictive"));
                    // Only fictive == 1 counts as fictive; any other value is a real location, and
                    // the last one seen overwrites notFictiveLocation.
                    if (isFictive == 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = locationID;
                    }
                    if (prependFloor) {
                        locations.append(locationsData.getString(locationsData.getColumnIndex("localizedFloorTitle")));
                        locations.append(", ");
                    }
                    locations.append(locationsData.getString(locationsData.getColumnIndex("localizedLocationTitle")));
                    // A newline separates entries but is not added after the last one.
                    if (!locationsData.isLast()) {
                        locations.append("\n");
                    }
                } while (locationsData.moveToNext());
            }
        } finally {
            // Cursor and helper are released in finally, whether the query or the reading throws
            // or not.
            if (locationsData != null && !locationsData.isClosed()) {
                locationsData.close();
            }
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        return locations.toString();
    }

    /**
     * setData calls this only when at least one of the four values is set, so the row always holds
     * an icon. Icons appear in a fixed order: email, LinkedIn, Twitter, Facebook.
     */
    private void createSocials()
    {
        LinearLayout socialLayout = new LinearLayout(this);
        socialLayout.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialLayout.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) {
            socialLayout.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            socialLayout.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            socialLayout.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if (isVisible(facebook)) {
            socialLayout.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(socialLayout);
    }

    /**
     * The view ID is what the shared click listener switches on; the id parameter hides the id
     * field here.
     */
    private ImageView createSocial(int id, int imageResId)
    {
        ImageView socialImageView = new ImageView(this);
        socialImageView.setId(id);
        socialImageView.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialImageView.setImageResource(imageResId);
        socialImageView.setOnClickListener(onClickListener);
        return socialImageView;
    }

    /**
     * The icon, text colour and pressed-state background all come from look-and-feel lookups keyed
     * by mainColor through the same helper, which is released in finally.
     */
    private Button createMoreInfo()
    {
        String mainColor = String.valueOf(110);

        Button button = new DrawableAlignedButton(this);
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            button.setCompoundDrawablesWithIntrinsicBounds(
                    LFUtils.getDrawableForImage(this, dataHelper.getPreparedQueries()
                            .getLooknFeelImage(mainColor, 22, LFUtils.getScreenDpi(this))),
                    null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(dataHelper, mainColor));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button,
                    LFUtils.getMaskedSelector(dataHelper.getPreparedQueries().getLooknFeelColor(mainColor, 1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        return button;
    }

    /**
     * Both buttons share layout params with weight 1, so they split the width equally. The 2dp
     * divider, with weight 0, is added only when both the brochure button and the share button are
     * present.
     */
    private void createMoreInfoAndShare()
    {
        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        if (isVisible(brochureLink)) {
            linearLayout.addView(createMoreInfo(), linearLayoutParams);

            ImageView divider = new ImageView(this);
            divider.setBackgroundColor(getResources().getColor(R.color.background));
            if (shareEnabled) {
                linearLayout.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2),
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        }

        if (shareEnabled) {
            linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), linearLayoutParams);
        }

        // The bar's background colour comes from a look-and-feel lookup, and the helper is
        // released even if that lookup throws.
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            linearLayout.setBackgroundColor(
                    dataHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(linearLayout);
    }

    /**
     * One listener serves every clickable view; the IDs are assigned in createSocial,
     * initDetailsButton and createMoreInfo, plus the share button made by
     * ViewUtils.createShareButton.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.email:
                    ActivityUnits.writeEmail(SponsorDetailsActivity.this, email);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, linkedIn);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, facebook);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, callPhone);
                    break;
                case R.id.full_description_arrow:
                    // Collapsing restores the line limit; expanding sets it to Integer.MAX_VALUE,
                    // which removes any practical limit.
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, brochureLink);
                    break;
                case R.id.locations:
                    // Nothing happens when every location is fictive. Example: 3 IDs with 2
                    // fictive opens notFictiveLocation directly; 2 IDs with none fictive opens
                    // SelectLocationActivity with both IDs.
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> locationIDsList = new ArrayList<Integer>(locationIDs.size());
                        locationIDsList.addAll(locationIDs);

                        if (locationIDs.size() - fictiveLocations == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, notFictiveLocation);
                        } else if (locationIDsList.size() == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this,
                                    locationIDsList.get(0));
                        } else if (locationIDsList.size() > 1) {
                            startActivityForResult(new Intent(SponsorDetailsActivity.this, SelectLocationActivity.class)
                                    .putIntegerArrayListExtra("location_ids", locationIDsList), REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                        }
                    }
                    break;
                case R.id.share:
                    // The image is passed as null for the default image. Email, phone and address
                    // are read from the model directly, so the phone here is not passed through
                    // clearNumber.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title,
                            isDefaultImage ? null : model.getImage());
                    objectToShare.setEmail(model.getEmail());
                    objectToShare.setPhone(model.getPhone());
                    objectToShare.setAddress(model.getPostAddress());
                    objectToShare.setWebSite2(model.getWebsite2());
                    objectToShare.setWebSite3(model.getWebsite3());
                    startActivityForResult(new Intent(SponsorDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare), 0);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SELECT_LOCATION_FOR_FLOORMAP && resultCode == RESULT_OK) {
            // If the selection result lacks the extra, -1 is passed to the floor map.
            ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
        }

        // Any child result, including the share activity started with request code 0, triggers the
        // recheck when it carries an updated or removed flag.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds nothing, not even the inset divider, when data is null or empty. An id of -1 keeps the
     * layout's own text ID, and interactive only switches the text colour to the look-and-feel
     * colour.
     */
    private void initDetailsButton(String data, int id, boolean interactive, int imageResId,
                                   View.OnClickListener listener, boolean insetDivider)
    {
        if (!TextUtils.isEmpty(data)) {
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(imageResId);
            TextView textView = (TextView) itemView.findViewById(R.id.text);
            textView.setText(data);
            if (id != -1) {
                textView.setId(id);
            }
            if (listener != null) {
                textView.setOnClickListener(listener);
            }
            if (interactive) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(itemView);
            if (insetDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * The full divider with shadow separates groups; the plain divider separates rows inside a
     * group.
     */
    private void addDivider(boolean fullDivider)
    {
        itemsContainer.addView(inflater.inflate(fullDivider ? R.layout.details_divider_full_with_shadow
                : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Null and "" count as hidden; a whitespace-only string counts as visible.
     */
    private boolean isVisible(String data)
    {
        return !TextUtils.isEmpty(data);
    }

    /**
     * These overrides return the layout IDs of the scroll view and the YouTube views so
     * DetailsYouTubeActivity can find them.
     */
    @Override
    protected int getMainScrollId()
    {
        return R.id.scroll;
    }

    @Override
    protected int getYoutubeFrameContainerId()
    {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getYoutubePreviewImageId()
    {
        return R.id.youtube_preview;
    }

    @Override
    protected int getYoutubeStartButtonId()
    {
        return R.id.youtube_start;
    }

    /**
     * Rechecks in the background whether the sponsor still qualifies. In filter mode it must still
     * match the tags, taken from the checked_tags_ids extra when it was opened from a tag search.
     * It must then still be returned by a sponsor query on its ID. True reloads the screen; false
     * or an SQLiteException marks the result removed and finishes.
     */
    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();

        new AsyncTaskCompat<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                // diffUpdateRun is inherited; it is set here, and onPostExecute acts only while it
                // is still true.
                diffUpdateRun = true;

                SQLiteDataHelper dataHelper = getHelperInternal(SponsorDetailsActivity.this);
                Cursor sponsorsCursor = null;
                try {

                    Set<Integer> activityTagsIds = new HashSet<Integer>();
                    activityTagsIds.add(id);

                    Set<Integer> sourceTagsIds = null;

                    if (fromSearchByTag) {
                        sourceTagsIds = new HashSet<Integer>();
                        sourceTagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }

                    if (filterMode && dataHelper.getPreparedQueries()
                            .tagsByActionType(6, activityTagsIds, sourceTagsIds, 0, false, Global.currentLanguage,
                                    !fromSearchByTag, false, false)
                            .isEmpty()) {
                        return false;
                    }

                    sponsorsCursor = dataHelper.getPreparedQueries()
                            .getSponsors(Global.currentLanguage, activityTagsIds, null, false, BaseColumns._ID);

                    // True when the sponsor query returns at least one row.
                    return sponsorsCursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (dataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (sponsorsCursor != null && !sponsorsCursor.isClosed()) {
                        sponsorsCursor.close();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                if (diffUpdateRun) {
                    if (result) {
                        // A fresh InitDataTask repeats initData and setData, so the screen shows
                        // the updated record.
                        initDataTask = null;
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        model = null;
                        finish();
                    }
                }
            }
        }.safeExecute();
    }

    /**
     * The header's current height is used as the top image height for the action bar animation.
     */
    @Override
    public int getTopImageHeightForAbAnimation()
    {
        return header.getHeight();
    }

    @Override
    public int getContentViewId()
    {
        return R.layout.sponsor_details;
    }

    @Override
    public boolean isHidingActionBar()
    {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity()
    {
        return true;
    }

    /**
     * Shows progress, runs initData in the background, then calls setData and hides progress. The
     * last two steps run only if initDataRun survived, which onBackPressed can prevent.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
