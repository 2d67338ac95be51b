/*
 * Maps a poll's title, description and two thank-you texts in one language to PollLocalization,
 * tied to the poll by owner. Each text has its own getter and setter, and none depends on another.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.PollModel;

/**
 * Texts of a poll in one language, with the thank-you texts shown after voting.
 */
@DatabaseTable(tableName = "PollLocalization")
public class PollLocalization extends BaseLocalization {

    /**
     * Persisted as the poll's id; a loaded row holds a PollModel with only that id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private PollModel owner;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * The column names equal the field names, so raw SQL uses thanksTitle and thanksDescription as
     * written.
     */
    @DatabaseField(columnName = "thanksTitle")
    private String thanksTitle;

    @DatabaseField(columnName = "thanksDescription")
    private String thanksDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only PollModel is enough for ORMLite to write owner.
        owner = new PollModel();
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

    public String getThanksTitle() {
        return thanksTitle;
    }

    public void setThanksTitle(String thanksTitle) {
        this.thanksTitle = thanksTitle;
    }

    public String getThanksDescription() {
        return thanksDescription;
    }

    public void setThanksDescription(String thanksDescription) {
        this.thanksDescription = thanksDescription;
    }
}
