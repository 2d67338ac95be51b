/*
 * Stores one beacon action as a row of the BeaconActions table. It is filled only through setters,
 * and ORMLite reads and writes the annotated fields directly. The kind of action is held in the
 * nested ActionType enum, which turns the server's int into a constant. Module and content page
 * targets are kept as plain ids rather than foreign objects.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * What a geo location (beacon action) does when the user enters it: a local notification with a
 * title and message that opens a URL, an image, a video, a content page or a module item.
 */
@DatabaseTable(tableName = "BeaconActions")
public class ActionModel extends BaseDBModel {

    /**
     * The kind of action; stored by name in the {@code type} column. The server sends it as an int.
     */
    public enum ActionType {
        ACTION_LOAD_URL(1),
        ACTION_SHOW_IMAGE(2),
        ACTION_PLAY_VIDEO(3),
        ACTION_SHOW_CONTENT_PAGE(4),
        ACTION_OPEN_MODULE_ITEM(5);

        /**
         * The server's numeric code. It is never written to the database; the constant's name is.
         */
        private final int intValue;

        ActionType(int intValue) {
            this.intValue = intValue;
        }

        /**
         * The action type of the server's int value, null for an unknown one.
         */
        public static ActionType getActionTypeByIntValue(int value) {
            // A linear scan over all constants: 3 returns ACTION_PLAY_VIDEO, while 0 or 6 matches
            // nothing and falls through to null. A null passed to setActionType is written as an
            // empty type column.
            for (ActionType type : values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            return null;
        }
    }

    @DatabaseField(columnName = "title")
    private String actionTitle;

    @DatabaseField(columnName = "message")
    private String actionMessage;

    @DatabaseField(columnName = "link")
    private String link;

    /**
     * A plain int rather than a foreign key, so no ContentPageModel is loaded with the action; it
     * stays 0 unless set.
     */
    @DatabaseField(columnName = "contentPageId")
    private int contentPageId;

    @DatabaseField(columnName = "repeatable")
    private boolean repeatable;

    @DatabaseField(columnName = "repeat_interval")
    private int repeatInterval;

    /**
     * Kept as a stored flag on the action itself, read back like any other column.
     */
    @DatabaseField(columnName = "save_to_db")
    private boolean needSaveNotificationToDb;

    @DatabaseField(columnName = "moduleActionType")
    private int moduleActionType;

    /**
     * Held as a String, unlike contentPageId, so it is compared and stored as text.
     */
    @DatabaseField(columnName = "moduleItemId")
    private String moduleItemId;

    /**
     * Stored by constant name, so renaming a constant makes rows saved under the old name
     * unreadable, whereas changing its int value leaves stored rows untouched.
     */
    @DatabaseField(columnName = "type")
    private ActionType actionType;

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setContentPageId(int contentPageId) {
        this.contentPageId = contentPageId;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setNeedSaveNotificationToDb(boolean needSaveNotificationToDb) {
        this.needSaveNotificationToDb = needSaveNotificationToDb;
    }

    public void setModuleActionType(int moduleActionType) {
        this.moduleActionType = moduleActionType;
    }

    public void setModuleItemId(String moduleItemId) {
        this.moduleItemId = moduleItemId;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }
}
