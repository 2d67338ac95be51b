/*
 * Maps a tag group row with a sort number and two independent flags, so a group can be marked for
 * networking users, for the timeline, for both or for neither.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A group of tags, optionally limited to the networking users or the timeline.
 */
@DatabaseTable(tableName = "TagGroups")
public class TagGroupModel extends BaseDBModel {

    /**
     * The field sequenceNumber maps to the column order_column, the same column name that TagModel
     * uses for its own sort number.
     */
    @DatabaseField(columnName = "order_column")
    private int sequenceNumber;

    /** The group's tags describe networking users. */
    @DatabaseField(columnName = "userGroup")
    private boolean forUser;

    /** The group's tags describe timeline messages. */
    @DatabaseField(columnName = "timelineGroup")
    private boolean forTimeline;

    /**
     * No check is done here: a duplicate number is stored as given, and the order of groups with
     * equal numbers is left to whoever sorts them.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setForUser(boolean forUser) {
        this.forUser = forUser;
    }

    public void setForTimeline(boolean forTimeline) {
        this.forTimeline = forTimeline;
    }
}
