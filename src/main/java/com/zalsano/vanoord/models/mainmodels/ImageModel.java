/*
 * Maps the Images table: a row pairs the id inherited from BaseDBModel with a URL string. withId
 * builds bare instances that other models hold in their foreign image fields, so that only the id
 * is written to their columns.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An image the server serves: its id (referenced by the {@code image} column of the other tables)
 * and its URL.
 */
@DatabaseTable(tableName = "Images")
public class ImageModel extends BaseDBModel {

    /**
     * Null until set; withId leaves it null, so its instances carry no URL.
     */
    @DatabaseField(columnName = "url")
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An unsaved image that only carries the id, for the int-taking setters of foreign
     * {@code image} fields; the column then holds the id as given (-1 or 0 for no image).
     */
    public static ImageModel withId(int id) {
        ImageModel image = new ImageModel();
        image.setId(id);
        return image;
    }
}
