/*
 * Holds one language's title and message of a PushNotificationModel as a row of
 * PushNotificationsLocalization, linked to it through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;

/**
 * Title and message of a push notification in one language.
 */
@DatabaseTable(tableName = "PushNotificationsLocalization")
public class PushNotificationsLocalization extends BaseLocalization {

    /**
     * Only the notification's id is stored here; the other fields of the owner are not filled by a
     * plain query.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private PushNotificationModel owner;

    @DatabaseField(columnName = "localizedTitle")
    private String title;

    @DatabaseField(columnName = "localizedMessage")
    private String message;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds a new id-only PushNotificationModel on every call, so the link can be set before
        // or without loading the notification.
        owner = new PushNotificationModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
