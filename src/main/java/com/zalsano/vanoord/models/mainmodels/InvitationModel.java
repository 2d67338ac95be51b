/*
 * Holds one row of the Invitations table, which links a meeting id and an author id with a state,
 * a new flag and a free description. The fields are filled through setters, and only isNew can be
 * read back here.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An invitation of a networking user to a meeting; its state is stored by name.
 */
@DatabaseTable(tableName = "Invitations")
public class InvitationModel extends BaseDBModel {

    /**
     * A new invitation has a null state until setState is called; this class never puts in UNKNOWN
     * by itself.
     */
    public enum State {
        UNKNOWN, ACCEPTED, DECLINED
    }

    @DatabaseField(columnName = "meetingId")
    private int meetingId;

    @DatabaseField(columnName = "authorId")
    private int authorId;

    /**
     * Stored by constant name, so renaming a constant no longer matches rows written before the
     * rename.
     */
    @DatabaseField(columnName = "state")
    private State state;

    @DatabaseField(columnName = "is_new")
    private boolean isNew;

    @DatabaseField(columnName = "description")
    private String description;

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
