/*
 * Maps the LooknFeelColor table, one row per color of a look-and-feel owner. Each row is linked to
 * its owner only by the plain owner id, not by a foreign key, and has its own generated _id.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A color of a look-and-feel section or module ({@code owner} is the LooknFeel id); the type
 * tells which color it is (1 background, 2 font, ...).
 */
@DatabaseTable(tableName = "LooknFeelColor")
public class LooknFeelColor {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "owner")
    private int owner;

    @DatabaseField(columnName = "type")
    private int type;

    /**
     * The color text is stored as given; nothing here checks its format.
     */
    @DatabaseField(columnName = "color")
    private String color;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
