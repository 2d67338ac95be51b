/*
 * Shows one participant's details screen: the record is loaded by the "id" extra on a background
 * task, and then the header, contact rows, social icons and favorite buttons are built. onCreate
 * sets the title, finds the views and starts InitDataTask. That task's background step, initData,
 * reads the model into string fields, and its post step, setData, turns them into views. A single
 * click listener handles every interactive view by id. After a diff update, a second task checks
 * whether the participant still qualifies, then reloads the screen, closes it or redirects. On
 * back, the result reports whether the favorite flag differs from its value at load.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CircularImageView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Relies on inherited members: the helper acquire and release pair, updateEventId, diffUpdateRun,
 * getResultIntent and setResultRemoved; the layout comes from getContentViewId.
 */
public class ParticipantDetailsActivity extends BaseActivity {

    /**
     * itemsContainer receives the scrolling rows (dividers, contact rows, social icons).
     * stickyContainer receives only the favorite buttons bar. setData clears both first, so a
     * reload does not duplicate views.
     */
    private ViewGroup itemsContainer,
                      stickyContainer;

    private TextView  titleView,
                      fullInfoView;
    private LinearLayout header, companyView, positionView;
    private CircularImageView image;

    /**
     * Created in createFavorites, so both stay null until the first setData has run; onResume
     * checks this before refreshing them.
     */
    private Button favoriteAdd,
                   favoriteRemove;

    private ImageView fullDescriptionArrow;

    /**
     * Copied from the model in initData on the background thread and read later by setData and the
     * click listener. A null or empty value hides the matching row through isVisible.
     */
    private String phone,
            webSite,
            address,
            email,
            twitter,
            linkedIn,
            facebook,
            fullInfo,
            company,
            position,
            title;

