/*
 * Maps a content page's title and body in one language to the ContentPageLocalization table, keyed
 * to the page by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;

/**
 * Texts of a content page in one language.
 */
@DatabaseTable(tableName = "ContentPageLocalization")
public class ContentPageLocalization extends BaseLocalization {

    /**
     * Persisted as the page id; a row read back holds a ContentPageModel with only that id set.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private ContentPageModel owner;

    @DatabaseField(columnName = "localizedContentPageTitle")
    private String title;

    @DatabaseField(columnName = "localizedContentPageContent")
    private String content;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an id-only stub, which is enough for ORMLite to fill the owner column.
        owner = new ContentPageModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
