/*
 * Holds a TagGroupModel's title in one language in TagGroupsLocalization, linked through the
 * OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.TagGroupModel;

/**
 * The title of a tag group in one language.
 */
@DatabaseTable(tableName = "TagGroupsLocalization")
public class TagGroupsLocalization extends BaseLocalization {

    /**
     * Only the tag group's id is kept in this column.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private TagGroupModel owner;

    @DatabaseField(columnName = "localizedTagGroupTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only TagGroupModel is enough, since ORMLite writes nothing but its id.
        owner = new TagGroupModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
