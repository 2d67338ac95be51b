/*
 * Maps one category title per language to CategoryLocalization, tied to its category by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.CategoryModel;

/**
 * Texts of a category in one language.
 */
@DatabaseTable(tableName = "CategoryLocalization")
public class CategoryLocalization extends BaseLocalization {

    /**
     * Stored as the category's id only; a loaded row gets a CategoryModel with just that id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private CategoryModel owner;

    @DatabaseField(columnName = "localizedCategoryTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // A bare CategoryModel carrying the id gives ORMLite the foreign key.
        owner = new CategoryModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
