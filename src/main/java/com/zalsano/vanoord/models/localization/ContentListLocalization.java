/*
 * Maps one content list title per language to the ContentListLocalization table, joined to its row
 * through owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;

/**
 * Texts of a content list row in one language.
 */
@DatabaseTable(tableName = "ContentListLocalization")
public class ContentListLocalization extends BaseLocalization {

    /**
     * Stored as the content list's id only.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private ContentListModel owner;

    /**
     * Unlike the other localization tables, this column is named localized_title, and raw SQL
     * reading it must use that name.
     */
    @DatabaseField(columnName = "localized_title")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // A bare ContentListModel with the id is enough to write the foreign key.
        owner = new ContentListModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
