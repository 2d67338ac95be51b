/*
 * Maps a poll answer's title and description in one language to PollAnswerLocalization, tied to
 * the answer by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;

/**
 * Texts of a poll answer in one language.
 */
@DatabaseTable(tableName = "PollAnswerLocalization")
public class PollAnswerLocalization extends BaseLocalization {

    /**
     * Stored as the answer's id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private PollAnswerModel owner;

    /**
     * The columns are named plainly title and description, matching the field names.
     */
    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;

    @Override
    public void setOwnerId(int ownerId) {
        // A bare PollAnswerModel with the id is enough for the foreign key.
        owner = new PollAnswerModel();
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
