/*
 * Maps one FAQ section row: a category id, a display sequence, an image reference and a local open
 * flag that is set through setOpen and read through isOpen.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A FAQ section (question and answer) in a category. The open mark is the state of the FAQ list
 * and is kept on the device.
 */
@DatabaseTable(tableName = "sections")
public class SectionModel extends BaseDBModel {

    @DatabaseField(columnName = "category")
    private int category;

    /**
     * The Java field order maps to the column named sequence, so queries must use the column name
     * rather than the field name.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    @DatabaseField(columnName = "is_open")
    private boolean open;

    /**
     * The image is a foreign reference without auto refresh and has no setter here, so it stays
     * null unless ORMLite fills it from a query, and even then only its id is set.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setCategory(int category) {
        this.category = category;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
