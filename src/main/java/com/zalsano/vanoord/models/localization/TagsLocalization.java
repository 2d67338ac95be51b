/*
 * Holds a TagModel's title in one language in TagsLocalization, tied to the tag through the
 * OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.TagModel;

/**
 * The title of a tag in one language.
 */
@DatabaseTable(tableName = "TagsLocalization")
public class TagsLocalization extends BaseLocalization {

    /**
     * Stores the tag's id only; the tag itself is not loaded with the row.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private TagModel owner;

    @DatabaseField(columnName = "localizedTagsTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // Links the row by building an empty TagModel that carries just the id.
        owner = new TagModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
