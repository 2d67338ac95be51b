/*
 * Keeps one key/value pair of event configuration as a row of Config, with both sides stored as
 * text.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value of the event configuration the server sends, stored under its key; saving a key
 * again replaces its value.
 */
@DatabaseTable(tableName = "Config")
public class ConfigModel {

    /**
     * With id = true the key is the primary key, so each key occurs at most once and no numeric id
     * exists.
     */
    @DatabaseField(id = true, columnName = "key")
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
