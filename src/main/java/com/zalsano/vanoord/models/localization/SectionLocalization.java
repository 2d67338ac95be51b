/*
 * Keeps a SectionModel's title and description in one language as a row of SectionLocalization,
 * joined to the section through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.SectionModel;

/**
 * Texts of a FAQ section in one language.
 */
@DatabaseTable(tableName = "SectionLocalization")
public class SectionLocalization extends BaseLocalization {

    /**
     * Holds the section id only; ORMLite does not load the rest of the section with this row.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private SectionModel owner;

    @DatabaseField(columnName = "localizedSectionTitle")
    private String title;

    @DatabaseField(columnName = "localizedSectionDescription")
    private String description;

    @Override
    public void setOwnerId(int ownerId) {
        // The fresh SectionModel carries nothing but the id, which is all ORMLite writes for a
        // foreign field.
        owner = new SectionModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
