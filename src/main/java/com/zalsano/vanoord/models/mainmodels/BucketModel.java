/*
 * Stores one bucket-list goal as a row of Buckets. It keeps the owner's id and token, an image id
 * and URL, and due and achieved dates. ORMLite reads and writes the annotated fields directly by
 * reflection, so the accessor names, such as setIsCompleted for isCompleted, do not affect the
 * mapping.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

import java.util.Date;

/**
 * A goal of a user's bucket list.
 */
@DatabaseTable(tableName = "Buckets")
public class BucketModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * The status and priority ints are stored as given; nothing in this class limits their range.
     */
    @DatabaseField(columnName = "status")
    private int status;

    @DatabaseField(columnName = "priority")
    private int priority;

    @DatabaseField(columnName = "isCompleted")
    private boolean isCompleted;

    @DatabaseField(columnName = "isPrivate")
    private boolean isPrivate;

    /**
     * The owner is kept as a plain id and token, not as a foreign object, so no user row is
     * joined.
     */
    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "userToken")
    private String userToken;

    /**
     * Stored as a plain int next to imageUrl rather than as a foreign ImageModel, so the URL can
     * be used without a lookup.
     */
    @DatabaseField(columnName = "imageId")
    private int imageId;

    @DatabaseField(columnName = "imageUrl")
    private String imageUrl;

    /**
     * DATE_STRING makes ORMLite write the date as formatted text rather than as a number, and a
     * null date is stored as null.
     */
    @DatabaseField(columnName = "dueDate", dataType = DataType.DATE_STRING)
    private Date dueDate;

    /**
     * Uses the same text format as dueDate, so both columns can be compared or parsed in the same
     * way.
     */
    @DatabaseField(columnName = "achievedDate", dataType = DataType.DATE_STRING)
    private Date achievedDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    /**
     * Named after the field; the column it maps to is isPrivate.
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getAchievedDate() {
        return achievedDate;
    }

    public void setAchievedDate(Date achievedDate) {
        this.achievedDate = achievedDate;
    }
}
