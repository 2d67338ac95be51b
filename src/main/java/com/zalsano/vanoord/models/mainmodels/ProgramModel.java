/*
 * Describes a row of the Programs table, used both for schedule items and for networking meetings;
 * usedForMeetings and state mark the meeting case. The title and full description come from an
 * eagerly loaded ProgramLocalization collection through localizationFor and are null when no entry
 * matches. getComparator orders by start time with nulls last and then by title, in whatever order
 * the caller passes. The column field is layout-only and is never persisted.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ProgramLocalization;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

/**
 * A program (schedule) item, also used for the meetings of the networking module. Start and end
 * times are stored as "yyyy-MM-dd HH:mm:ss..." text, which the raw SQL compares by substring.
 */
@DatabaseTable(tableName = "Programs")
public class ProgramModel extends BaseLocalizableModel {

    public enum SortParameter {
        BY_START_TIME, BY_TITLE
    }

    /**
     * May be null; BY_START_TIME handles that case explicitly.
     */
    @DatabaseField(columnName = "startTime")
    private Date startTime;

    @DatabaseField(columnName = "endTime")
    private Date endTime;

    @DatabaseField(columnName = "organization")
    private String organization;

    @DatabaseField(columnName = "participants")
    private String participants;

    /**
     * An integer location id, not a foreign object; timeLineLocation is a second, separate id.
     */
    @DatabaseField(columnName = "locationId")
    private int location;

    @DatabaseField(columnName = "timeLineLocationId")
    private int timeLineLocation;

    /** Id of the program theme (topic), -1 when there is none. */
    @DatabaseField(columnName = "theme")
    private int theme;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(columnName = "general")
    private boolean general;

    /**
     * Named isPrivate because private is a Java keyword; the column is still named private.
     */
    @DatabaseField(columnName = "private")
    private boolean isPrivate;

    @DatabaseField(columnName = "sessionsEnabled")
    private boolean sessionsEnabled;

    @DatabaseField(columnName = "ratingEnabled")
    private boolean ratingEnabled;

    /** The user's rating of the item, kept across syncs. */
    @DatabaseField(columnName = "rating")
    private int rating;

    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    /**
     * A plain int id stored as is.
     */
    @DatabaseField(columnName = "virtualUser")
    private int virtualUser;

    @DatabaseField(columnName = "usedForMeetings")
    private boolean usedForMeetings;

    /** The invitation state of a meeting. */
    @DatabaseField(columnName = "meeting_state")
    private InvitationModel.State state = InvitationModel.State.UNKNOWN;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<ProgramLocalization> localizations;

    /** Column of the item in the day view (not stored). */
    private int column;

    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<ProgramModel>() {
            @Override
            public int compare(ProgramModel lhs, ProgramModel rhs) {
                // Parameters are applied in sequence; with none, every pair compares as 0.
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_START_TIME:
                            if (lhs.startTime == null || rhs.startTime == null) {
                                // A null start time sorts after a set one: lhs null and rhs set
                                // give 1, lhs set and rhs null give -1, both null give 0 so the
                                // next parameter decides.
                                result = lhs.startTime == null ? (rhs.startTime == null ? 0 : 1) : -1;
                            } else {
                                // Both set: Date.compareTo gives ascending order, so the earlier
                                // start comes first.
                                result = lhs.startTime.compareTo(rhs.startTime);
                            }
                            break;
                        case BY_TITLE:
                            // Uses the shared title comparator from the base class.
                            result = BY_TITLE_COMPARATOR.compare(lhs, rhs);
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

    @Override
    public String getTitle() {
        ProgramLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Returns 0 when the program has no image reference.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public String getFullDescription() {
        ProgramLocalization localization = localizationFor(localizations);
        // Returns null when no localization matches.
        return localization != null ? localization.getFullDescription() : null;
    }

    public void setImage(int imageId) {
        // Only the image id is stored; foreignAutoRefresh loads the rest on the next read.
        image = ImageModel.withId(imageId);
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setTimeLineLocation(int timeLineLocation) {
        this.timeLineLocation = timeLineLocation;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isGeneral() {
        return general;
    }

    public void setGeneral(boolean general) {
        this.general = general;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setVirtualUser(int virtualUser) {
        this.virtualUser = virtualUser;
    }

    public void setIsUsedForMeetings(boolean usedForMeetings) {
        this.usedForMeetings = usedForMeetings;
    }

    public void setState(InvitationModel.State state) {
        // Replaces the UNKNOWN default; with no null check, passing null stores a null state.
        this.state = state;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        // Never saved, so it must be set again each time the row is loaded.
        this.column = column;
    }
}
