/*
 * Maps an exhibitor's title and its brief and full descriptions in one language to
 * ExhibitorLocalization, tied to the exhibitor by owner. Each getter returns the stored value as
 * is, and null when the column holds none.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;

/**
 * Texts of an exhibitor in one language.
 */
@DatabaseTable(tableName = "ExhibitorLocalization")
public class ExhibitorLocalization extends BaseLocalization {

    /**
     * Only the exhibitor's id is written here.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private ExhibitorModel owner;

    /**
     * The title column is named plainly title, while the description columns carry the
     * localizedExhibitor prefix.
     */
    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "localizedExhibitorBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedExhibitorFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // A bare ExhibitorModel with the id set is all the foreign column needs.
        owner = new ExhibitorModel();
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
