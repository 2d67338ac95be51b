/*
 * Maps the LocalConfigModel table as key/value string pairs with a generated _id; nothing here
 * keeps keys unique, so keeping one row per key depends on how rows are saved.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A value the app keeps for itself (versions, counters), stored under its key.
 */
@DatabaseTable(tableName = "LocalConfigModel")
public class LocalConfigModel {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "key")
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
