/*
 * Maps a rating category row holding a sort position and a star count, both plain ints written
 * through setters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A rating category (e.g. of the event) with its number of stars. Its title is kept in the
 * generic Localizations table under action type 1004.
 */
@DatabaseTable(tableName = "Ratings")
public class Ratings extends BaseDBModel {

    /**
     * The column name order_column avoids using the reserved SQL word order as a column name.
     */
    @DatabaseField(columnName = "order_column")
    private int order;

    @DatabaseField(columnName = "starsCount")
    private int starsCount;

    /**
     * No range check is done here, so any int, including a negative one or a duplicate, is stored.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public void setStarsCount(int starsCount) {
        this.starsCount = starsCount;
    }
}
