/*
 * Maps a timeline message row to the TimeLineMessages table: author id, text, post time, counters,
 * two local flags, an optional content link and an image reference. Values are set through
 * setters. The counters and flags can be read back here, and the rest are stored through ORMLite's
 * field mapping. The cheers flag and cheersCount are separate columns, so changing one never
 * changes the other.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

import java.util.Date;

/**
 * A timeline message posted by a networking user, optionally pointing at app content. The
 * cheers mark (the user liked it) and the flagged mark are kept on the device.
 */
@DatabaseTable(tableName = "TimeLineMessages")
public class TimeLineMessageModel extends BaseDBModel {

    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "message")
    private String message;

    /** The current user cheered (liked) the message. */
    @DatabaseField(columnName = "cheers")
    private boolean cheers;

    /**
     * The total count is set from outside, and setCheers does not adjust it.
     */
    @DatabaseField(columnName = "cheers_count")
    private int cheersCount;

    /** Number of reactions. */
    @DatabaseField(columnName = "reactions")
    private int reactions;

    /**
     * The column name is spelled is_flaged, so queries must use that exact spelling.
     */
    @DatabaseField(columnName = "is_flaged")
    private boolean flagged;

    /**
     * Null until setPostedAt is called, and the value is stored as given.
     */
    @DatabaseField(columnName = "postedAt")
    private Date postedAt;

    /** Id of the content the message points at. */
    @DatabaseField(columnName = "content_data")
    private String contentData;

    /** Action type of the content the message points at, 0 for none. */
    @DatabaseField(columnName = "content_type")
    private int contentActionType;

    /** Image id, -1 when the message has no image. */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * eventId applies together with isInEvent, and both are set independently, with no check
     * between them.
     */
    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCheers() {
        return cheers;
    }

    public void setCheers(boolean cheers) {
        this.cheers = cheers;
    }

    public int getCheersCount() {
        return cheersCount;
    }

    public void setCheersCount(int cheersCount) {
        this.cheersCount = cheersCount;
    }

    public int getReactions() {
        return reactions;
    }

    public void setReactions(int reactions) {
        this.reactions = reactions;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public void setContentActionType(int contentActionType) {
        this.contentActionType = contentActionType;
    }

    /**
     * setImage(-1) still creates a reference through ImageModel.withId(-1), which matches the -1
     * no-image value described on the field. Auto refresh then tries to load that image row when
     * the message is read.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }
}
