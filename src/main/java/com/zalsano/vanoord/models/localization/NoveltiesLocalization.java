/*
 * Maps a novelty's title and its brief and full descriptions in one language to
 * NoveltiesLocalization, linked by owner. Getters return what was stored, and null when a column
 * holds none.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;

/**
 * Texts of a novelty in one language.
 */
@DatabaseTable(tableName = "NoveltiesLocalization")
public class NoveltiesLocalization extends BaseLocalization {

    /**
     * Stored as the novelty's id only.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private NoveltiesModel owner;

    /**
     * The column names here match the field names, with no table prefix.
     */
    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "briefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "fullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // A stub NoveltiesModel carrying the id is all the owner column needs.
        owner = new NoveltiesModel();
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
