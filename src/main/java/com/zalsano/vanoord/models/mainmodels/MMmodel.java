/*
 * Represents a row of the messages_mb table, adding only a modification timestamp to the fields
 * inherited from MMBasemodel.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A public meet-and-match message or a reply to one.
 */
@DatabaseTable(tableName = "messages_mb")
public class MMmodel extends MMBasemodel {

    /** Time of the last change in milliseconds. */
    @DatabaseField(columnName = "modified")
    private long modified;

    public void setModified(long modified) {
        this.modified = modified;
    }
}
