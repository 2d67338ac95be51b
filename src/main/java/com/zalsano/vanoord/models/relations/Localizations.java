/*
 * Maps Localizations rows through ORMLite: one title and description of an item in one language,
 * set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of an item in one language for the kinds that have no localization table of their own
 * (my content 71, rating categories 1004), keyed by item id and action type.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "Localizations")
public class Localizations {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * An item's texts are found by itemId, actionType and language together; no unique constraint
     * is declared, so the same combination can be inserted twice.
     */
    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    /**
     * Language code as plain text; SQLite compares text case-sensitively by default, so the case
     * used when saving must match the case used in queries.
     */
    @DatabaseField(columnName = "language")
    private String language;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
