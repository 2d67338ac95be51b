/*
 * Shows one content page from the local database as a details screen: a title, an image, an HTML
 * description, contact rows, social icons, a "more information" button, a YouTube block and a
 * share panel. The id and display flags come in through setData(int, …) before the fragment is
 * shown. onActivityCreated then starts InitDataTask. Its background step, initData, copies the
 * database row into plain String fields. Its UI step clears both containers and calls setData(),
 * which builds rows only for non-empty fields. The shared click listener then dispatches on view
 * ids.
 */
package com.zalsano.vanoord.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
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
import com.zalsano.vanoord.activities.ShareActivity;
import com.zalsano.vanoord.activities.WebViewActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.holders.YouTubeHolder;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;

import java.util.List;

/**
 * Fragment that renders one content page row, looked up by id, and routes taps on its rows to
 * calls, maps, mail, web pages, sharing and a floor map.
 */
@SuppressWarnings("ResourceType")
public class ContentPageFragment extends BaseFragment {
    /**
     * Primary key of the content page, matched against the "_id" column; it is put in the saved
     * instance state so it survives recreation.
     */
    private int id;

    private ViewGroup scrollContainer;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;

    private ContentPageModel model;
    private View view;
    private TextView emptyView;

    private DetailsWebView fullDescriptionWebView;

    private YouTubeHolder youTube = new YouTubeHolder();

    private int baseMarginHalf;
    private boolean defaultContentPage;
    private LayoutInflater inflater;
    /**
     * Display values copied from the model in initData; an empty or null value hides the matching
     * row.
     */
    private String phone, youtube, twitter, linkedIn, facebook, fullInfo, title, webSite, address, email, locations, moreInfoUrl;

    private boolean shareEnabled, isDefaultImage;
    /**
     * initDataRun is set when a load starts and is cleared by onBackPressed; onPostExecute touches
     * the views only while it is still true.
     */
    private boolean showStickyButtons, showCancelButton, initDataRun;

    private InitDataTask mInitDataTask;

    private ImageView image;
    private TextView titleView;

    private int interactiveTextColor;

