/*
 * Maps a timeline location row that holds a single sort number.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A column of the program timeline view (programs name it by timeLineLocationId).
 */
@DatabaseTable(tableName = "TimeLineLocations")
public class TimeLineLocationModel extends BaseDBModel {

    /**
     * The field order maps to the column named sequence, so queries must name the column sequence.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    public void setOrder(int order) {
        this.order = order;
    }
}
