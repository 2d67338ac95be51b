/*
 * Shows one news record from the local database, chosen by the "id" intent extra, and builds its
 * screen in two steps. InitDataTask runs initData off the UI thread to read the record and config
 * values into fields, then runs setData on the UI thread to fill a scrolling list of rows and a
 * sticky bar holding the favorite and share buttons. Those fields are the shared state that the
 * click listener, onResume and the diff-update check read later. After a diff update, a background
 * query decides whether the record is rebuilt or the screen reports removal and finishes.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.FilesLoadController;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.sharing.TwitterModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NewsDetailsActivity extends DetailsYouTubeActivity {

    private boolean shareEnabled;
    /**
     * Text values copied from the model by initData; setData skips the row for any value that is
     * null or empty.
     */
    private String tags, fullInfo, moreInfo, youtube, date, title;
    private LayoutInflater inflater;
    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView;
    private View dateView;
    private ImageView image;
    /**
     * Favorite flag captured when the record is first loaded; onBackPressed compares it with the
     * current flag to report a change.
     */
    private boolean isFavoriteFromStart;
    private NewsModel model;
    private Button favoriteAdd, favoriteRemove;
    /**
     * Row id of the news record, taken from the "id" extra; onResume, createPdfs and the
     * diff-update query all look the record up by it.
     */
    private int interactiveTextColor, id;
    private DetailsWebView fullDescriptionWebView;
    private boolean htmlEnabled = true;
    /**
     * Set by InitDataTask in the background and cleared by onBackPressed, so a load that finishes
     * after back is pressed does not build views.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;
    private boolean fromSearchByTag = false;
    /**
     * True when the record's image id equals the configured default news image id; the image view
     * is then hidden and sharing sends no image.
     */
    private boolean isDefaultImage;
    private boolean filterMode;
    /**
     * Single listener for every clickable row, dispatched on the view id that setData,
     * createPdfButton and ViewUtils assign.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.source:
                    ActivityUnits.goToWebSite(NewsDetailsActivity.this, moreInfo);
                    break;
                case R.id.pdf:
                    // The PDF row carries its id, title and link as view tags, set in
                    // createPdfButton.
                    tryToShowPdf((Integer) v.getTag(R.id.id), (String) v.getTag(R.id.title), (String) v.getTag(R.id.link));
                    break;
                case R.id.favorite_add:
                    // The database write runs synchronously on the UI thread; the button stays
                    // disabled until the write finishes and the button pair has been swapped.
                    v.setEnabled(false);
                    // Passes the current back-end flag through unchanged, so only the user's
                    // favorite choice changes.
                    model.setFavorite(true, model.isFavoriteSetFromBackEnd());
                    SQLiteDataHelper helper = getHelperInternal(NewsDetailsActivity.this);
                    try {
                        helper.getNewsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false, model.isFavoriteSetFromBackEnd());
                    helper = getHelperInternal(NewsDetailsActivity.this);
                    try {
                        helper.getNewsDAO().update(model);
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.share:
                    // No image is shared when the record uses the default image.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, moreInfo, null, isDefaultImage ? null : model.getImage());
                    objectToShare.setDate(date);
                    objectToShare.setEntity(ObjectToShare.Entity.NEWS);
                    startActivityForResult(new Intent(NewsDetailsActivity.this, ShareActivity.class).putExtra("message_object", objectToShare).putExtra(ShareActivity.TWITTER_MODE, TwitterModel.SHARE_NEWS), 0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty "title" extra takes precedence; otherwise the title is looked up with
        // LFUtils.getTitle(5, helper).
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(5, helper) : title);
            // Read here because createShareAndFavorites needs it later to decide whether to add
            // the share button.
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Views are looked up before the task starts because setData, which runs when the task
        // finishes, writes into them.
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        dateView = findViewById(R.id.date);
        inflater = LayoutInflater.from(this);

        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.news_details;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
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
    protected int getYoutubeFrameContainerId() {
        return R.id.youtube_frame_container;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.scroll;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a pending InitDataTask skip setData when it finishes after the
        // activity is closing.
        if (initDataTask != null) {
            initDataRun = false;
        }

        if (model != null) {
            // Reuses any result intent prepared elsewhere, so earlier extras are kept and the
            // favorite flag is added to them.
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, intent);
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons exist only after the first setData; once they do, the record is re-read so
        // their state matches the database, for example after returning from another screen. A
        // null lookup leaves them as they were.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                model = helper.getNewsDAO().queryForId(id);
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
     * Runs on the background thread from InitDataTask and only fills fields; all view work is left
     * to setData.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Bundle bundle = getIntent().getExtras();
            id = bundle.getInt("id");
            // The filter and search flags are kept for the diff-update check, which uses them to
            // decide whether the record still qualifies.
            filterMode = bundle.getBoolean("filter_mode", false);
            fromSearchByTag = bundle.getBoolean("from_search_by_tag", false);

            model = helper.getNewsDAO().queryForId(id);
            isFavoriteFromStart = model.isFavorite();

            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            htmlEnabled = ConfigUnits.getBoolean(helper, "newsHtmlDescriptionEnabled");

            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 5, false);
            fullInfo = model.getFullDescription();
            moreInfo = model.getTwitterLink();
            title = model.getTitle();
            youtube = model.getYoutube();
            // Formats the date as day, short month and year in the current language, lowercases it
            // and strips every dot, so a month shown as "Mar." becomes "mar".
            date = new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage)).format(new Date(model.getDate())).toLowerCase().replaceAll("\\.", "");

            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultNewsId") == model.getImageId();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Clears both containers first, so that running it again after a diff update replaces the rows
     * instead of duplicating them.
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

        dateView.setVisibility(View.VISIBLE);
        ((TextView) dateView.findViewById(R.id.text)).setText(date);
        ((ImageView) dateView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_date));

        // The description web view is part of the layout and stays hidden unless there is text to
        // show.
        if (isVisible(fullInfo)) {
            initWebView();
        }
        if (isVisible(moreInfo)) {
            addDivider(true);
            // Gives the row the id R.id.source so the shared listener opens the link held in
            // moreInfo.
            initDetailsButton(getString(R.string.button_source), R.id.source, true, R.drawable.ic_web, onClickListener, false);
        }
        if (isVisible(tags)) {
            addDivider(true);
            // Passing id -1 keeps the inflated view's own id, and the null listener leaves the
            // tags row non-clickable.
            initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);
        }
        // PDF rows, each with their own dividers, sit between the tags row and the video.
        createPdfs();
        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The last divider and the sticky bar are always added, whichever optional rows were
        // skipped.
        addDivider(true);
        createShareAndFavorites();
    }

    /**
     * Both favorite buttons are always added, with only one visible at a time. Each button has
     * weight 1, so the visible favorite button and, when sharing is enabled, the share button
     * split the width equally around a 2 dp divider.
     */
    private void createShareAndFavorites() {
        LinearLayout line = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        line.addView(favoriteAdd, params);
        line.addView(favoriteRemove, params);
        ImageView dividerMiddle = new ImageView(this);
        dividerMiddle.setBackgroundColor(getResources().getColor(R.color.background));
        if (shareEnabled) {
            line.addView(dividerMiddle, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT));
            line.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }
        // Sets the visibility before the line is attached, so the hidden button is never shown.
        updateFavoritesButtons();
        stickyContainer.addView(line);
    }

    /**
     * Exactly one of the pair is visible: "add" while the record is not a favorite, "remove" while
     * it is.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing for empty text. An id of -1 leaves the layout's id in place, and a null
     * listener leaves the row non-clickable.
     */
    private void initDetailsButton(String text, int id, boolean interactiveColor, int icon, View.OnClickListener onClickListener, boolean shouldAddDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) item.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (interactiveColor) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(item);

            if (shouldAddDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean withShadow) {
        itemsContainer.addView(inflater.inflate(withShadow ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String param) {
        return !TextUtils.isEmpty(param);
    }

    /**
     * The base URL is the external storage directory, so relative file references in the HTML
     * resolve against it. When HTML is disabled, each line break becomes <br/>. CRLF is replaced
     * before LF so that "a\r\nb" gives one break, and the last pattern turns a literal backslash
     * followed by n into a break as well.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);

        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), htmlEnabled ? fullInfo : fullInfo.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>"), "text/html", "utf-8", null);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        // Decides in the background whether the record still belongs on this screen after the data
        // update.
        new AsyncTaskCompat<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;

                SQLiteDataHelper helper = getHelperInternal(NewsDetailsActivity.this);
                Cursor cursor = null;
                try {
                    Set<Integer> modelTagsIds = new HashSet<>();
                    // The set holds only this record's id, so both queries are limited to it.
                    modelTagsIds.add(id);
                    Set<Integer> checkedTagsIds = null;
                    if (fromSearchByTag) {
                        checkedTagsIds = new HashSet<>();
                        // A screen opened from a tag search brings the checked tag ids as an
                        // extra, and the tag query uses them.
                        checkedTagsIds.addAll(getIntent().getIntegerArrayListExtra("checked_tags_ids"));
                    }
                    // In filter mode, a record with no matching tags counts as removed.
                    if (filterMode && helper.getPreparedQueries().tagsByActionType(5, modelTagsIds, checkedTagsIds, -1, false, Global.currentLanguage, !fromSearchByTag, false, false).isEmpty()) {
                        return false;
                    }
                    cursor = helper.getPreparedQueries().getNews(5, false, true, ConfigUnits.getBoolean(helper, "personalNewsEnabled"), Global.currentLanguage, modelTagsIds, null, "_id");
                    // A non-zero count means the record is still returned by the news query.
                    return cursor.getCount() != 0;
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Acts only while diffUpdateRun is still set. A true result reloads the record
                // through a new InitDataTask, while a false result clears the model and finishes.
                if (diffUpdateRun) {
                    if (result) {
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
     * Shows the progress bar before loading and hides it only after setData has run. Both steps
     * are skipped together when initDataRun was cleared.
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

    /**
     * Adds a divider before the first PDF and between PDFs, but none after the last one. For three
     * PDFs the order is divider, pdf, divider, pdf, divider, pdf, and the next divider comes from
     * setData. Nothing is added when the cursor is empty.
     */
    private void createPdfs() {
        Cursor cursor = null;

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            cursor = helper.getPreparedQueries().getPdfs(id, 5, new String[]{"_id", "title", "pdfLink"});
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();

                addDivider(true);

                for (int i = 0; i < size; i++) {
                    createPdfButton(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("pdfLink")));
                    if (i != size - 1) {
                        addDivider(true);
                    }
                    cursor.moveToNext();
                }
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

    private void createPdfButton(int id, String title, String link) {
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, itemsContainer, false);

        // look'n'feel identifier of the PDF button
        String identifierName = String.valueOf(110);
        Drawable icon;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The icon comes from the look'n'feel image for this identifier, chosen by the screen
            // density.
            icon = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(identifierName, 22, LFUtils.getScreenDpi(this)));
            LFUtils.setBgDrawable(item.findViewById(R.id.icon), icon);
            ((TextView) item.findViewById(R.id.text)).setText(title);
            ((TextView) item.findViewById(R.id.text)).setTextColor(LFUtils.getFontColor(helper, identifierName));
            LFUtils.setBgDrawable(item, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(identifierName, 1)));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // The R.id.pdf id and these three tags route a click to tryToShowPdf with this PDF's
        // values.
        item.setId(R.id.pdf);
        item.setTag(R.id.id, id);
        item.setTag(R.id.title, title);
        item.setTag(R.id.link, link);

        final View fixedStateIndicator = item.findViewById(R.id.fixed_state_indicator);
        final View loadingStateIndicator = item.findViewById(R.id.loading_state_indicator);
        // While a download for this id is running, the loading indicator is shown. Otherwise the
        // fixed indicator's background level is 1 if the file is already stored and 0 if not.
        if (FilesLoadController.getInstance().isTaskInProgress(id)) {
            fixedStateIndicator.setVisibility(View.GONE);
            loadingStateIndicator.setVisibility(View.VISIBLE);
        } else {
            loadingStateIndicator.setVisibility(View.GONE);
            fixedStateIndicator.setVisibility(View.VISIBLE);
            fixedStateIndicator.getBackground().setLevel(FilesUtils.isPdfFileExists(this, id) ? 1 : 0);
        }

        item.setOnClickListener(onClickListener);
        itemsContainer.addView(item);
    }

}
