/*
 * Maps SavedTags rows through ORMLite: a tag id, the action type it filters, and the event it
 * applies to, set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tag the user selected as filter for a module (action type), per event.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "SavedTags")
public class SavedTags {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    @DatabaseField(columnName = "tagId")
    private int tagId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    /**
     * isInEvent and eventId are separate columns; eventId defaults to 0 if never set.
     */
    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
