/*
 * Maps one row of the TimeLineMessageReactie table through ORMLite: the text a networking user
 * wrote under a timeline message, when it was posted, and a flagged mark, all filled through
 * setters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

import java.util.Date;

/**
 * A reaction of a networking user to a timeline message. The flagged mark is kept on the device.
 */
@DatabaseTable(tableName = "TimeLineMessageReactie")
public class TimeLineMessageReactionModel extends BaseDBModel {

    /**
     * Server id of the user who wrote the reaction, a plain int column with no foreign key to
     * Users.
     */
    @DatabaseField(columnName = "user_id")
    private int userId;

    /** Id of the timeline message this reaction belongs to. */
    @DatabaseField(columnName = "parent_message_id")
    private int parentMessageId;

    @DatabaseField(columnName = "message")
    private String message;

    /**
     * No dataType is given, so ORMLite stores this Date with its default date type, unlike the
     * DATE_STRING columns of the meeting tables.
     */
    @DatabaseField(columnName = "postedAt")
    private Date postedAt;

    /**
     * The column keeps the spelling "is_flaged" while the field is named flagged, so raw queries
     * must use the column name.
     */
    @DatabaseField(columnName = "is_flaged")
    private boolean flagged;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
