/*
 * Gives every database model one integer id that ORMLite maps to the _id column as the table's
 * primary key.
 */
package com.zalsano.vanoord.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * Root of the database models: the server id, kept in the {@code _id} column that the DAO
 * filters and the raw SQL use.
 */
public abstract class BaseDBModel {

    public static final String ID_COLUMN = "_id";

    /**
     * Declared with id = true rather than generatedId, so ORMLite never assigns it and the value
     * must be set before the row is created.
     */
    @DatabaseField(id = true, columnName = ID_COLUMN)
    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
