/*
 * Maps a news item's title and its brief and full descriptions in one language to
 * NewsLocalization, linked to the item by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.NewsModel;

/**
 * Texts of a news item in one language.
 */
@DatabaseTable(tableName = "NewsLocalization")
public class NewsLocalization extends BaseLocalization {

    /**
     * Persisted as the news item's id; a loaded row holds a NewsModel with only that id set.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private NewsModel owner;

    @DatabaseField(columnName = "localizedNewsTitle")
    private String title;

    /**
     * Both description columns carry the localizedNews prefix, which raw SQL must use.
     */
    @DatabaseField(columnName = "localizedNewsBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedNewsFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only NewsModel is enough to write the foreign key.
        owner = new NewsModel();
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
