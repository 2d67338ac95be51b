/*
 * Describes one answer row of the PollAnswers table, tied to its poll by the plain integer id in
 * the poll column rather than by an ORMLite foreign object.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An answer of a poll. The checked mark (the user's choice) is kept on the device.
 */
@DatabaseTable(tableName = "PollAnswers")
public class PollAnswerModel extends BaseDBModel {

    @DatabaseField(columnName = "poll")
    private int poll;

    /**
     * Stored in the sequence column; gives the answer's position within its poll.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    @DatabaseField(columnName = "checked")
    private boolean checked;

    /**
     * Without foreignAutoRefresh, a loaded answer carries only the image id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setPoll(int poll) {
        this.poll = poll;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
