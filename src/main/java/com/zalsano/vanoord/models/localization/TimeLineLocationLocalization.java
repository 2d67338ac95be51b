/*
 * Holds a TimeLineLocationModel's title in one language as a row of TimeLineLocationLocalization,
 * linked through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.TimeLineLocationModel;

/**
 * The title of a timeline location in one language.
 */
@DatabaseTable(tableName = "TimeLineLocationLocalization")
public class TimeLineLocationLocalization extends BaseLocalization {

    /**
     * Only the location's id is written here, and only that id comes back on a plain read.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private TimeLineLocationModel owner;

    @DatabaseField(columnName = "localizedTimeLineLocationTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // A new TimeLineLocationModel with only its id set is all ORMLite needs to fill the owner
        // column.
        owner = new TimeLineLocationModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
