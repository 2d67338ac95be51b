/*
 * Stores one row of a submodule's content list in the Contentlist table: its position, its parent,
 * its event, what it opens and an optional image. Titles come from eagerly loaded
 * ContentListLocalization rows. COLUMN_NAMES_TO_SELECT lists what cursor readers expect;
 * localized_title is not a field of this class, so the reading query has to produce a column by
 * that name.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ContentListLocalization;

import java.util.Collection;

/**
 * A row of a submodule's content list: a module, a content page, a web page, a category or a
 * divider. {@code content} holds what the row opens (action type, page id or URL).
 */
@DatabaseTable(tableName = "Contentlist")
public class ContentListModel extends BaseLocalizableModel {

    /**
     * The columns the content list cursors read (PreparedQueries.getContentList).
     */
    public static final String[] COLUMN_NAMES_TO_SELECT = {"_id", "localized_title", "content", "content_type", "image"};

    /**
     * Stored by name through contentType, so renaming a constant makes rows already saved
     * unreadable, while adding or reordering constants does not.
     */
    public enum ContentType {
        WEB_CONTAINER, CONTENT_PAGE, MODULE, SPECIAL, CATEGORY, DIVIDER
    }

    /**
     * A plain submodule id, not a foreign object; rows are grouped by it only through queries.
     */
    @DatabaseField(columnName = "submoduleId")
    private int submodule;

    /**
     * Maps to _order, so sorting must use that name.
     */
    @DatabaseField(columnName = "_order")
    private int order;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    /**
     * A plain int column, so no parent row is loaded along with this one.
     */
    @DatabaseField(columnName = "parentId")
    private int parentId;

    @DatabaseField(columnName = "content")
    private String content;

    /**
     * A null type is written as an empty column.
     */
    @DatabaseField(columnName = "content_type")
    private ContentType contentType;

    /**
     * Only the image id is written, and it is the image column named in COLUMN_NAMES_TO_SELECT.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<ContentListLocalization> localizations;

    public void setSubmodule(int submodule) {
        this.submodule = submodule;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // Returns 0 when no image object is set.
        return image != null ? image.getId() : 0;
    }

    @Override
    public String getTitle() {
        // Returns null when localizationFor finds no row for the current language.
        ContentListLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
