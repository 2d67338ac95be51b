/*
 * Describes a personal content row of the MyContent table: a link, a file location, an unlock
 * code, the event it belongs to and its place in the list. Setters fill the row, and only fileUrl
 * and the my flag can be read back through this class.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A personal content item (a link or a file, optionally unlocked by a QR code). "My" items are
 * the ones the user attached. Its title is kept in the generic Localizations table under action
 * type 71.
 */
@DatabaseTable(tableName = "MyContent")
public class MyContent extends BaseDBModel {

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "fileUrl")
    private String fileUrl;

    @DatabaseField(columnName = "qrCode")
    private String qrCode;

    @DatabaseField(columnName = "isMy")
    private boolean my;

    /**
     * When true, the item belongs to the event in eventId; eventId is stored either way.
     */
    @DatabaseField(columnName = "isInEvent")
    private boolean inEvent;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    /**
     * Named order_column because ORDER is an SQL reserved word and cannot be used bare as a column
     * name.
     */
    @DatabaseField(columnName = "order_column")
    private int order;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public boolean isMy() {
        return my;
    }

    public void setMy(boolean my) {
        this.my = my;
    }

    public void setInEvent(boolean inEvent) {
        this.inEvent = inEvent;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
