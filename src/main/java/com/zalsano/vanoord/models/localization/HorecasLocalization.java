/*
 * Maps a horeca's title and its brief and full descriptions in one language to
 * HorecasLocalization, linked to the horeca by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;

/**
 * Texts of a horeca in one language.
 */
@DatabaseTable(tableName = "HorecasLocalization")
public class HorecasLocalization extends BaseLocalization {

    /**
     * Stored as the horeca's id; a loaded row holds a HorecasModel with only that id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private HorecasModel owner;

    @DatabaseField(columnName = "localizedHorecasTitle")
    private String title;

    /**
     * These columns use the shortened Descr suffix, which raw SQL must match.
     */
    @DatabaseField(columnName = "localizedHorecasBriefDescr")
    private String briefDescription;

    @DatabaseField(columnName = "localizedHorecasFullDescr")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // A stub HorecasModel with the id is enough for the foreign key.
        owner = new HorecasModel();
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
