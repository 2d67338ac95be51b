/*
 * Maps MeetingNotAvailable rows through ORMLite: a user id and a start and end time, set through
 * setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A time span in which a networking user can't meet.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "MeetingNotAvailable")
public class MeetingNotAvailable {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * User id as a plain int; one user can have many rows, one per span.
     */
    @DatabaseField(columnName = "userId")
    private int userId;

    /**
     * Stored as DATE_STRING text like the Meetings times, so spans and meetings compare as
     * strings. Nothing here checks that the start comes before the end.
     */
    @DatabaseField(columnName = "startTime", dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = "endTime", dataType = DataType.DATE_STRING)
    private Date endTime;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
