/*
 * Maps one building title per language to the BuildingLocalization table, tied to its building by
 * the owner column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.BuildingModel;

/**
 * Texts of a building in one language.
 */
@DatabaseTable(tableName = "BuildingLocalization")
public class BuildingLocalization extends BaseLocalization {

    /**
     * Holds the building only as a reference; ORMLite stores its id here.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private BuildingModel owner;

    @DatabaseField(columnName = "localizedBuildingTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // Only the id matters for the foreign column, so a bare BuildingModel is built rather than
        // loaded.
        owner = new BuildingModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
