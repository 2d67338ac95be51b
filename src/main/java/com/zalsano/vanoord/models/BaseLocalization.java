/*
 * Holds the columns every localization table shares: a generated row id and the language code that
 * localizationFor compares with Global.currentLanguage.
 */
package com.zalsano.vanoord.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * One row of localized texts of an item, keyed by the item's id ({@code owner}) and the language.
 * The table has no {@code _id} column, since the raw SQL joins it with the item's table and names
 * {@code _id} unqualified; ORMLite still needs an id for delete and createOrUpdate, so a
 * generated one is kept under another column name.
 * <p>
 * Subclasses declare the {@code owner} column themselves, as a foreign field of their item's
 * type, so that the item can read its rows through an eager foreign collection.
 */
public abstract class BaseLocalization {

    /**
     * Column names shared with subclasses, which reuse OWNER_COLUMN for their foreign owner field.
     */
    public static final String OWNER_COLUMN = "owner";
    public static final String LANGUAGE_COLUMN = "language";

    /**
     * Callers need not set this; ORMLite fills it from the database when the row is created.
     */
    @DatabaseField(generatedId = true, columnName = "localizationId")
    protected int localizationId;

    /**
     * Matched with equals, so the stored value must equal Global.currentLanguage exactly,
     * including case.
     */
    @DatabaseField(columnName = LANGUAGE_COLUMN)
    protected String language;

    /**
     * Sets the {@code owner} column to the id of the item these texts belong to.
     */
    public abstract void setOwnerId(int ownerId);

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
