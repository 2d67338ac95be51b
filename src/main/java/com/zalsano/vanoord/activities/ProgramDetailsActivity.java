/*
 * Builds the program details screen from a ProgramModel read by id, using one database-helper
 * session per step. setData clears the two containers and rebuilds everything: the date and
 * location rows, related items, sessions, PDFs, ratings and favourite buttons. It can therefore
 * run again when onPerformDiffUpdatedResult reloads after a data change. Every clickable row goes
 * to the single onClickListener, which tells rows apart by view id and reads data from view tags.
 * Ratings are either sent straight away as one value, or saved per category before a task sends
 * them. Favourite changes are written to the database at once and reported to the caller on back.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.tasks.SendRatingsTask;
import com.zalsano.vanoord.tasks.SendScheduleRatingTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

/**
 * Details of one program item (extra "id"): time (tap adds it to the calendar), location (tap
 * opens the floor map), description, speakers and exhibitors, its sessions, PDFs, the rating and
 * the favourite buttons. Going back returns result 10001 with "favorite_is_changed" and the
 * program's "date".
 */
public class ProgramDetailsActivity extends BaseActivity {

    /**
     * Read from the "id" extra and used as the program key for every query here, including
     * sessions, PDFs and ratings.
     */
    private int id;
    /**
     * Set to null once the program has been removed, which onBackPressed checks before it builds a
     * result.
     */
    private ProgramModel model;
    /**
     * Recorded only in onCreate and not on later reloads, so "favorite_is_changed" always compares
     * against the state when the screen opened.
     */
    private boolean isFavoriteFromStart;
    private LayoutInflater inflater;
    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView, fullInfoView;
    private LinearLayout header;
    private Button favoriteAdd, favoriteRemove;
    private String locationTitle;
    private int interactiveTextColor;

    /**
     * Ids of the rating categories, each with a bar tagged with its id; empty when the program is
     * rated with one bar (tagged 0).
     */
    private final HashSet<Integer> ratingCategories = new HashSet<>();
    /**
     * Parent of the rating bars that addRatingBar creates. sendRating finds each bar again by its
     * tag.
     */
    private ViewGroup ratingBars;
    private EditText ratingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // With no "title" extra, the module 1 title is used. The extra is also passed on when
            // a session opens another instance of this screen.
            setTitle(TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(1, helper) : titleFromIntent);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        header = (LinearLayout) findViewById(R.id.header);
        inflater = LayoutInflater.from(this);

