/*
 * Base for the message tables. It declares the author, creation time, text, type, image, favorite
 * and reply columns that ORMLite adds to each subclass's table; the class itself has no
 * DatabaseTable. compareTo orders messages by created, so sorting a list puts the oldest first.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * Columns shared by the networking message tables (public, Twitter and private chat messages).
 * Messages sort oldest first by their creation time.
 */
public abstract class MMBasemodel extends BaseDBModel implements Comparable<MMBasemodel> {

    @DatabaseField(columnName = "author_id")
    private int authorId;

    @DatabaseField(columnName = "authorname")
    private String authorname;

    @DatabaseField(columnName = "foreignauthor")
    private String foreignauthor;

    /** Creation time in milliseconds. */
    @DatabaseField(columnName = "created")
    private long created;

    @DatabaseField(columnName = "text")
    private String text;

    @DatabaseField(columnName = "messageType")
    private int messageType;

    /**
     * With foreignAutoRefresh the image row, URL included, is loaded when a message is read; after
     * setImage only the id is known until the message is read again.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /** Id of the message this one replies to, -1 for a top-level message. */
    @DatabaseField(columnName = "parent_msg_id")
    private int parentMessageId;

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public String getForeignauthor() {
        return foreignauthor;
    }

    public void setForeignauthor(String foreignauthor) {
        this.foreignauthor = foreignauthor;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * An id of -1 or 0 still yields an ImageModel, so getImage never returns null after setImage.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setParentMessageId(int parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    @Override
    public int compareTo(MMBasemodel another) {
        // Comparing with < avoids subtracting the two longs, whose difference would not fit the
        // int that compareTo returns.
        if (created != another.created) {
            return created < another.created ? -1 : 1;
        }
        // Messages with equal times compare as 0, so a stable sort such as Collections.sort keeps
        // their earlier order.
        return 0;
    }
}
