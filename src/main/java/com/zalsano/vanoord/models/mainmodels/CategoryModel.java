/*
 * Stores one category as a row of the lowercase categories table, with an order and an optional
 * image. Its titles come from eagerly loaded CategoryLocalization rows, chosen through the base
 * class's localizationFor.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.CategoryLocalization;

import java.util.Collection;

/**
 * A category of facilities, horecas, tourist info and sections.
 */
@DatabaseTable(tableName = "categories")
public class CategoryModel extends BaseLocalizableModel {

    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * Only the image id is stored; a plain query returns an ImageModel with just that id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<CategoryLocalization> localizations;

    public void setOrder(int order) {
        this.order = order;
    }

    public void setImage(int imageId) {
        // Accepts an id and keeps whatever ImageModel.withId returns, with no check on the id.
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // Returns 0 when no image object is set, which callers read as "no image".
        return image != null ? image.getId() : 0;
    }

    @Override
    public String getTitle() {
        // Returns null when no localization matches, so the title can be missing.
        CategoryLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