        // Defaults to 0 when the extra is missing; queryForId then decides whether a program
        // exists.
        id = getIntent().getIntExtra("id", 0);
        if (initData()) {
            isFavoriteFromStart = model.isFavorite();
            setData();
        } else {
            // Closes the screen when no program was found, before any view is filled.
            finish();
        }
    }

    /**
     * Reads the program; false when it is not there (any more).
     */
    private boolean initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            model = helper.getProgramsDAO().queryForId(id);
            if (model == null) {
                return false;
            }
            // Used both as the location row text and as the calendar entry location. The location
            // row appears only when this value is not empty.
            locationTitle = helper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
            // Applied to every tappable text row so that they look clickable.
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            return true;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        updateEventId(model.getEventId());
        // Clearing both containers first lets setData run again after a reload without adding
        // every row twice.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        titleView.setText(model.getTitle());
        ViewUtils.setVisible(fullInfoView, model.getFullDescription());
        fullInfoView.setText(model.getFullDescription());

        // The date row needs both times. Its text has the form "<full date> | <start> - <end>",
        // with each part formatted in Global.currentLanguage.
        if (model.getStartTime() != null && model.getEndTime() != null) {
            String date = String.format("%s | %s - %s",
                    new SimpleDateFormat(DateUtils.PROGRAMS_TO_DATE_FULL_MONTH, new Locale(Global.currentLanguage)).format(model.getStartTime()),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getStartTime(), false, null, Global.currentLanguage),
                    DateUtils.format(this, DateUtils.Type.SCHEDULE, model.getEndTime(), false, null, Global.currentLanguage));
            // The id R.id.date is given to the text view, so a tap on it reaches the date case of
            // onClickListener.
            initDetailsButton(date, R.id.date, R.drawable.ic_date);
        }
        if (!TextUtils.isEmpty(locationTitle)) {
            initDetailsButton(locationTitle, R.id.location, R.drawable.ic_map);
        }

        // Two relation groups are added, one per final type argument, in this order and below the
        // date and location rows.
        ViewUtils.createItemRelations(this, model.getEventId(), true, id, 1, 4, inflater, itemsContainer);
        ViewUtils.createItemRelations(this, model.getEventId(), true, id, 1, 2, inflater, itemsContainer);

        if (model.isSessionsEnabled()) {
            createSessions();
        }
        createPdfs();

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The rating section needs both the program's own flag and the "scheduleRatingEnabled"
            // config value.
            if (model.isRatingEnabled() && ConfigUnits.getBoolean(helper, "scheduleRatingEnabled")) {
                createRating(helper);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // general items are in everybody's program, they are no favourites
        if (!model.isGeneral()) {
            createFavorites();
        }
    }

    /**
     * Inflates one icon-and-text row followed by a divider. The text view gets viewId as its id,
     * which is what routes its clicks in onClickListener.
     */
    private void initDetailsButton(String content, int viewId, int idIcon) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
        ((ImageView) container.findViewById(R.id.icon)).setImageResource(idIcon);
        TextView text = (TextView) container.findViewById(R.id.text);
        text.setText(content);
        text.setId(viewId);
        text.setTextColor(interactiveTextColor);
        text.setOnClickListener(onClickListener);
        itemsContainer.addView(container);
        itemsContainer.addView(inflater.inflate(R.layout.details_divider, itemsContainer, false));
    }

    /**
     * The sessions of the program, each opening its own details.
     */
    private void createSessions() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // The column order is fixed: index 0 is the id, 1 the title, 2 the start and 3 the
            // end, and the loop below reads them by these positions.
            cursor = helper.getPreparedQueries().getProgramSessions(Global.currentLanguage, id, "P._id",
                                                                     "localizedProgramsTitle", "startTime", "endTime");
            // With no sessions the method returns before the divider and section title are added;
            // the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return;
            }
            itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
            TextView sectionTitle = (TextView) inflater.inflate(R.layout.program_details_section_title, itemsContainer, false);
            sectionTitle.setText(R.string.program_sessions);
            itemsContainer.addView(sectionTitle);
            do {
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_arrow_right);
                TextView text = (TextView) row.findViewById(R.id.text);
                String time = "";
                // If a start or end time cannot be parsed or formatted, time stays empty and the
                // row shows only the session title.
                try {
                    time = String.format("%s - %s ", DateUtils.format(this, DateUtils.Type.SCHEDULE, DateUtils.parseSqlDate(cursor.getString(2)), false, null, Global.currentLanguage),
                                         DateUtils.format(this, DateUtils.Type.SCHEDULE, DateUtils.parseSqlDate(cursor.getString(3)), false, null, Global.currentLanguage));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                text.setText(time + cursor.getString(1));
                text.setTextColor(interactiveTextColor);
                // Every session row shares the id R.id.program. The session id travels in the
                // R.id.id tag and becomes the "id" extra of the new screen.
                row.setTag(R.id.id, cursor.getInt(0));
                row.setId(R.id.program);
                row.setOnClickListener(onClickListener);
                itemsContainer.addView(row);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void createPdfs() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = helper.getPreparedQueries().getPdfs(id, 1, new String[]{"_id", "title", "pdfLink"});
            if (cursor.moveToFirst()) {
                // The divider appears only when at least one PDF exists. Unlike sessions, the PDFs
                // get no section title.
                itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
                do {
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
                    ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_arrow_right);
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    ((TextView) row.findViewById(R.id.text)).setText(title);
                    // The id, title and link tags carry everything tryToShowPdf needs, so a tap
                    // needs no further query.
                    row.setId(R.id.pdf);
                    row.setTag(R.id.id, cursor.getInt(cursor.getColumnIndex("_id")));
                    row.setTag(R.id.title, title);
                    row.setTag(R.id.link, cursor.getString(cursor.getColumnIndex("pdfLink")));
                    row.setOnClickListener(onClickListener);
                    itemsContainer.addView(row);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * With rating categories (of module 1) each category gets its own bar, kept in the saved
     * ratings and sent together; without them the program is rated with one bar.
     */
    private void createRating(SQLiteDataHelper helper) {
        itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
        View rating = inflater.inflate(R.layout.program_details_rating, itemsContainer, false);
        ratingBars = (ViewGroup) rating.findViewById(R.id.rating_bars);
        ratingMessage = (EditText) rating.findViewById(R.id.rating_message);
        rating.findViewById(R.id.rating_send).setOnClickListener(onClickListener);
        // Both are cleared because setData can run again after a reload. Stale bars or category
        // ids would otherwise remain.
        ratingBars.removeAllViews();
        ratingCategories.clear();

        if (helper.getPreparedQueries().ratingsEnabled(Global.currentLanguage, 1, id)) {
            Cursor cursor = helper.getPreparedQueries().getRatings(Global.currentLanguage, 1, id, "R._id", "L.title", "R.starsCount");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int categoryId = cursor.getInt(0);
                        ratingCategories.add(categoryId);
                        // Each category bar starts at the value saved earlier for that category
                        // and this program.
                        addRatingBar(categoryId, cursor.getString(1), cursor.getInt(2),
                                     helper.getPreparedQueries().getSavedRating(categoryId, id, 1));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            // The message is read from whichever category the set returns first. sendRating saves
            // the same message for every category, so any category gives the same text.
            ratingMessage.setText(helper.getPreparedQueries().getSavedRatingMessage(ratingCategories.iterator().next(), id, 1));
        } else {
            // The single bar has tag 0 and five stars, and starts at the rating stored on the
            // program.
            addRatingBar(0, null, 5, model.getRating());
        }
        itemsContainer.addView(rating);
    }

    /**
     * An empty or null title adds no label, which is the case for the single uncategorised bar.
     */
    private void addRatingBar(final int categoryId, String title, int starsCount, int value) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            ratingBars.addView(titleView);
        }
        RatingBar bar = new RatingBar(this);
        // Setting the star count, the max and a step of 1 allows whole stars only. For example,
        // value 3 with starsCount 5 shows three of five stars.
        bar.setNumStars(starsCount);
        bar.setMax(starsCount);
        bar.setStepSize(1);
        bar.setRating(value);
        // The tag is stored as an Integer. findViewWithTag matches by equals, so sendRating can
        // find the bar with the plain category id.
        bar.setTag(categoryId);
        ratingBars.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void sendRating() {
        final String message = ratingMessage.getText().toString();
        if (ratingCategories.isEmpty()) {
            // Step size 1 makes the rating whole, so the int cast loses nothing.
            final int rating = (int) ((RatingBar) ratingBars.findViewWithTag(0)).getRating();
            new SendScheduleRatingTask(this, rating, id, message) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    super.onPostExecute(result);
                    if (result.getStatus() == RequestResult.Status.OK) {
                        SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
                        try {
                            // The rating is stored on the model and in the database only after the
                            // server answers OK. Reopening the screen then shows the sent value.
                            model.setRating(rating);
                            helper.getProgramsDAO().update(model);
                        } finally {
                            if (helper != null) {
                                releaseHelperInternal();
                            }
                        }
                        showRatingSent();
                    }
                }
            }.execute();
        } else {
            // the task sends what is saved for each category
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                for (int categoryId : ratingCategories) {
                    int rating = (int) ((RatingBar) ratingBars.findViewWithTag(categoryId)).getRating();
                    // Every category is saved with the same message before the task starts,
                    // because the task reads these saved values.
                    helper.getPreparedQueries().saveRating(categoryId, id, 1, rating, false, message);
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
            // The task gets its own copy of the category ids. A reload that clears
            // ratingCategories while the task runs cannot change what it sends.
            new SendRatingsTask(this, id, 1, message, new HashSet<>(ratingCategories)) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    super.onPostExecute(result);
                    if (result.getStatus() == RequestResult.Status.OK) {
                        showRatingSent();
                    }
                }
            }.execute();
        }
    }

    private void showRatingSent() {
        // The task may finish after the screen is closing, and no snackbar is shown then.
        if (!isFinishing()) {
            CancelableSnackBar.show(null, this, R.string.program_rating_sent, -1).show();
        }
    }

    private void createFavorites() {
        LinearLayout favoritesContainer = new LinearLayout(this);
        // Both buttons get weight 1, but only one is visible at any time, so the visible one fills
        // the row.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        favoritesContainer.addView(favoriteAdd, buttonParams);
        favoritesContainer.addView(favoriteRemove, buttonParams);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            favoritesContainer.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Visibility is set before the row is attached, so only the button that matches the
        // current state is ever shown.
        updateFavoritesButtons();
        stickyContainer.addView(favoritesContainer);
    }

    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void setFavorite(View view, boolean favorite) {
        // The button stays disabled while the change is written to the database, which blocks
        // repeated taps.
        view.setEnabled(false);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            model.setFavorite(favorite);
            helper.getProgramsDAO().update(model);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        updateFavoritesButtons();
        view.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // When model is null the program was removed, and the removed result set earlier is left
        // as it is.
        if (model != null) {
            // Any result intent already prepared by the base class is reused, and the two extras
            // are added to it.
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            // For example, a program that was not a favourite at start and is one now gives true.
            // Adding and then removing it again gives false.
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            intent.putExtra("date", model.getStartTime());
            setResult(10001, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Re-reads the program after a data update; closes the screen when it is gone.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (initData()) {
            setData();
        } else {
            setResultRemoved();
            // With model set to null, onBackPressed cannot replace the removed result with a
            // favourite result.
            model = null;
            finish();
        }
    }

    /**
     * One listener serves every clickable view here and dispatches on view id. Rows from
     * initDetailsButton, the sessions, the PDFs, the rating send button and the favourite buttons
     * all rely on the ids set when they were built.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.date: {
                    SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        // The calendar entry uses the program's title, description, location and
                        // times, together with the "eventsTimeZone" config value.
                        ActivityUnits.createEventInGoogleCalendar(ProgramDetailsActivity.this, model.getTitle(), model.getFullDescription(),
                                                                  locationTitle, model.getStartTime(), model.getEndTime(),
                                                                  ConfigUnits.getString(helper, "eventsTimeZone"));
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.location: {
                    SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        // as in the program: no floor map for timeline locations
                        if (!ConfigUnits.getBoolean(helper, "scheduleTimelineLocationEnabled")) {
                            ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, model.getLocation());
                        }
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.program:
                    // A session opens another instance of this screen for its own id, with the
                    // same title extra. Its result returns through onActivityResult above.
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ProgramDetailsActivity.class)
                                                   .putExtra("id", (Integer) view.getTag(R.id.id))
                                                   .putExtra("title", getIntent().getStringExtra("title")), 10001);
                    break;
                case R.id.pdf:
                    tryToShowPdf((Integer) view.getTag(R.id.id), (String) view.getTag(R.id.title), (String) view.getTag(R.id.link));
                    break;
                case R.id.rating_send:
                    sendRating();
                    break;
                case R.id.favorite_add:
                    setFavorite(view, true);
                    break;
                case R.id.favorite_remove:
                    setFavorite(view, false);
                    break;
            }
        }
    };

    @Override
    public int getTopImageHeightForAbAnimation() {
        // The header height is the distance used for the action bar animation.
        return header.getHeight();
    }

    @Override
    public int getContentViewId() {
        return R.layout.program_details;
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
}
