/*
 * Holds only string constants for intent actions. NOTIFICATION_BROADCAST is the base for the
 * action NotificationsFragment listens on to refresh its list.
 */
package com.zalsano.vanoord.notifications;

public class GcmIntentService {

    public static final String ACTION_INVITATION_NOTIFICATION = "INVITATION_NOTIFICATION";
    public static final String ACTION_MATCHED_USERS_NOTIFICATION = "MATCHED_USERS_NOTIFICATION";

	public static final String PUSH_ARRIVED_ACTION = "NEW_PUSH";
	public static final String NOTIFICATION_BROADCAST = "notifications_broadcast";
}
