/*
 * Maps the labels table, whose rows tie a key and an optional image to eagerly loaded
 * localizations. getLabel looks a label up by key through the helper's DAO. getTitle picks the
 * text for the current language by passing the localizations collection to the base class's
 * localizationFor.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.LabelsModelLocalization;

import java.util.Collection;
import java.util.List;

/**
 * A text the server defines under a key (welcome messages, error texts), localized.
 */
@DatabaseTable(tableName = "labels")
public class LabelsModel extends BaseLocalizableModel {

    @DatabaseField(columnName = "key")
    private String key;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<LabelsModelLocalization> localizations;

    /**
     * The text of the label with that key in the current language, null when there is none.
     */
    public static String getLabel(SQLiteDataHelper helper, String key) {
        // queryForEq returns every row with that key; when a key occurs more than once, the first
        // row returned wins.
        List<LabelsModel> labels = helper.getLabelsDao().queryForEq("key", key);
        return labels.isEmpty() ? null : labels.get(0).getTitle();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // A label without an image reports 0; one set through setImage(-1) reports -1.
        return image != null ? image.getId() : 0;
    }

    /**
     * The label's text in the current language.
     */
    @Override
    public String getTitle() {
        // localizationFor may find no entry for the language, and then the title is null.
        LabelsModelLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getText() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