    /**
     * One listener serves every tappable view, and the view id picks the action, so each row or
     * icon must get its id before this is attached.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.share:
                    // When the page uses the configured default image, no image is passed to the
                    // share sheet.
                    ObjectToShare share = new ObjectToShare(title, fullInfo, webSite, title, isDefaultImage ? null : model.getImage());
                    share.setEmail(email);
                    share.setPhone(phone);
                    share.setAddress(address);
                    share.setPdfUrl(moreInfoUrl);
                    getActivity().startActivityForResult(new Intent(getActivity(), ShareActivity.class)
                            .putExtra("message_object", share).putExtra("quickshare", true), 0);
                    break;
                case R.id.locations:
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocation().getId());
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.address:
                    // The address row gets this listener even when its coordinates are invalid
                    // (then it is only drawn in black), so the coordinates are checked again here
                    // before opening a map.
                    if(ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(getActivity(), model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.more_info:
                    getActivity().startActivityForResult(new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("url", moreInfoUrl)
                            .putExtra("title", title), 0);
                    break;
                case R.id.cancel:
                    activity.onBackPressed();
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(getActivity(), email);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(getActivity(), linkedIn);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(getActivity(), twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(getActivity(), facebook);
                    break;
            }
        }
    };

    /**
     * Must be called before the fragment is attached. The title argument is not stored; the shown
     * title comes from the database row in initData.
     */
    public ContentPageFragment setData(int id, String title, boolean defaultContentPage, boolean showStickyButtons, boolean showCancelButton) {
        this.id = id;
        this.defaultContentPage = defaultContentPage;
        this.showStickyButtons = showStickyButtons;
        this.showCancelButton = showCancelButton;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tourist_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored id takes precedence over the one given to setData, because only the id is put
        // in the saved state.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
        }
        // All view references are looked up before the task starts, because onPostExecute and
        // setData() use them.
        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);
        scrollContainer = (ViewGroup) view.findViewById(R.id.scroll);
        titleView = (TextView) view.findViewById(R.id.title);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        image = (ImageView) view.findViewById(R.id.image);
        inflater = LayoutInflater.from(getActivity());

        if (showCancelButton) {
            View cancelButton = view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(this.onClickListener);
            cancelButton.setVisibility(View.VISIBLE);
        }

        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();

    }

    /**
     * Runs inside the task's background step. It returns false when no row has the stored id, and
     * the view then shows the empty state. The finally block releases the database helper on every
     * path, the early return included.
     */
    private boolean initData() {

        SQLiteDataHelper h = getHelperInternal();
        try {
            //COMMON
            shareEnabled = ConfigUnits.getBoolean(h, "sharingEnabled");

            List<ContentPageModel> models = h.getContentPagesDAO().queryForEq("_id", id);

            boolean isDetails = models != null && !models.isEmpty();

            if (!isDetails) {
                return false;
            }

            model = models.get(0);

            // Resource and colour values are read here, off the UI thread, so that setData() can
            // use them without another database query.
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(h);

            //VALUES
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            webSite = model.getWebSite().replaceAll("https?://","");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitter();
            linkedIn = model.getLinkedIn();
            facebook = model.getFacebook();
            fullInfo = model.getContent();
            title = model.getTitle();
            // getFloor reads model, so it must come after model is assigned.
            locations = getFloor();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();

            // Equal image ids mean the page has no image of its own: setData hides the image view
            // and sharing leaves the image out.
            isDefaultImage = ConfigUnits.getInt(h, "imagesDefaultContentPageId") == model.getImageId();

        } finally {
            if (h != null) {
                releaseHelperInternal();
            }
        }

        return true;
    }

    /**
     * Builds the details list in display order: description, contact rows, socials, more info,
     * YouTube, then the share panel in the separate sticky container. A full divider goes before
     * each group that has content.
     */
    private void setData() {

        // The title header is shown only on default content pages, and only when the title is
        // non-empty.
        if (isVisible(title) && defaultContentPage) {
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
        //INFO
        if(isVisible(fullInfo)) {
            initWebView();
        }

        if(isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // LOCATION
        {
            boolean isFloorFictive = model.getLocation() != null && model.getLocation().isFictive();
            // Each row's last argument adds a thin divider only if a later contact row will
            // appear. Example: with only phone and webSite set, the phone row adds a divider
            // because webSite is visible, the address row is skipped as empty, and the webSite row
            // adds none. A fictive floor is drawn inactive and gets no listener.
            initDetailsButton(locations, R.id.locations, !isFloorFictive, R.drawable.ic_map, isFloorFictive ? null : onClickListener, isVisible(phone) || isVisible(address) || isVisible(webSite));
        }

        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(webSite));
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.ic_address, onClickListener, isVisible(webSite));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, false);

        if(isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }
        if (isVisible(moreInfoUrl)) {
            addDivider(true);
            createMoreInfo();
        }
        if(isVisible(youtube)) {
            addDivider(true);
            View youtubeView = inflater.inflate(R.layout.youtube, itemsContainer, false);
            itemsContainer.addView(youtubeView);
            instantiateYoutube(youtube);
        }
        // The share panel needs both the caller's flag and the "sharingEnabled" config value.
        if(showStickyButtons && shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; the other fields are filled again when the task reloads the row.
        outState.putInt("id", id);

        super.onSaveInstanceState(outState);
    }

    /**
     * Creates a padded white horizontal strip with one icon for each non-empty social or email
     * field, in a fixed order: email, LinkedIn, Twitter, Facebook.
     */
    private void createSocials() {
        LinearLayout container = new LinearLayout(getActivity());
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) {
            container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if (isVisible(facebook)) {
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(container);
    }

    /**
     * The given id is what onClickListener switches on, so it must be one of the handled R.id
     * values.
     */
    private ImageView createSocial(int id, int iconId) {
        ImageView iv = new ImageView(getActivity());
        iv.setId(id);
        iv.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        iv.setImageResource(iconId);
        iv.setOnClickListener(onClickListener);

        return iv;
    }

    /**
     * Builds the "more information" button. Its icon, font colour and pressed-state background are
     * read from look-and-feel entry 110 through a helper that is released in finally even if a
     * lookup throws.
     */
    private void createMoreInfo() {
        String looknFeelId = String.valueOf(110);
        Button vButton = new DrawableAlignedButton(getActivity());
        SQLiteDataHelper h = getHelperInternal();
        try {
            vButton.setCompoundDrawablesWithIntrinsicBounds(LFUtils.getDrawableForImage(getActivity(),
                            h.getPreparedQueries().getLooknFeelImage(looknFeelId, 22, LFUtils.getScreenDpi(getActivity()))),
                    null, null, null);
            vButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
            vButton.setText(getString(R.string.more_information));
            vButton.setTextColor(LFUtils.getFontColor(h, looknFeelId));
            vButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(vButton, LFUtils.getMaskedSelector(h.getPreparedQueries().getLooknFeelColor(looknFeelId, 1)));
            vButton.setId(R.id.more_info);
            vButton.setOnClickListener(onClickListener);
        } finally {
            if (h != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer.addView(vButton);
    }

    /**
     * The floor row shows the location title only when a location exists, has a floor and is
     * marked visible; otherwise it returns null and the row is skipped.
     */
    private String getFloor() {
        return model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    /**
     * The share button fills the whole row, with a background colour taken from look-and-feel
     * entry 106. The panel goes into stickyContainer, not the item list.
     */
    private void createShareView() {
        //Share panel
        LinearLayout vContainer = new LinearLayout(getActivity());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        vContainer.addView(ViewUtils.createShareButton(getActivity(), onClickListener), containerParams);
        //bg
        SQLiteDataHelper h = getHelperInternal();
        try {
            vContainer.setBackgroundColor(h.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (h != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(vContainer);
    }

    /**
     * Adds one icon-and-text row. An empty value adds nothing, not even its trailing divider. An
     * id of -1 leaves the text view's layout id in place. "active" only changes the text colour,
     * so whether the row responds to taps depends on the listener argument.
     */
    private void initDetailsButton(String value, int id, boolean active, int iconId, View.OnClickListener listener, boolean dividerToTheNext) {
        if(TextUtils.isEmpty(value)) {
            return;
        }
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

        ImageView icon = (ImageView) container.findViewById(R.id.icon);
        icon.setImageResource(iconId);

        TextView valueView = (TextView) container.findViewById(R.id.text);
        valueView.setText(value);

        if (id != -1) {
            valueView.setId(id);
        }
        if (listener != null) {
            valueView.setOnClickListener(listener);

        }
        if(active) {
            valueView.setTextColor(interactiveTextColor);
            valueView.setLinkTextColor(interactiveTextColor);
        } else {
            valueView.setTextColor(getResources().getColor(R.color.black));
        }

        itemsContainer.addView(container);

        if(dividerToTheNext) {
            addDivider(false);
        }
    }

    /**
     * true inflates the full-width divider with a shadow that separates groups; false inflates the
     * thin divider used between rows of one group.
     */
    private void addDivider(boolean full) {

        View divider = inflater.inflate(full ?
                R.layout.details_divider_full_with_shadow :
                R.layout.details_divider, itemsContainer, false);
        itemsContainer.addView(divider);
    }

    /**
     * True for any non-empty string; null and "" both count as absent.
     */
    private boolean isVisible(String url) {
        return !TextUtils.isEmpty(url);
    }

    /**
     * The description's container is hidden until there is content. The HTML is loaded with the
     * external storage directory as its base URL, so relative resource paths in the content
     * resolve against that directory.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) view.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);

        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Reloads the row and rebuilds the screen; onPostExecute clears both containers first, so
     * repeated updates do not stack duplicate rows.
     */
    public void update() {

        mInitDataTask = null;
        mInitDataTask = new InitDataTask();
        mInitDataTask.safeExecute();
    }

    public boolean getTubeFullScreen() {
        return youTube.getTubeFullScreen();
    }

    /**
     * A back press first leaves YouTube full screen. Otherwise it clears initDataRun so a pending
     * load does not rebuild the views.
     */
    public void onBackPressed() {
        if(youTube.getTubeFullScreen()) {
            youTube.exitFullScreen();
        } else if(mInitDataTask != null) {
            initDataRun = false;
        }
    }

    /**
     * Splits a load in two: the database read and field filling in doInBackground, the view
     * building in onPostExecute.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            initDataRun = true;
            return initData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(initDataRun) {
                // Both containers are cleared on every finished run, so a reload replaces the rows
                // rather than appending to them.
                itemsContainer.removeAllViews();
                stickyContainer.removeAllViews();

                if (result) {
                    setData();
                }

                // The views are only touched here, on the UI thread.
                itemsContainer.setVisibility(result ? View.VISIBLE : View.GONE);
                scrollContainer.setVisibility(result ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(result ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void hideYoutubePlayer() {
        youTube.hideYoutubePlayer();
    }

    /**
     * Hands the child fragment manager, the root view and the ids of the frame, preview, start
     * button and scroll view to the holder, together with the action bar colour.
     */
    public void instantiateYoutube(String query) {
        youTube.instantiateYoutube(getChildFragmentManager(), view, query, R.id.youtube_frame_container,
                R.id.youtube_preview, R.id.youtube_start, R.id.scroll, activity.getActionBarBgColor());
    }
}
