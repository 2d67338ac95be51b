/*
 * Maps PdfRelations rows through ORMLite: a PDF id linked to an item named by id and action type.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link from an item (of the action type) to one of its PDFs.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "PdfRelations")
public class PdfRelations {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * pdfId is the only field with a getter. An item with several PDFs has one row per PDF.
     */
    @DatabaseField(columnName = "pdfId")
    private int pdfId;

    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    public int getPdfId() {
        return pdfId;
    }

    public void setPdfId(int pdfId) {
        this.pdfId = pdfId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
