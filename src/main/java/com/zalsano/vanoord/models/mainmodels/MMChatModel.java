/*
 * Adds a recipient id, a recipient name and a read flag to the shared message columns of
 * MMBasemodel. The rows are stored in the MMChatModel table and sort by creation time like every
 * other message.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A private chat message between the author and one recipient.
 */
@DatabaseTable(tableName = "MMChatModel")
public class MMChatModel extends MMBasemodel {

    @DatabaseField(columnName = "recipient_id")
    private int recipientId;

    @DatabaseField(columnName = "recipient_name")
    private String recipientName;

    /**
     * alreadyRead starts false, so a new message counts as unread until setAlreadyRead(true) is
     * called.
     */
    @DatabaseField(columnName = "alreadyRead")
    private boolean alreadyRead;

    public int getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }
}
