/*
 * Maps the Users table through ORMLite: the server user id, a user code, QR code data and LinkedIn
 * account fields, all filled through setters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * The logged-in networking user of this device: one row with id 0. The server's user id is kept
 * as text, "-1" when nobody is logged in.
 */
@DatabaseTable(tableName = "Users")
public class UserModel extends BaseDBModel {

    /**
     * Text rather than int so the "-1" marker and the server value share one column; compare it
     * with equals, not ==.
     */
    @DatabaseField(columnName = "userId")
    private String userID;

    @DatabaseField(columnName = "userCode")
    private String userCode;

    /**
     * The QR code id defaults to 0 when unset, while its URL is text that stays null.
     */
    @DatabaseField(columnName = "qrCodeId")
    private int qrCodeId;

    @DatabaseField(columnName = "qrCodeUrl")
    private String qrCodeUrl;

    /**
     * LinkedIn id and display name; this class offers only setters for them, and for userCode.
     */
    @DatabaseField(columnName = "linkedInId")
    private String linkedInId;

    @DatabaseField(columnName = "linkedInName")
    private String linkedInName;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public int getQrCodeId() {
        return qrCodeId;
    }

    public void setQrCodeId(int qrCodeId) {
        this.qrCodeId = qrCodeId;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public void setLinkedInName(String linkedInName) {
        this.linkedInName = linkedInName;
    }
}
