/*
 * Builds the inbox tabs from the configuration: chats and invitations only when their config flags
 * are set, notifications always. One database helper serves the whole set-up and is released
 * before any tab is selected. Selecting the invitations or the notifications tab marks that kind
 * as read in the database and broadcasts a badge update. The activity keeps a reference to the
 * invitations fragment so that the background refresh and the review dialog can make it reload.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.InvitationsListFragment;
import com.zalsano.vanoord.fragments.NetworkingChatListFragment;
import com.zalsano.vanoord.notifications.NotificationsFragment;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.dialogs.ReviewInviteDialog;

/**
 * Networking inbox (modules 63 and 53): tabs for the private chats, the meeting invitations and the
 * notifications. The extras open_chats, open_invitations and open_notifications pick the tab;
 * ShowChat with user_id goes on to that user's chat.
 */
public class MessagesActivity extends TabActivity implements ReviewInviteDialog.UpdateInvitationsListener {

    public static final String ARG_OPEN_CHATS = "open_chats";
    public static final String ARG_OPEN_INVITATIONS = "open_invitations";
    public static final String ARG_OPEN_NOTIFICATIONS = "open_notifications";
    public static final String ARG_SHOW_CHAT = "ShowChat";

    private FragmentTab chatsTab;
    private FragmentTab invitationsTab;
    private FragmentTab notificationsTab;
    /**
     * Null when invitations are disabled; invitationsUpdated checks for that before reloading.
     */
    private InvitationsListFragment invitationsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            boolean openNotifications = intent.getBooleanExtra(ARG_OPEN_NOTIFICATIONS, false);
            // With no title extra and open_notifications set, the title is module 53's; in every
            // other case it is module 63's.
            setTitle(!TextUtils.isEmpty(title) ? title : LFUtils.getTitle(openNotifications ? 53 : 63, helper));

            if (ConfigUnits.getBoolean(helper, "chatsTabEnabled")) {
                chatsTab = new FragmentTab();
                chatsTab.setFragment(new NetworkingChatListFragment());
                chatsTab.setTabIndicator(createTabIndicator(0, R.string.messages_tab_chats));
                addTab(chatsTab);
            }
            if (ConfigUnits.getBoolean(helper, "networkingInvitationsEnabled")) {
                invitationsFragment = new InvitationsListFragment();
                invitationsTab = new FragmentTab();
                invitationsTab.setFragment(invitationsFragment);
                invitationsTab.setTabIndicator(createTabIndicator(0, R.string.messages_tab_invitations));
                invitationsTab.setOnSelectTabListener(new OnTabSelectedListener() {
                    @Override
                    public boolean onTabSelected() {
                        // Runs on every selection of the tab, not only the first, so invitations
                        // that arrive later are cleared the next time the tab is opened.
                        markRead(true);
                        return false;
                    }
                });
                addTab(invitationsTab);
            }
            // Always created, so the notifications extra can select this tab without the null
            // check the other two tabs need.
            notificationsTab = new FragmentTab();
            // event_id is 0 when the extra is absent.
            notificationsTab.setFragment(new NotificationsFragment().setData(intent.getIntExtra("event_id", 0)));
            notificationsTab.setTabIndicator(createTabIndicator(0, R.string.messages_tab_notifications));
            notificationsTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    markRead(false);
                    return false;
                }
            });
            addTab(notificationsTab);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Priority is notifications, then invitations, then chats; when several flags are set,
        // only the first one applies. A flag for a disabled tab selects nothing, e.g.
        // open_invitations while invitations are off.
        if (intent.getBooleanExtra(ARG_OPEN_NOTIFICATIONS, false)) {
            selectTabManually(notificationsTab);
        } else if (intent.getBooleanExtra(ARG_OPEN_INVITATIONS, false) && invitationsTab != null) {
            selectTabManually(invitationsTab);
        } else if (intent.getBooleanExtra(ARG_OPEN_CHATS, false) && chatsTab != null) {
            selectTabManually(chatsTab);
        }

        // Only on a fresh start, so recreating the screen does not open the chat a second time;
        // hasExtra makes the -1 default unreachable. The chat receives the inbox's own title
        // extra, which may be null.
        if (savedInstanceState == null && intent.getBooleanExtra(ARG_SHOW_CHAT, false) && intent.hasExtra("user_id")) {
            startActivityForResult(new Intent(this, NetworkingChatActivity.class)
                    .putExtra("user_id", intent.getIntExtra("user_id", -1))
                    .putExtra("title", title), 0);
        }
    }

    /**
     * Marks the invitations or the notifications as seen and tells the home screen to redraw its
     * badges.
     */
    private void markRead(boolean invitations) {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (invitations) {
                helper.readAllInvitations();
            } else {
                helper.readAllNotifications();
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Sent only after the rows are marked read, so the home screen redraws its badges from the
        // new state.
        sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges")));
    }

    /**
     * The background refresh has loaded the invitations again (ConnectUserRelatedDataLoader).
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        invitationsUpdated();
    }

    @Override
    public void invitationsUpdated() {
        // Also the ReviewInviteDialog callback; it does nothing when the invitations tab was never
        // built.
        if (invitationsFragment != null) {
            invitationsFragment.update();
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
