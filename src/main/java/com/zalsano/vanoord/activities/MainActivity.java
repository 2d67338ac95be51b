/*
 * MainActivity builds the home screen from look-and-feel data read through a SQLiteDataHelper: a
 * paged ViewPager of buttons with an optional cyclic circle indicator, a top banner, a tag-search
 * button and a sponsor feed shown as a static feed, an animated feed or a single logo. onCreate
 * binds the views, runs initUI and registers three broadcast receivers, and
 * onPerformDiffUpdatedResult saves the pager page and runs initUI again. Badge refreshes all go
 * through updateBadge, which asks the visible MainButtonsFragment to draw the badge and sets a
 * pending flag that pagerListener retries on the next page change when that fails. The sponsor
 * feed loaders run 400 ms after initUI, and they, or the single-logo image callbacks, call
 * setItemsVisibility to reveal buttons, banner, indicator and tags.
 */
package com.zalsano.vanoord.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.MainButtonsAdapter;
import com.zalsano.vanoord.adapters.cyclicadapter.CyclicViewPagerHandler;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.core.UpdateNetworkingController;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.MainButtonsFragment;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalizationUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.AnimatedSponsorFeed;
import com.zalsano.vanoord.widgets.SponsorFeed;
import com.zalsano.vanoord.widgets.vpi.CirclePageIndicator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements MainButtonsFragment.OpenNavigationDrawerInterface {

    /**
     * Set by updateBadge when the visible page could not show the type 55 badge; pagerListener
     * retries while it is true.
     */
    private boolean pendingUserMatchUpdate = false;
    /**
     * Pending retry flag for the type 63 badge, managed the same way by updateBadge and
     * pagerListener.
     */
    private boolean messagesBadgeUpdate = false;
    /**
     * Pending retry flag for the type 61 badge, managed the same way by updateBadge and
     * pagerListener.
     */
    private boolean publicMessagesBadgeUpdate = false;
    private ViewPager buttonContainer;
    private CirclePageIndicator indicator;
    /**
     * True only when there are more button ids than fit on one page; setItemsVisibility shows or
     * hides the indicator from it.
     */
    private boolean indicatorVisible = false;
    /**
     * True only when a look-and-feel row with id 103 exists; setItemsVisibility reads it to show
     * or hide the tags button.
     */
    private boolean tagsVisible = false;
    private Button tags;
    /**
     * 0 selects the type-one button height and no pager side margins; 1 turns on side margins for
     * the pager, sponsor feeds and single logo, and leaves the banner margins from the layout.
     */
    private int buttonType = 0;
    private String tagsTitle;
    private BroadcastReceiver notificationsBroadcast;
    private BroadcastReceiver invitationBroadcast;
    private BroadcastReceiver userMatchReceiver;
    /**
     * A value of 1 sends both loaders down the single-logo path in loadOneSponsorWithFeedBack.
     */
    private int sponsorFeedDisplayedItems;
    private SponsorFeed sponsorFeed;
    private AnimatedSponsorFeed animatedSponsorFeed;
    private ImageView oneSponsor;
    private List<SponsorModel> sponsors;
    /**
     * Top margin used for every sponsor feed view: half a base margin under a visible indicator,
     * otherwise a full base margin.
     */
    private int topSponsorFeedPadding = 0;
    private ViewGroup mainLayout;
    private ImageView topBannerView;
    private int baseMargin = 0;
    /**
     * -1 means no page to restore; onPerformDiffUpdatedResult stores the current page here and
     * initUI restores it on the new adapter, then resets it.
     */
    private int currentButtonsPosition = -1;
    /**
     * Computed in initUI from the colour for content id 101 and applied by whichever sponsor
     * loader runs.
     */
    private Drawable sponsorFeedBackground;

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A persistent flag in Settings, written only the first time this activity is created.
        if (!Settings.get().getBoolean("loggedInToApp")) {
            Settings.get().putBoolean("loggedInToApp", true);
        }
        mainLayout = (ViewGroup) findViewById(R.id.main_layout);
        topBannerView = (ImageView) findViewById(R.id.top_banner);
        tags = (Button) findViewById(R.id.main_tags);
        tags.setOnClickListener(onClickListener);
        tags.setTransformationMethod(null);
        tags.setTypeface(Typeface.DEFAULT);
        animatedSponsorFeed = (AnimatedSponsorFeed) findViewById(R.id.animated_sponsor_feed);
        sponsorFeed = (SponsorFeed) findViewById(R.id.sponsor_feed);
        oneSponsor = (ImageView) findViewById(R.id.logos_only_one);
        // Read before initUI, because initUI and the sponsor loaders size their margins from it.
        baseMargin = (int) getResources().getDimension(R.dimen.base_margin);
        // initUI runs first so buttonContainer exists before any receiver can call updateBadge.
        initUI();
        registerReceivers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, limited to this app's own package by setPackage.
        sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")).setPackage(getPackageName()));
        // Open the tutorial once, if there is tutorial content
        if (!Settings.get(this).getBoolean("tutorial_shown")) {
            // The helper is acquired here and released in the finally block below, even if the
            // query throws.
            SQLiteDataHelper helper = getHelperInternal(this);
            Cursor contentListCursor = null;
            try {
                contentListCursor = helper.getPreparedQueries()
                        .tutorialContentListItems(Global.currentLanguage, "Contentlist._id");
                // Only when the tutorial content list has at least one row is module 67 opened and
                // the flag stored; with no rows the flag stays false and the check repeats on the
                // next start.
                if (contentListCursor.moveToFirst()) {
                    ActivityUnits.goToModuleByActionType(67, this, LFUtils.getTitle(67, helper), null);
                    Settings.get(this).putBoolean("tutorial_shown", true);
                }
            } finally {
                if (contentListCursor != null) {
                    contentListCursor.close();
                }
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    private void initUI() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor buttonsCursor = null;
        try {
            // Button type, buttons per page and sponsor item count all come from look-and-feel
            // settings in the database.
            buttonType = LFUtils.getHomeButtonType(helper);
            int countOfButtonsOnPage = LFUtils.getHomeButtonsCountOnPage(helper);
            sponsorFeedDisplayedItems = LFUtils.getSponsorFeedDisplayedItems(helper);
            // Home sponsors are first ordered by their "order" column, then filtered by
            // LocalizationUtils, and finally re-sorted with FEED_SEQUENCE_COMPARATOR, so the
            // comparator decides the final sequence.
            sponsors = helper.getSponsorsDAO().queryBuilder().orderBy("order", true).where().eq("onHome", true).query();
            LocalizationUtils.filter(sponsors);
            Collections.sort(sponsors, SponsorModel.FEED_SEQUENCE_COMPARATOR);
            // Content id 101 supplies the screen background image, the sponsor feed background
            // colour and the top banner image.
            String top_banner_cid = String.valueOf(101);
            Drawable bgDrawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(top_banner_cid,
                    21, LFUtils.getScreenDpi(this)));
            sponsorFeedBackground = LFUtils.getDrawableForColor(helper, top_banner_cid);
            LFUtils.setBgDrawable(mainLayout, bgDrawable);
            String customLabelModuleCId = String.valueOf(103);
            // A missing row leaves tagsVisible false, so the tags button is hidden later by
            // setItemsVisibility.
            LooknFeelModel looknFeelModel = helper.getLooknFeelDAO().queryForId(103);
            LFUtils.setBgDrawable(tags, LFUtils.getMaskedSelector(helper.getPreparedQueries()
                    .getLooknFeelColor(customLabelModuleCId, 1)));
            tags.setTextColor(LFUtils.getFontColor(helper, customLabelModuleCId));
            // Left padding is 8 dp and right padding half of it; at 2x density that is 16 px on
            // the left and 8 px on the right.
            int tagsPadding = LFUtils.getPixelsFromDp(this, 8);
            tags.setPadding(tagsPadding, 0, tagsPadding / 2, 0);
            tagsVisible = false;
            if (looknFeelModel != null) {
                tagsVisible = true;
                tagsTitle = looknFeelModel.getTitle();
                tags.setText(tagsTitle);
            }
            buttonsCursor = helper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");
            // The array is sized to the row count and filled by cursor position, so button order
            // follows the query's order.
            int[] buttonIds = new int[buttonsCursor.getCount()];

            // With no button rows the pager and indicator are never set up, and buttonContainer
            // may stay null, which turns updateBadge into a no-op.
            if (buttonsCursor.moveToFirst()) {
                do {
                    buttonIds[buttonsCursor.getPosition()] = buttonsCursor.getInt(buttonsCursor.getColumnIndex("_id"));
                } while (buttonsCursor.moveToNext());

                buttonContainer = (ViewPager) findViewById(R.id.buttons_container);
                // Page height is rows times one button height; for example 3 rows at 100 px each
                // give a 300 px pager.
                int heightOfPage = LFUtils.getHomeCountOfButtonsRow(helper) * (int) getResources().getDimension(buttonType == 0 ? R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightOfPage);
                int buttonsToContainerMargin = buttonType == 0 ? 0 : (int) getResources().getDimension(R.dimen.base_margin_quarter);
                layoutParams.setMargins(buttonsToContainerMargin, 0, buttonsToContainerMargin, 0);
                // A rebuild replaces the adapter, which is why the previous page index is saved in
                // currentButtonsPosition first.
                buttonContainer.setAdapter(new MainButtonsAdapter(getSupportFragmentManager(), buttonIds, buttonType, countOfButtonsOnPage));
                buttonContainer.addOnPageChangeListener(new CyclicViewPagerHandler(buttonContainer));
                buttonContainer.setLayoutParams(layoutParams);
                if (currentButtonsPosition != -1 && currentButtonsPosition <= buttonContainer.getAdapter().getCount()) {
                    buttonContainer.setCurrentItem(currentButtonsPosition);
                    currentButtonsPosition = -1;
                }
                indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
                // For example 10 buttons with 8 per page need a second page, so the indicator is
                // shown; 8 buttons would hide it.
                indicatorVisible = buttonIds.length > countOfButtonsOnPage;
                topSponsorFeedPadding = indicatorVisible ? (int) getResources().getDimension(R.dimen.base_margin_half) : baseMargin;
                if (indicatorVisible) {
                    indicator.setViewPager(buttonContainer);
                    indicator.setCyclicPager(true);
                    // The cursor is rewound because the id loop left it past the last row; the
                    // first row's actionType is mapped through LooknFeelModel.TABLE to the content
                    // id whose colour fills the indicator.
                    buttonsCursor.moveToFirst();
                    // Indicator takes the colour of the first button's module
                    indicator.setFillColor(helper.getPreparedQueries()
                            .getLooknFeelColor(LooknFeelModel.TABLE.get(buttonsCursor.getInt(buttonsCursor.getColumnIndex("actionType")))[0], 1));
                    // Page changes are what trigger the pending badge retries in pagerListener.
                    indicator.setOnPageChangeListener(pagerListener);
                }
            }
            int countOfSponsorFeedItems = LFUtils.getSponsorFeedDisplayedItems(helper);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.home_sponsor_height));
            int m = 0;
            // Side and bottom margins apply only to button type 1 when the feed does not show
            // exactly one item.
            if (buttonType == 1 && countOfSponsorFeedItems != 1) {
                m = baseMargin;
            }
            layoutParams.setMargins(m, topSponsorFeedPadding, m, m);
            animatedSponsorFeed.setLayoutParams(layoutParams);
            sponsorFeed.setLayoutParams(layoutParams);
            animatedSponsorFeed.setCountOfDisplayedLogos(countOfSponsorFeedItems);
            sponsorFeed.setCountOfDisplayedLogos(countOfSponsorFeedItems);
            // With animation on, the animated feed gets fade transitions and a flip interval; it
            // is shown right away only when more than one item is displayed.
            if (LFUtils.isSponsorFeedTurnOnAnimation(helper)) {
                animatedSponsorFeed.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                animatedSponsorFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                animatedSponsorFeed.setFlipInterval(LFUtils.getSponsorFeedAnimationInterval(helper));
                if (sponsorFeedDisplayedItems != 1) {
                    animatedSponsorFeed.setVisibility(View.VISIBLE);
                    sponsorFeed.setVisibility(View.GONE);
                    oneSponsor.setVisibility(View.GONE);
                }
                // Both loaders are posted 400 ms later on the base activity's handler.
                getHandler().postDelayed(animatedSponsorFeedLoader, 400L);
            } else {
                getHandler().postDelayed(sponsorFeedLoader, 400L);
            }

            Drawable topBannerDrawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(top_banner_cid,
                    22, LFUtils.getScreenDpi(this)));
            // Only non-type-1 layouts set banner margins, adding a bottom margin only when the
            // tags button will be visible.
            if (buttonType != 1) {
                LinearLayout.LayoutParams topBannerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The tag search button, when shown, sits below the banner.
                topBannerLayoutParams.setMargins(baseMargin, baseMargin, baseMargin, tagsVisible ? baseMargin : 0);
                topBannerView.setLayoutParams(topBannerLayoutParams);
            }
            topBannerView.setImageDrawable(topBannerDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed only if it was opened and is not already closed, then the
            // helper is released.
            if (buttonsCursor != null && !buttonsCursor.isClosed()) {
                buttonsCursor.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void registerReceivers() {
        // Notifications refresh both the 63 and 61 badges.
        notificationsBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
                updateBadge(61);
            }
        };
        // Invitations refresh only the 63 badge.
        invitationBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(63);
            }
        };
        // Matched-user notifications refresh only the 55 badge.
        userMatchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBadge(55);
            }
        };
        // Each action string is built by ActivityUnits; the three receivers are unregistered in
        // onDestroy.
        registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
        registerReceiver(invitationBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "INVITATION_NOTIFICATION")));
        registerReceiver(userMatchReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "MATCHED_USERS_NOTIFICATION")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful result for request 10002 schedules checkBeaconStateAndStartLogic 3
            // seconds later on a new Handler.
            case 10002:
                if (resultCode == RESULT_OK) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkBeaconStateAndStartLogic();
                        }
                    }, 3000L);
                }
        }
        // An updated or removed result from any request rebuilds the screen.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        if (buttonContainer != null) {
            // The page index must be saved before initUI swaps in a new adapter, or the user would
            // land back on the first page.
            currentButtonsPosition = buttonContainer.getCurrentItem();
        }
        initUI();
        // Badges are refreshed after the rebuild because the new page fragments start without
        // them.
        updateBadges();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks guard against receivers that were never created.
        if (notificationsBroadcast != null) {
            unregisterReceiver(notificationsBroadcast);
        }
        if (invitationBroadcast != null) {
            unregisterReceiver(invitationBroadcast);
        }
        if (userMatchReceiver != null) {
            unregisterReceiver(userMatchReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges are refreshed on every resume to catch changes made while the screen was hidden.
        updateBadges();
    }

    @Override
    public void onBackPressed() {
        // While an update is in progress, Back cancels the update instead of leaving the screen.
        if (UpdateNetworkingController.getInstance().isInProgress()) {
            UpdateNetworkingController.getInstance().cancel();
        } else {
            super.onBackPressed();
        }
    }

    public void checkBeaconStateAndStartLogic() {

    }

    /**
     * Refreshes all three badge types; each one can leave its own pending flag set.
     */
    private void updateBadges() {
        updateBadge(63);
        updateBadge(61);
        updateBadge(55);
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.main_main;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_tags:
                    // The tag title is sent as the analytics label before the tag search opens.
                    ActivityUnits.sendGoogleAnalytics(MainActivity.this, tagsTitle);
                    // Request code 0 has no case in onActivityResult; only its updated or removed
                    // data matters there.
                    startActivityForResult(new Intent(MainActivity.this, SearchByTagsActivity.class), 0);
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Only badges whose earlier update failed are retried when a page is selected.
            if (messagesBadgeUpdate) {
                updateBadge(63);
            }
            if (publicMessagesBadgeUpdate) {
                updateBadge(61);
            }
            if (pendingUserMatchUpdate) {
                updateBadge(55);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    // Updates the badge on the visible page; if that fails the update is retried on the next page change
    private void updateBadge(int type) {
        // With no pager nothing happens: no fragment update, no flag change and no broadcast.
        if (buttonContainer != null) {
            // The fragment is looked up by the tag android:switcher:<pager id>:<current item>, so
            // only the visible page is updated.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    String.format(Locale.US, "android:switcher:%d:%d", R.id.buttons_container, buttonContainer.getCurrentItem())
            );
            boolean updatedWithBadge = false;
            if (fragment != null) {
                // The result tells whether the fragment drew the badge; false marks the type as
                // pending below.
                updatedWithBadge = ((MainButtonsFragment) fragment).updateBadge(type);
            }
            // The broadcast is sent whether or not the fragment succeeded; a type other than 63,
            // 61 or 55 gets no contentTypes extra and changes no flag.
            Intent badgesIntent = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
            switch (type) {
                case 63:
                    messagesBadgeUpdate = !updatedWithBadge;
                    badgesIntent.putExtra("contentTypes", LooknFeelModel.INVITATION_MODULES);
                    break;
                case 61:
                    publicMessagesBadgeUpdate = !updatedWithBadge;
                    badgesIntent.putExtra("contentTypes", LooknFeelModel.MESSAGES_MODULES);
                    break;
                case 55:
                    pendingUserMatchUpdate = !updatedWithBadge;
                    badgesIntent.putExtra("contentTypes", LooknFeelModel.SUGGEST_AND_SWIPE_MODULES);
                    break;
            }
            sendBroadcast(badgesIntent);
        }
    }

    private Runnable sponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            LFUtils.setBgDrawable(sponsorFeed, sponsorFeedBackground);
            // Exactly one displayed item goes to the single-logo path in non-animated mode.
            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(false);
            } else {
                setItemsVisibility();
                sponsorFeed.loadImages(sponsors);
                // The feed is shown only if its first child LinearLayout received at least one
                // logo, otherwise it is gone.
                sponsorFeed.setVisibility(((LinearLayout) sponsorFeed.getChildAt(0)).getChildCount() > 0 ? View.VISIBLE : View.GONE);
                animatedSponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };
    private Runnable animatedSponsorFeedLoader = new Runnable() {
        @Override
        public void run() {
            LFUtils.setBgDrawable(animatedSponsorFeed, sponsorFeedBackground);
            if (sponsorFeedDisplayedItems == 1) {
                loadOneSponsorWithFeedBack(true);
            } else {
                setItemsVisibility();
                // -1 is passed where the single-logo path passes a measured height.
                animatedSponsorFeed.loadImages(sponsors, -1, true);
                // Shown only if loading produced at least one child view.
                animatedSponsorFeed.setVisibility(animatedSponsorFeed.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                sponsorFeed.setVisibility(View.GONE);
                oneSponsor.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener oneSponsorFeedClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The single-logo view only ever opens the first sponsor in the list.
            ViewUtils.sponsorFeedClicked(MainActivity.this, sponsors.get(0));
        }
    };

    private ImageLoadingListener oneLogoDefaultSponsorFeed = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // Only a completed load reveals the other items; failed or cancelled loads do nothing
            // here.
            setItemsVisibility();
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };

    private void loadOneSponsorWithFeedBack(final boolean animatedSponsorFeed) {
        // With no sponsors the rest of the screen is revealed and the logo view hidden.
        if (sponsors.isEmpty()) {
            setItemsVisibility();
            oneSponsor.setVisibility(View.GONE);
        } else {
            // The view's tag holds the first sponsor's website.
            oneSponsor.setTag(sponsors.get(0).getWebsite());
            oneSponsor.setOnClickListener(oneSponsorFeedClicked);
            // Once the single logo is measured, its height is used for the animated feed
            oneSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout can run before the image has a size, so the listener waits for a
                    // positive height before acting.
                    int height = oneSponsor.getHeight();
                    if (height > 0) {
                        if (animatedSponsorFeed) {
                            // In animated mode the logo is only used for measuring, so it is
                            // hidden once measured.
                            MainActivity.this.oneSponsor.setVisibility(View.GONE);
                        }
                        setItemsVisibility();
                        // The animated feed is resized to the measured logo height in both modes;
                        // for example a 120 px logo makes a 120 px feed.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        int sideMargin = buttonType == 1 ? baseMargin : 0;
                        params.setMargins(sideMargin, topSponsorFeedPadding, sideMargin, sideMargin);
                        MainActivity.this.animatedSponsorFeed.setLayoutParams(params);
                        MainActivity.this.animatedSponsorFeed.requestLayout();
                        if (animatedSponsorFeed) {
                            // The measured height is passed to loadImages instead of -1.
                            MainActivity.this.animatedSponsorFeed.loadImages(sponsors, height, false);
                            MainActivity.this.animatedSponsorFeed.setVisibility(MainActivity.this.animatedSponsorFeed.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                            sponsorFeed.setVisibility(View.GONE);
                            MainActivity.this.oneSponsor.setVisibility(View.GONE);
                        }
                        // The listener removes itself after the first positive height, using the
                        // method name for the running API level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            oneSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            oneSponsor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
            // WRAP_CONTENT lets the loaded image decide the height that the layout listener
            // measures.
            int m = buttonType == 1 ? baseMargin : 0;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(m, topSponsorFeedPadding, m, m);
            oneSponsor.setLayoutParams(layoutParams);
            if (animatedSponsorFeed) {
                // In animated mode there is no completion listener, so the layout listener above
                // reveals the items.
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage());
            } else {
                oneSponsor.setVisibility(View.VISIBLE);
                // In static mode the logo is shown at once, and the completion listener reveals
                // the other items.
                AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage(), oneLogoDefaultSponsorFeed);
            }
        }
    }

    private void setItemsVisibility() {
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (topBannerView != null) {
            topBannerView.setVisibility(View.VISIBLE);
        } else {
            // When there is no banner view, the empty view is shown in its place.
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
        if (indicator != null) {
            // The indicator and tags visibility comes from flags set in initUI.
            indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
        }
        if (tags != null) {
            tags.setVisibility(tagsVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void open() {
        // Called by MainButtonsFragment through OpenNavigationDrawerInterface to open the base
        // activity's drawer.
        openNavigationDrawer();
    }
}
