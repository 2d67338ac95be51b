/*
 * Shows one speaker's details, loaded from the local database by the integer "id" extra. An
 * InitDataTask reads the record and its derived strings into fields off the main thread
 * (initData), then builds the views on the main thread (setData). The detail rows, social icons
 * and favorite buttons all route clicks through one shared listener that switches on view ids.
 * Favorite changes are written straight back through the speakers DAO. After a data diff update
 * the record is checked again in the background, and the screen then reloads, finishes, or returns
 * to its module.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CircularImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SpeakerDetailsActivity extends BaseActivity {
    /**
     * id is the speaker's primary key from the intent. eventId and isInEvent come from the loaded
     * model and scope the availability, filter and speaker queries in onPerformDiffUpdatedResult.
     */
    private int id, eventId;
    /**
     * isFavoriteFromStart holds the favorite state from the last initData run, so onBackPressed
     * can report whether it changed. initDataRun gates setData in InitDataTask.onPostExecute.
     * fullInfoOpen records whether the description is expanded.
     */
    private boolean isInEvent, filterMode, isFavoriteFromStart, fromSearchByTag = false, fullInfoOpen = false, initDataRun = false;
    private SpeakerModel model;
    private LinearLayout companyView, positionView;
    private LayoutInflater inflater;
    private Button favoriteAdd, favoriteRemove;
    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView, fullInfoView;
    /**
     * Display strings filled by initData on the background thread and read by setData and the
     * click listener on the main thread. An empty or null value hides the matching row.
     */
    private String title, phone, webSite, address, tags, email, twitter, linkedIn, fullInfo, position, company;
    private int baseMarginHalf, interactiveTextColor;
    private LinearLayout header;
    private CircularImageView image;
    private ImageView fullDescriptionArrow;
    /**
     * Kept so onBackPressed can tell whether a load was ever started, and replaced on each reload
     * after a diff update.
     */
    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "title" extra overrides the title looked up from the database.
        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(4, helper) : titleFromIntent);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // The views looked up below must exist in the layout returned by getContentViewId.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        // The title's parent acts as the header, and its height is reported by
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        // Loading is asynchronous, so fields such as model, favoriteAdd and favoriteRemove stay
        // null until InitDataTask finishes.
        initDataTask.safeExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any update or removal reported by a returned activity triggers the same background
        // re-check as a diff update.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing initDataRun makes a load still in flight skip setData when it completes.
        if (initDataTask != null) {
            initDataRun = false;
        }
        // No result is set when model is null, for example after the removal branch of the diff
        // check has cleared it.
        if (model != null) {
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            // The flag is true only when the favorite state differs from the state read by the
            // most recent initData. Toggling on and then off again reports false.
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favorite buttons exist only after setData has run, so the first resume before
        // loading finishes does nothing. Later resumes re-read the record so the buttons match the
        // stored favorite state.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                model = helper.getSpeakersDAO().queryForId(id);
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs on the InitDataTask worker thread. Any exception, including a missing "id" extra or
     * record, is printed and swallowed. The fields it had not reached keep their earlier values.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            filterMode = extras.getBoolean("filter_mode", false);
            fromSearchByTag = extras.getBoolean("from_search_by_tag", false);
            model = helper.getSpeakersDAO().queryForId(id);
            eventId = model.getEventId();
            isInEvent = model.isInEvent();
            // Captured at each load, including reloads after a diff update, so the back-press
            // comparison is relative to the latest load.
            isFavoriteFromStart = model.isFavorite();

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);

            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 4, false);
            email = model.getEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();

            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();

            // Pieces are joined as [title+space][first name] space [insertion+space][last name].
            // For example "Dr", "Anna", "van", "Berg" gives "Dr Anna van Berg", and with no title
            // or insertion it gives "Anna Berg".
            title = String.format("%s%s %s%s", TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()), !TextUtils.isEmpty(model.getFirstName()) ? model.getFirstName() : "", TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()), model.getLastName());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }
    
    /**
     * Both containers are emptied first, so a rerun after a diff reload rebuilds the rows instead
     * of appending duplicates.
     */
    private void setData() {
        updateEventId(model.getEventId());
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // The border width is converted from 2 dp to pixels for the current screen density.
        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, model.getImageId());

        if (isVisible(company)) {
            ((TextView) companyView.findViewById(R.id.text)).setText(company);
            ((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_company_white));
            companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
            companyView.setVisibility(View.VISIBLE);
        } else {
            companyView.setVisibility(View.GONE);
        }

        if (isVisible(position)) {
            ((TextView) positionView.findViewById(R.id.text)).setText(position);
            ((ImageView) positionView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_position_white));
            positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
            positionView.setVisibility(View.VISIBLE);
        } else {
            positionView.setVisibility(View.GONE);
        }

        // When fullInfo is empty, nothing here changes fullInfoView, so its layout defaults apply.
        if (isVisible(fullInfo)) {
            // The line count is valid only after layout, so the truncation check is posted. The
            // runnable runs after the text set below, because it is queued behind the current
            // message.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    // Long text is cut to FULL_INFO_MAX_LINES and the down arrow is shown. Shorter
                    // text keeps the arrow in its layout state and stays fully shown.
                    if (fullInfoView.getLineCount() > Global.FULL_INFO_MAX_LINES) {
                        fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }
                    ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // INVISIBLE still takes part in layout, so the line count can be measured without
            // showing the untruncated text first.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveTextColor);
        }

        // Four relation groups are appended to itemsContainer in this fixed order, ahead of the
        // contact rows.
        ViewUtils.createItemRelations(this, eventId, false, id, 1, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 13, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 2, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, eventId, false, id, 71, 4, inflater, itemsContainer);

        // A full-width divider opens the contact block only if at least one of its rows will be
        // shown.
        if (isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(tags)) {
            addDivider(true);
        }
        // The last argument asks for a thin divider only when a later row will appear. With just
        // website and tags set, a divider goes between them and none follows tags.
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address) || isVisible(tags));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(tags));
        // Address and tags take no click listener and keep the layout's text id, so they are plain
        // text.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

        // The social icon row is built only when at least one of email, LinkedIn or Twitter is
        // present.
        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter)) {
            addDivider(true);
            createSocials();
        }

        // The favorite buttons go into stickyContainer, not itemsContainer, so they are placed
        // apart from the scrolling items.
        createFavorites();
    }

    /**
     * Exactly one of the two buttons is visible at a time, chosen by the model's current favorite
     * flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Icons are added in the order email, LinkedIn, Twitter, skipping empty ones. Their ids let
     * the shared listener tell them apart.
     */
    private void createSocials() {
        LinearLayout socialsContainer = new LinearLayout(this);
        socialsContainer.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialsContainer.setBackgroundColor(getResources().getColor(R.color.white));
        
        if (isVisible(email)) {
            ImageView email = createSocial(R.id.email, R.drawable.ic_details_email);
            socialsContainer.addView(email);
        }

        if (isVisible(linkedIn)) {
            ImageView linkedin = createSocial(R.id.linkedin, R.drawable.ic_details_linkedin);
            socialsContainer.addView(linkedin);
        }

        if (isVisible(twitter)) {
            ImageView twitter = createSocial(R.id.twitter, R.drawable.ic_details_twitter);
            socialsContainer.addView(twitter);
        }
        itemsContainer.addView(socialsContainer);
    }
    
    /**
     * The given id is what the click listener switches on, so it must be one of the ids handled
     * there.
     */
    private ImageView createSocial(int id, int resource) {
        ImageView emailView = new ImageView(this);
        emailView.setId(id);
        emailView.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        emailView.setImageResource(resource);
        emailView.setOnClickListener(onClickListener);
        return emailView;
    }

    /**
     * Both buttons fill equal shares of the row through the weight of 1. Their visibility is then
     * set from the model before the row is attached.
     */
    private void createFavorites() {
        LinearLayout favoritesContainer = new LinearLayout(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        favoritesContainer.addView(favoriteAdd, buttonParams);
        favoritesContainer.addView(favoriteRemove, buttonParams);
        new ImageView(this).setBackgroundColor(getResources().getColor(R.color.background));
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The row background comes from a database colour lookup, so the helper is held only
            // for that query.
            favoritesContainer.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        updateFavoritesButtons();
        stickyContainer.addView(favoritesContainer);
    }

    /**
     * Nothing is added when content is empty. The id is replaced only when it is not -1, which is
     * how rows are made clickable targets for the shared listener. isFirstSymbolBig chooses
     * interactive versus black text colour.
     */
    private void initDetailsButton(String content, int redColorTextViewId, boolean isFirstSymbolBig, int idIcon, View.OnClickListener listener, boolean separator) {
        if (!TextUtils.isEmpty(content)) {
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) container.findViewById(R.id.icon)).setImageResource(idIcon);
            TextView detailsTextView = (TextView) container.findViewById(R.id.text);
            detailsTextView.setText(content);
            if (redColorTextViewId != -1) {
                detailsTextView.setId(redColorTextViewId);
            }
            if (listener != null) {
                detailsTextView.setOnClickListener(listener);
            }
            if (isFirstSymbolBig) {
                detailsTextView.setTextColor(interactiveTextColor);
                detailsTextView.setLinkTextColor(interactiveTextColor);
            } else {
                detailsTextView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(container);
            if (separator) {
                addDivider(false);
            }
        }
    }

    /**
     * Full-width dividers separate blocks, and the plain divider separates rows within a block.
     */
    private void addDivider(boolean fullWidth) {
        itemsContainer.addView(inflater.inflate(fullWidth ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Runs the speaker check in the background and acts on its result on the main thread.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        //do background check for correct details item after diff data update or remove item
        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // diffUpdateRun must still be true in onPostExecute, or the result is ignored.
                diffUpdateRun = true;
                SQLiteDataHelper helper = getHelperInternal(SpeakerDetailsActivity.this);
                Cursor details = null;
                try {
                    //if current event not available, go back to the module
                    if (isInEvent && !helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    }
                    Set<Integer> ids = new HashSet<>();
                    ids.add(id);
                    Set<Integer> tagsIds = null;
                    if (fromSearchByTag) {
                        tagsIds = new HashSet<>();
                        // In tag-search mode the tag ids checked when the search was made, read
                        // from the intent, restrict the filter query.
                        tagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }
                    //if item does not match filters, finish activity
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(4, ids, tagsIds, eventId, isInEvent, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }
                    // The query looks up only this id, passing the current favorite state and
                    // event scope. An empty cursor means the record is gone.
                    details = helper.getPreparedQueries()
                            .getSpeakers(
                                    Global.currentLanguage,
                                    eventId,
                                    isInEvent,
                                    model.isFavorite(),
                                    ids,
                                    null,
                                    null,
                                    "_id");
                    //if item data was removed, finish activity
                    return details.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    // The cursor is closed on every path, including the early returns above.
                    if (details != null && !details.isClosed()) {
                        details.close();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!diffUpdateRun) {
                    return;
                }
                // Null opens the module with clear_top_flag, true reloads the data, and false
                // reports removal and closes the screen.
                if (result == null) {
                    Bundle params = new Bundle();
                    params.putBoolean("clear_top_flag", true);
                    ActivityUnits.goToModuleByActionType(27, SpeakerDetailsActivity.this, "", params);
                } else if (result) {
                    // A fresh task is created because an AsyncTask can run only once.
                    initDataTask = null;
                    initDataTask = new InitDataTask();
                    initDataTask.safeExecute();
                } else {
                    setResultRemoved();
                    // With model cleared, any later back press skips putting the favorite result.
                    model = null;
                    finish();
                }
            }
        }.safeExecute();
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Returns 0 until the header has been laid out.
        return header.getHeight();
    }

    @Override
    public int getContentViewId() {
        return R.layout.speaker_details;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    // async task for init data
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set on the worker thread before loading, so a back press that comes later in the
            // load still cancels the view update.
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    /**
     * The helper is taken for every click but is used only by the email config check and the
     * favorite DAO updates.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper helper = getHelperInternal(SpeakerDetailsActivity.this);
            try {
                switch (view.getId()) {
                    case R.id.website:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, webSite);
                        break;
                    case R.id.telephone:
                        ActivityUnits.makeCall(SpeakerDetailsActivity.this, phone);
                        break;
                    case R.id.email:
                        // When the "speakersContact" config flag is set, the address goes to the
                        // in-app SendEmailActivity as "recipient" with request code 0. Otherwise
                        // an external email composer is used.
                        if (ConfigUnits.getBoolean(helper, "speakersContact")) {
                            startActivityForResult(new Intent(SpeakerDetailsActivity.this, SendEmailActivity.class).putExtra("recipient", model.getEmail()), 0);
                        } else {
                            ActivityUnits.writeEmail(SpeakerDetailsActivity.this, email);
                        }
                        break;
                    case R.id.twitter:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, twitter);
                        break;
                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, linkedIn);
                        break;
                    // The favorite cases match on the ids the favorite buttons carry. The button
                    // is disabled during the synchronous database update to block repeated taps.
                    case R.id.favorite_add:
                        view.setEnabled(false);
                        model.setFavorite(true);
                        helper.getSpeakersDAO().update(model);
                        // Swaps which button is visible, so the other button becomes the way to
                        // undo the change.
                        updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.favorite_remove:
                        view.setEnabled(false);
                        model.setFavorite(false);
                        helper.getSpeakersDAO().update(model);
                        updateFavoritesButtons();
                        view.setEnabled(true);
                        break;
                    case R.id.full_description_arrow:
                        // Toggles between the truncated FULL_INFO_MAX_LINES view with a down arrow
                        // and unlimited lines with an up arrow.
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        } else {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                        }
                        fullInfoOpen = !fullInfoOpen;
                        break;
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };
}