    private int                baseMarginHalf,
                               interactiveTextColor,
                               id;
    private LayoutInflater     inflater;
    /**
     * fullInfoOpen tracks whether the description is expanded. initDataRun gates setData in
     * InitDataTask. isFavoriteFromStart snapshots the favorite flag at load, and filterMode and
     * fromSearchByTag steer the diff-update check.
     */
    private boolean            fullInfoOpen       = false,
            initDataRun        = false,
            fromSearchByTag    = false,
            isFavoriteFromStart,
            filterMode;
    private ParticipantModel   model;
    private InitDataTask       initDataTask       = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra wins; otherwise the title comes from LFUtils.getTitle with 14
        // and the helper, which is released in finally even if that lookup throws.
        String titleLabel = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            this.setTitle(TextUtils.isEmpty(titleLabel) ? LFUtils.getTitle(14, dataHelper) : titleLabel);
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }

        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);


        // The header is the title's parent layout; its height is returned by
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();

        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The arrow shares the general listener, whose full_description_arrow case toggles the
        // line limit.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);

        // The task is kept in a field so onBackPressed and the diff-update path can refer to it.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.speaker_details;
    }

    @Override
    public boolean isHidingActionBar() {return true;}

    @Override
    public boolean isSomeDetailsActivity() {return true;}

    @Override
    public void onBackPressed() {
        // Clearing initDataRun while a task exists makes its onPostExecute skip setData, so no
        // views are built after the user leaves.
        if (initDataTask != null) {
            initDataRun = false;
        }

        // The result is set only when a model was loaded. favorite_is_changed compares the current
        // flag with the snapshot, so start false, add, then remove gives false. An existing result
        // intent is reused so its extras survive.
        if (model != null) {
            Intent resultIntent = getResultIntent();
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The buttons exist only after setData, so this runs only on later resumes. It re-reads
        // the model so a favorite state changed while paused is shown, and later clicks act on the
        // fresh record.
        if (favoriteAdd != null && favoriteRemove != null) {

            SQLiteDataHelper dataHelper = getHelperInternal(this);
            try {
                model = dataHelper.getParticipantsDAO().queryForId(getIntent().getExtras().getInt("id"));
                if (model != null) {
                    updateFavoritesButtons();
                }
            } finally {
                if (dataHelper != null) {
                    releaseHelperInternal();
                }            }

        }
    }

    private void initData() {
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            final Bundle bundle = getIntent().getExtras();
            // id is kept in a field because the diff-update query filters on it.
            id = bundle.getInt("id");

            filterMode = bundle.getBoolean("filter_mode", false);
            fromSearchByTag = bundle.getBoolean("from_search_by_tag", false);

            model = dataHelper.getParticipantsDAO().queryForId(id);
            // Taken before any toggle on this screen; both the back result and the diff-update
            // participants query use this snapshot.
            isFavoriteFromStart = model.isFavorite();

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(dataHelper);

            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();
            facebook = model.getFacebook();
            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();

            // The name title and insertion each get a trailing space only when non-empty: "Prof",
            // "A", "de", "B" gives "Prof A de B", and with both empty it gives "A B".
            title = String.format("%s%s %s%s",
                    TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()),
                    model.getFirstName(),
                    TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()),
                    model.getLastName());
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        updateEventId(model.getEventId());

        // Clearing both containers lets a rerun after a diff update rebuild from scratch; the
        // favorites bar is recreated too, replacing the button fields.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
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
        if (isVisible(fullInfo)) {
            // The posted runnable runs after layout, when getLineCount reflects the measured text.
            // Until then the view is INVISIBLE (set below), so it keeps its space without showing
            // untruncated text. The arrow appears only when the line count exceeds
            // Global.FULL_INFO_MAX_LINES.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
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

        //divider
        if (isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // The last argument adds a thin divider only when a later row in this group will exist.
        // With website and address but no phone: website row, divider, address row, and no divider
        // after address.
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
        // The address row keeps its inflated id, has no listener and uses black text, so it is
        // display only.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, false);

        //divider
        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            // A shadow divider opens the social section; the closing shadow divider below is added
            // even when no rows precede it.
            addDivider(true);
            createSocials();
        }
        addDivider(true);

        // Favorites are built last; createFavorites calls updateFavoritesButtons once the new
        // buttons exist.
        createFavorites();
    }

    /**
     * Exactly one of the two buttons is visible, chosen by the model flag; both buttons and the
     * model must be non-null.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Every click acquires the helper, though only the email and favorite cases use it; finally
     * releases it on every path.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dataHelper = getHelperInternal(ParticipantDetailsActivity.this);
            try{
                switch (v.getId()) {
                    case R.id.website:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, webSite);
                        break;

                    case R.id.telephone:
                        ActivityUnits.makeCall(ParticipantDetailsActivity.this, phone);
                        break;

                    case R.id.email:
                        // When the "participantsContact" config flag is true, the in-app
                        // SendEmailActivity opens with the model's email as recipient; otherwise
                        // an external writer gets the stored email field.
                        if (ConfigUnits.getBoolean(dataHelper, "participantsContact")) {
                            startActivityForResult(
                                    new Intent(ParticipantDetailsActivity.this, SendEmailActivity.class)
                                            .putExtra("recipient", model.getEmail()),
                                    0);
                        } else {
                            ActivityUnits.writeEmail(ParticipantDetailsActivity.this, email);
                        }
                        break;

                    case R.id.linkedin:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, linkedIn);
                        break;

                    case R.id.twitter:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, twitter);
                        break;

                    case R.id.facebook:
                        ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, facebook);
                        break;

                    case R.id.full_description_arrow:
                        // Collapsed goes to Integer.MAX_VALUE lines with the up arrow; expanded
                        // goes back to the fixed limit with the down arrow. The flag flips
                        // afterwards.
                        if (fullInfoOpen) {
                            fullInfoView.setMaxLines(Global.FULL_INFO_MAX_LINES);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        } else {
                            fullInfoView.setMaxLines(Integer.MAX_VALUE);
                            fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                        }
                        fullInfoOpen = !fullInfoOpen;
                        break;

                    case R.id.favorite_add:
                        // The button is disabled around the synchronous DAO update, and
                        // updateFavoritesButtons then hides it and shows its counterpart.
                        v.setEnabled(false);
                        model.setFavorite(true);
                        dataHelper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);

                        break;

                    case R.id.favorite_remove:
                        v.setEnabled(false);
                        model.setFavorite(false);
                        dataHelper.getParticipantsDAO().update(model);
                        updateFavoritesButtons();
                        v.setEnabled(true);

                        break;
                }
            } finally{
                if (dataHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    };

    private void createSocials() {
        // A LinearLayout defaults to horizontal orientation, so the icons sit in one row in a
        // fixed order: email, LinkedIn, Twitter, Facebook. It is called only when at least one of
        // them is non-empty.
        LinearLayout socialsContainer = new LinearLayout(this);
        socialsContainer.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socialsContainer.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) {
            socialsContainer.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            socialsContainer.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            socialsContainer.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if (isVisible(facebook)) {
            socialsContainer.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(socialsContainer);
    }

    private ImageView createSocial(int id, int iconId) {
        ImageView image = new ImageView(this);
        // The R.id constant is what the shared listener's switch dispatches on.
        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(iconId);
        image.setOnClickListener(onClickListener);
        return image;
    }

    private void createFavorites() {
        LinearLayout favoritesButtonsContainer = new LinearLayout(this);
        // Both buttons get weight 1, but only one is visible at a time, so the visible one fills
        // the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = ViewUtils.createFavoriteButton(ParticipantDetailsActivity.this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(ParticipantDetailsActivity.this, false, R.string.button_favorite, onClickListener);

        favoritesButtonsContainer.addView(favoriteAdd, layoutParams);
        favoritesButtonsContainer.addView(favoriteRemove, layoutParams);

        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            // The bar colour comes from the look-and-feel query with key "105" and index 1.
            favoritesButtonsContainer.setBackgroundColor(dataHelper.getPreparedQueries()
                .getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        updateFavoritesButtons();

        stickyContainer.addView(favoritesButtonsContainer);
    }

    /**
     * Empty text adds nothing. A resId of -1 keeps the inflated id; withIntent picks the
     * interactive colour instead of black.
     */
    private void initDetailsButton(String text, int resId, boolean withIntent, int iconId, View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

            ((ImageView) row.findViewById(R.id.icon)).setImageResource(iconId);
            TextView textView = (TextView) row.findViewById(R.id.text);
            textView.setText(text);

            if (resId != -1) {
                textView.setId(resId);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (withIntent) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(row);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean shadow) {
        // true inflates the full-width shadow divider used between sections; false inflates the
        // thin divider used between rows.
        itemsContainer.addView(inflater.inflate(shadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // diffUpdateRun is the inherited flag that onPostExecute checks before acting on
                // the result.
                diffUpdateRun = true;
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(ParticipantDetailsActivity.this, SQLiteDataHelper.class);
                Cursor participantsCursor = null;
                try {
                    int eventId = model.getEventId();

                    // An eventId of 0 skips the availability check. An unavailable event falls
                    // through to return null, which triggers the redirect.
                    if (eventId == 0 || dataHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        HashSet<Integer> participantOnlyId = new HashSet<Integer>();
                        participantOnlyId.add(id);

                        Set<Integer> tagsIds = null;
                        // Tag ids come from the "checked_tags_ids" extra only in tag-search mode;
                        // otherwise null is passed to the tag query.
                        if (fromSearchByTag) {
                            tagsIds = new HashSet<Integer>();
                            tagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                        }

                        // In filter mode the participant must still match the tag query for action
                        // type 14; an empty result means false.
                        if (filterMode) {
                            if (dataHelper.getPreparedQueries().tagsByActionType(
                                    14,
                                    participantOnlyId,
                                    tagsIds,
                                    0,
                                    false,
                                    Global.currentLanguage,
                                    !fromSearchByTag,
                                    false,
                                    false
                            ).isEmpty()) {
                                return false;
                            }
                        }

                        // The query is restricted to this id, using the event, in-event flag and
                        // starting favorite snapshot; any row means true.
                        participantsCursor = dataHelper.getPreparedQueries().getParticipants(
                                Global.currentLanguage,
                                eventId,
                                model.isInEvent(),
                                isFavoriteFromStart,
                                participantOnlyId,
                                null,
                                null,
                                BaseColumns._ID
                        );

                        return participantsCursor.getCount() == 0 ? false : true;
                    }
                } catch (SQLiteException e) {
                    // An SQLite failure is treated like a removed participant (false).
                    e.printStackTrace();
                    return false;
                } finally {
                    // The finally block releases the helper and closes the cursor on every return,
                    // including the early false returns.
                    if (dataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }

                    if (participantsCursor != null && !participantsCursor.isClosed()) {
                        participantsCursor.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (diffUpdateRun) {
                    // The task has three outcomes. null redirects to action type 27 with
                    // clear_top_flag; true reruns InitDataTask to rebuild the views; false marks
                    // the result removed and finishes.
                    if (result == null) { // данного события уже нет
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ParticipantDetailsActivity.this, "", bundle);

                    } else if (result) {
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

    @Override
    public int getTopImageHeightForAbAnimation() {
        return header.getHeight();
    }

    /**
     * onPreExecute shows progress and doInBackground sets initDataRun, then loads. onPostExecute
     * builds views and hides progress only if the flag is still set.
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
        protected void onPostExecute(Void result) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
