/*
 * Represents a row of the Pdfs table with a title and a link held in the pdfLink column; this
 * class only sets them.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A PDF attached to news, program or tourist info items (through PdfRelations).
 */
@DatabaseTable(tableName = "Pdfs")
public class PdfModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "pdfLink")
    private String link;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
