/*
 * Maps one row of the ProgramThemes table through ORMLite annotations, holding a colour string
 * beside the inherited fields, which is written through its setter because no getter is declared
 * here.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A program theme (topic) and its colour.
 */
@DatabaseTable(tableName = "ProgramThemes")
public class ProgramTheme extends BaseDBModel {

    /** Colour as hex text, e.g. "#FF8800". */
    @DatabaseField(columnName = "color")
    private String color;

    /**
     * The text is stored exactly as given, because no format check is done here.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
