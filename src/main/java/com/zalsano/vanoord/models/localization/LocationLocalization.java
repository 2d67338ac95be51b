/*
 * Maps one location title per language to LocationLocalization, tied to the location by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.LocationModel;

/**
 * Texts of a location in one language.
 */
@DatabaseTable(tableName = "LocationLocalization")
public class LocationLocalization extends BaseLocalization {

    /**
     * Only the location's id is kept in this column.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private LocationModel owner;

    @DatabaseField(columnName = "localizedLocationTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // A bare LocationModel with the id is enough for ORMLite to fill owner.
        owner = new LocationModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
