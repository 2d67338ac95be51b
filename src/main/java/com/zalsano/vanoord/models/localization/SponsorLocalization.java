/*
 * Keeps a SponsorModel's title, brief description and full description in one language as a row of
 * SponsorLocalization, linked to the sponsor through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;

/**
 * Texts of a sponsor in one language.
 */
@DatabaseTable(tableName = "SponsorLocalization")
public class SponsorLocalization extends BaseLocalization {

    /**
     * ORMLite stores just the sponsor id here and returns an id-only SponsorModel when the row is
     * read.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private SponsorModel owner;

    @DatabaseField(columnName = "localizedSponsorTitle")
    private String title;

    @DatabaseField(columnName = "localizedSponsorBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedSponsorFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // Replaces the owner with a new stub holding only the given id, which is all that gets
        // written for the link.
        owner = new SponsorModel();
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
