/*
 * Keeps a TouristInfoModel's title, brief description and full description in one language as a
 * row of TouristicInfoLocalization, linked to it through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;

/**
 * Texts of a tourist info item in one language.
 */
@DatabaseTable(tableName = "TouristicInfoLocalization")
public class TouristicInfoLocalization extends BaseLocalization {

    /**
     * Only the tourist info item's id goes into this column; a query returns the owner with only
     * that id set.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private TouristInfoModel owner;

    /**
     * The column name localizedTitle also appears in PushNotificationsLocalization, but each lives
     * in its own table, so they do not clash.
     */
    @DatabaseField(columnName = "localizedTitle")
    private String title;

    @DatabaseField(columnName = "localizedBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // A fresh id-only TouristInfoModel is enough to link the row, since only its id is
        // written.
        owner = new TouristInfoModel();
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
