/*
 * Shows a preview of one event, looked up by the `event_id` intent extra, and lets the user
 * download the full event. `InitDataTask` reads the event and its display strings from the
 * database in the background via `initData()`, then `setData()` builds the detail rows on the UI
 * thread. The download button may first open a login dialog, then runs `DiffUpdateTask` followed
 * by `UpdateEventsListTask`, and on success replaces this screen with `EventDetailsActivity`.
 * After a base-class diff update, `onPerformDiffUpdatedResult` re-checks that the event still
 * exists and either reloads or finishes with a removed result. The `initDataRun` and
 * `diffUpdateRun` flags let a task's `onPostExecute` skip UI work once the user has left or the
 * screen is being replaced.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.zalsano.vanoord.widgets.DrawableAlignedButton;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.zalsano.vanoord.widgets.dialogs.PrivateEventLoginDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class EventPreviewActivity extends BaseActivity {
    /**
     * Set true in `InitDataTask.doInBackground` and cleared by `onBackPressed` or a successful
     * download. `onPostExecute` only builds the views while it is still true.
     */
    private boolean initDataRun = false;
    /**
     * Set by the background existence check and cleared in the same places as `initDataRun`, so a
     * late check result neither reloads nor finishes the screen.
     */
    private boolean diffUpdateRun = false;
    /**
     * Copied from the model in `initData()`. It decides whether the download button goes through
     * `PrivateEventLoginDialog` first.
     */
    private boolean loginRequired = false;
    private String actionBarTitle, tags, title, price, address, date, fullInfo, registrationUrl;
    private int eventId, currentUserId;
    private ImageView image;
    private EventModel model;
    private ViewGroup itemsContainer;
    private LayoutInflater inflater;
    private boolean isDefaultImage;
    private int interactiveTextColor;
    private InitDataTask initDataTask = null;
    private DetailsWebView fullDescriptionWebView;
    private TextView titleView;
    /**
     * Dispatches on the view ids set by `initDetailsButton`, `createRegistrationButton` and
     * `createDownloadEvent`.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.address:
                    // The map only opens for valid coordinates, the same condition under which
                    // `setData` styles the address row as interactive.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventPreviewActivity.this, model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.registration:
                    startActivity(new Intent(EventPreviewActivity.this, WebViewActivity.class)
                            .putExtra("url", registrationUrl)
                            .putExtra("title", title)
                            .putExtra("event_id", eventId));
                    break;
                case R.id.download_event:
                    if (loginRequired) {
                        new PrivateEventLoginDialog(EventPreviewActivity.this, R.style.PrivateEventLoginDialog, loginListener, model.getCode(), true);
                    } else {
                        downloadEvent(model.getCode());
                    }
                    break;
            }
        }
    };
    /**
     * After a successful login the download uses the loaded model's code; cancelling leaves the
     * screen as it is.
     */
    private PrivateEventLoginDialog.Listener loginListener = new PrivateEventLoginDialog.Listener() {

        @Override
        public void login(int eventId) {
            downloadEvent(model.getCode());
        }

        @Override
        public void cancel() {
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String actionBarTitleExtra = getIntent().getStringExtra("title");
            // A missing or empty "title" extra falls back to a title looked up from the database.
            actionBarTitle = TextUtils.isEmpty(actionBarTitleExtra) ? LFUtils.getTitle(27, helper) : actionBarTitleExtra;
            setTitle(actionBarTitle);
        } finally {
            // The helper is released in `finally`, so a failed lookup still frees it before the
            // views are set up.
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        inflater = LayoutInflater.from(this);
        // The views above must be bound before the task runs, because its `onPostExecute` calls
        // `setData()`, which uses them.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flags before leaving makes any still-running task skip its UI callback.
        // `initDataRun` is reset only when an init task was created.
        diffUpdateRun = false;
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    /**
     * Runs on the `InitDataTask` background thread and only fills fields; `setData()` reads them
     * afterwards on the UI thread. A missing extra gives event id 0.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            eventId = getIntent().getIntExtra("event_id", 0);
            model = helper.getEventsDAO().queryForId(eventId);
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            price = model.getPrice();
            title = model.getTitle();
            address = model.getAddress();
            loginRequired = model.isLoginRequired();
            date = getDate(ConfigUnits.getString(helper, "eventsTimeZone"));
            fullInfo = model.getDescription();
            registrationUrl = model.getRegistrationUrl();
            // The image is treated as absent when its id is -1 or equals the configured default
            // content image id, and `setData` then hides the image view.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId() || model.getImageId() == -1;
            // A result of -1 hides the registration button in `setData()`.
            currentUserId = NetworkingUtils.ensureSelfUserExist(helper);
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, eventId, 27, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the UI thread. Clearing the container first keeps a reload after a diff update from
     * duplicating rows.
     */
    private void setData() {
        itemsContainer.removeAllViews();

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

        // A full divider opens the details block only if at least one of the four rows below will
        // be shown.
        if (isVisible(date) || isVisible(price) || isVisible(address) || isVisible(tags)) {
            addDivider(true);
        }

        // The last argument adds a thin divider only when a later row is visible, so the last
        // shown row has none. With only date and tags set, the date row gets a divider and the
        // tags row does not.
        initDetailsButton(date, -1, false, R.drawable.ic_date, null, isVisible(price) || isVisible(address) || isVisible(tags));
        initDetailsButton(price, -1, false, R.drawable.ic_price, null, isVisible(address) || isVisible(tags));
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()), R.drawable.ic_address, onClickListener, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

        // Registration needs both a URL and a user id other than -1.
        if (isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true); // networking
            createRegistrationButton();
        }
        // The download button appears only for events that have content.
        if (!model.isWithoutContent()) { // download
            addDivider(true);
            createDownloadEvent();
        }
        addDivider(true);
    }

    /**
     * Returns "startTime, startDate - endDate" when the formatted start and end times match. When
     * they differ, the whole string is replaced by "startTime - endTime", so the dates are
     * dropped: 10:00 to 12:00 yields "10:00 - 12:00". Times are lowercased and their dots removed,
     * so "p.m." becomes "pm". With no start time the result is empty, which hides the date row.
     */
    private String getDate(String timeZone) {
        StringBuilder dateBuilder = new StringBuilder();
        if (model.getStartTime() != null) {
            String startTime = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(model.getStartTime()).toLowerCase().replaceAll("\\.", "");

            String startDate;
            startDate = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getStartTime(), true, timeZone, Global.currentLanguage);
            dateBuilder.append(startTime).append(", ").append(startDate);

            if (model.getEndTime() != null) {
                String endTime = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(model.getEndTime()).toLowerCase().replaceAll("\\.", "");
                String endDate;
                endDate = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getEndTime(), true, timeZone, Global.currentLanguage);
                dateBuilder.append(" - ").append(endDate);
                if (!startTime.equals(endTime)) {
                    dateBuilder = new StringBuilder();
                    dateBuilder.append(startTime).append(" - ").append(endTime);
                }
            }
        }
        return dateBuilder.toString();
    }

    /**
     * Empty text adds nothing, not even a divider. An id of -1 keeps the layout's own id, and any
     * other id is how `onClickListener` recognises the row. Interactive rows use the colour loaded
     * in `initData()`; all others are black.
     */
    private void initDetailsButton(String text, int id, boolean interactiveText, int icon, View.OnClickListener onClickListener, boolean notDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView iconIV = (ImageView) parent.findViewById(R.id.icon);
            iconIV.setImageResource(icon);
            TextView textTV = (TextView) parent.findViewById(R.id.text);
            textTV.setText(text);
            if (id != -1) {
                textTV.setId(id);
            }
            if (onClickListener != null) {
                textTV.setOnClickListener(onClickListener);
            }
            if (interactiveText) {
                textTV.setTextColor(interactiveTextColor);
                textTV.setLinkTextColor(interactiveTextColor);
            } else {
                textTV.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(parent);
            if (notDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * `isFull` picks the full-width divider with a shadow that separates sections; otherwise the
     * plain divider between rows is used.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(isFull ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String src) {
        return !TextUtils.isEmpty(src);
    }

    /**
     * The web view's parent starts out hidden and is shown only when there is a description. The
     * external storage root is the base URL, so relative references in the HTML resolve against
     * files there.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    private void createDownloadEvent() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_event, 0, 0, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_download));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.download_event);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * The snackbar is the only outcome without a network. Otherwise the event is fetched in
     * public-event mode by its code, the events list is refreshed, and only a successful refresh
     * opens the full details screen.
     */
    private void downloadEvent(String code) {
        if (Network.isNetworkAvailable(this)) {
            final CustomProgressDialog dialog = new CustomProgressDialog(this);
            dialog.setCancelable(false);

            final DiffUpdateTask t = new DiffUpdateTask(this, DiffUpdateTask.Mode.PUBLIC_EVENT, code, null, false, false) {

                @Override
                protected void onPostExecute(final DiffUpdateTask.UpdateResult result) {
                    super.onPostExecute(result);

                    // `isDestroyed()` exists only above Jelly Bean, so older versions rely on
                    // `isFinishing()` alone. Either way the callback stops once the activity is
                    // gone.
                    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && EventPreviewActivity.this.isDestroyed()) || EventPreviewActivity.this.isFinishing()) {
                        return;
                    }

                    if (result.isSuccess()) {
                        new UpdateEventsListTask(getContext(), true) {

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && EventPreviewActivity.this.isDestroyed()) || EventPreviewActivity.this.isFinishing()) {
                                    return;
                                }
                                if (result) {
                                    // Clearing both flags makes any pending init or
                                    // existence-check result skip its UI work while this screen is
                                    // replaced.
                                    initDataRun = false;
                                    diffUpdateRun = false;
                                    startActivityForResult(new Intent(EventPreviewActivity.this, EventDetailsActivity.class).putExtra("title", actionBarTitle).putExtra("event_id", eventId), 10001);
                                    finish();
                                }
                            }
                        }.execute();
                    } else {
                        CancelableSnackBar.show(EventPreviewActivity.this.getView(), EventPreviewActivity.this, R.string.event_public_fail, -1).show();
                    }
                    dialog.dismiss();
                }
            };
            t.execute();
        } else {
            CancelableSnackBar.show(getView(), this, getString(R.string.network_unavailable), -1).show();
        }
    }

    /**
     * Runs after the base class's diff update. A background query tests whether the event is still
     * in the database; if so the data is reloaded, otherwise the screen finishes with a removed
     * result.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... v) {
                // Set on the background thread; `onBackPressed` or a download can clear it before
                // `onPostExecute` reads it.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(EventPreviewActivity.this, SQLiteDataHelper.class);
                Cursor eventsCursor = null;
                try {
                    Set<Integer> eventIds = new HashSet<>();
                    eventIds.add(eventId);
                    // Only the `E._id` column is selected, because the row count alone answers
                    // whether the event exists.
                    eventsCursor = helper.getPreparedQueries().getEvents(Global.currentLanguage,
                            null, eventIds, null, new String[]{"E._id"});
                    return eventsCursor.getCount() != 0;
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (eventsCursor != null && !eventsCursor.isClosed()) {
                        eventsCursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean isEventAvailable) {
                super.onPostExecute(isEventAvailable);
                if (diffUpdateRun) {
                    if (isEventAvailable) {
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

    private void createRegistrationButton() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_registration, 0, 0, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_registration));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.registration);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Shows the progress bar, loads fields off the UI thread, then builds the views and hides the
     * progress bar only if `initDataRun` was not cleared in the meantime.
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
