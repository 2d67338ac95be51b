/*
 * Stores one suggestion row per pair of the current user and another user in the MMUserRatings
 * table through ORMLite annotations. The constructor builds the composite key from both ids and
 * attaches a placeholder MMUserModel that carries only the other user's id, so the foreign column
 * is written from that id. On reads, foreignAutoRefresh fills in the rest of the user.
 * getComparator returns a comparator that applies the given sort parameters in turn and stops at
 * the first one that separates two rows.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * The server's rating of another user as a suggestion for the current user, and the current
 * user's like or dislike of that suggestion. Keyed by the pair of user ids.
 */
@DatabaseTable(tableName = "MMUserRatings")
public class MMUserRatingsModel {

    /**
     * The current user's choice on a suggestion. The API takes 1 for a like and 2 for a dislike.
     */
    public enum LikeDislikeStatus {
        /**
         * NOT_CHOSEN carries 0 and is the default of likeStatus, so a freshly built row has no
         * choice yet.
         */
        LIKED(1), DISLIKED(2), NOT_CHOSEN(0);

        private final int apiJsonValue;

        LikeDislikeStatus(int apiJsonValue) {
            this.apiJsonValue = apiJsonValue;
        }

        public int getApiJsonValue() {
            return apiJsonValue;
        }
    }

    public enum SortParameter {
        /** The order of the suggestions: highest rating first, then by the other user's name. */
        BY_ORDER
    }

    /** "thisUser_otherUser", one row per pair. */
    @DatabaseField(id = true, columnName = "composite_id")
    private String id;

    @DatabaseField(columnName = "this_user")
    private int thisUserId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "other_user")
    private MMUserModel otherUser;

    @DatabaseField(columnName = "rating")
    private int rating;

    @DatabaseField(columnName = "like_status")
    private LikeDislikeStatus likeStatus = LikeDislikeStatus.NOT_CHOSEN;

    @DatabaseField(columnName = "committed")
    private boolean committed;

    @DatabaseField(columnName = "status_uploaded")
    private boolean statusUploaded;

    MMUserRatingsModel() {
        // for ORMLite
    }

    /**
     * For example, thisUserId 5 and otherUserId 12 give the id "5_12", so the same pair always
     * yields the same key.
     */
    public MMUserRatingsModel(int thisUserId, int otherUserId, int rating) {
        this.id = thisUserId + "_" + otherUserId;
        this.thisUserId = thisUserId;
        // Only the placeholder's id is set; its other fields keep their defaults until ORMLite
        // refreshes the foreign object on a read.
        this.otherUser = new MMUserModel();
        this.otherUser.setId(otherUserId);
        this.rating = rating;
    }

    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<MMUserRatingsModel>() {
            @Override
            public int compare(MMUserRatingsModel lhs, MMUserRatingsModel rhs) {
                // Parameters are tried in the order given; with no parameters every pair compares
                // as 0.
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            // Descending by rating: lhs 8 and rhs 5 give -1, so lhs sorts first.
                            result = rhs.rating < lhs.rating ? -1 : (rhs.rating == lhs.rating ? 0 : 1);
                            // Equal ratings fall back to the other user's name only when both rows
                            // have an otherUser; if either is null the result stays 0 and the next
                            // parameter decides.
                            if (result == 0 && lhs.otherUser != null && rhs.otherUser != null) {
                                result = MMUserModel.getComparator(MMUserModel.SortParameter.BY_CURRENT_NAME)
                                        .compare(lhs.otherUser, rhs.otherUser);
                            }
                            break;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    public String getId() {
        return id;
    }

    public int getThisUserId() {
        return thisUserId;
    }

    /**
     * Returns the whole referenced MMUserModel, not an int.
     */
    public MMUserModel getOtherUserId() {
        return otherUser;
    }

    public void setOtherUserId(MMUserModel otherUser) {
        this.otherUser = otherUser;
    }

    public int getRating() {
        return rating;
    }

    public LikeDislikeStatus getLikeStatus() {
        return likeStatus;
    }

    public boolean isCommitted() {
        return committed;
    }

    public boolean wasLikeStatusUploaded() {
        return statusUploaded;
    }
}
