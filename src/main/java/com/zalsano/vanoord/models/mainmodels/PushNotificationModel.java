/*
 * Maps one stored notification to the PushNotification table through ORMLite, so that text pushes
 * and beacon triggers share the same row type. Callers fill an instance through setters. Only the
 * new flag and the metadata can be read back through methods here. The remaining annotated fields
 * have setters only and reach the database through ORMLite's field mapping when the row is saved.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A notification in the notifications list: a push or diff notification (title and message, or
 * localized texts) or a beacon notification (beacon action type and data). A notification can
 * point at a module item through its content action type and content data.
 */
@DatabaseTable(tableName = "PushNotification")
public class PushNotificationModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "message")
    private String message;

    /** Not yet seen in the notifications list. */
    @DatabaseField(columnName = "is_new")
    private boolean isNew;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    /** Came with the user's own notifications rather than the event's. */
    @DatabaseField(columnName = "is_for_user")
    private boolean forUser;

    /** Time sent, in milliseconds. */
    @DatabaseField(columnName = "push_timestamp")
    private long timeStamp;

    /**
     * Beacon action enum stored in the column named type. ORMLite persists an enum by its constant
     * name by default, so renaming an ActionType constant would no longer match rows already
     * stored.
     */
    @DatabaseField(columnName = "type")
    private ActionModel.ActionType beaconActionType;

    @DatabaseField(columnName = "data")
    private String beaconData;

    /**
     * The content action type is a plain int, unlike the enum used for the beacon type, so the two
     * type columns hold different kinds of values and are not interchangeable.
     */
    @DatabaseField(columnName = "content_type")
    private int contentActionType;

    @DatabaseField(columnName = "content_data")
    private String contentData;

    /**
     * SHA-1 text of the notification, supplied by the caller, because nothing here computes or
     * checks it.
     */
    @DatabaseField(columnName = "sha1")
    private String sha1;

    /** JSON text that types a push. */
    @DatabaseField(columnName = "metadata")
    private String metadata;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Setting this to false clears the unseen mark, and the change is stored only when the row is
     * saved again.
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setForUser(boolean forUser) {
        this.forUser = forUser;
    }

    /**
     * Expects milliseconds. A value given in seconds would be stored unchanged and read back as a
     * time close to the epoch.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setBeaconActionType(ActionModel.ActionType beaconActionType) {
        this.beaconActionType = beaconActionType;
    }

    public void setBeaconData(String beaconData) {
        this.beaconData = beaconData;
    }

    public void setContentActionType(int contentActionType) {
        this.contentActionType = contentActionType;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
