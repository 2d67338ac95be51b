/*
 * Maps a Meetings row through ORMLite: a title, a location id and a start and end time, filled
 * through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

import java.util.Date;

/**
 * A meeting between networking users at a location, which invitations point to.
 */
@DatabaseTable(tableName = "Meetings")
public class MeetingModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    /**
     * Location id as a plain int, not a foreign field, so no location row is loaded with it.
     */
    @DatabaseField(columnName = "locationId")
    private int locationId;

    /**
     * DATE_STRING stores the time as text in ORMLite's fixed date format, whose string order
     * matches time order, so raw SQL can compare these columns directly.
     */
    @DatabaseField(columnName = "startTime", dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = "endTime", dataType = DataType.DATE_STRING)
    private Date endTime;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocationID(int locationId) {
        this.locationId = locationId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
