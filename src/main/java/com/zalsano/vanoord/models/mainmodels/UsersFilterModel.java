/*
 * Maps UsersFilter rows through ORMLite; code builds them with the public constructor, after which
 * only the checked mark can change.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value the networking users can be filtered by (a company, position, sector or expertise),
 * and whether it is checked in the filter list.
 */
@DatabaseTable(tableName = "UsersFilter")
public class UsersFilterModel {

    /** The user field a filter value applies to; stored by name in SavedUsersFilter.type. */
    public enum Type {
        /**
         * ORMLite stores enum fields by constant name by default, so renaming a constant makes
         * stored rows no longer match it.
         */
        EXPERTISE, POSITION, COMPANY, SECTOR
    }

    /**
     * Generated by the database on insert, in a column named _id.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "title")
    private String title;

    /**
     * Stored as the constant's name, such as COMPANY.
     */
    @DatabaseField(columnName = "type")
    private Type type;

    /**
     * The only field with a setter; title and type stay fixed once the object is built.
     */
    @DatabaseField(columnName = "checked")
    private boolean checked;

    UsersFilterModel() {
        // for ORMLite
    }

    public UsersFilterModel(String title, Type type, boolean checked) {
        this.title = title;
        this.type = type;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
