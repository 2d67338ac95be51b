/*
 * Maps one floor title per language to FloorLocalization, linked to its floor through owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.FloorModel;

/**
 * Texts of a floor in one language.
 */
@DatabaseTable(tableName = "FloorLocalization")
public class FloorLocalization extends BaseLocalization {

    /**
     * Persisted as the floor's id only.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private FloorModel owner;

    @DatabaseField(columnName = "localizedFloorTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only FloorModel gives ORMLite the value for the owner column.
        owner = new FloorModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
