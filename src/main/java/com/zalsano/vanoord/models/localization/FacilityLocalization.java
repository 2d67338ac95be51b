/*
 * Maps a facility's title and its brief and full descriptions in one language to
 * FacilityLocalization, linked to the facility by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;

/**
 * Texts of a facility in one language.
 */
@DatabaseTable(tableName = "FacilityLocalization")
public class FacilityLocalization extends BaseLocalization {

    /**
     * Stored as the facility id; reading a row gives a FacilityModel with only that id unless it
     * is refreshed.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private FacilityModel owner;

    @DatabaseField(columnName = "localizedFacilityTitle")
    private String title;

    /**
     * The column names shorten Description to Descr, so raw SQL must use
     * localizedFacilityBriefDescr and localizedFacilityFullDescr.
     */
    @DatabaseField(columnName = "localizedFacilityBriefDescr")
    private String briefDescription;

    @DatabaseField(columnName = "localizedFacilityFullDescr")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // Creates an id-only stub for the foreign key.
        owner = new FacilityModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }
}
