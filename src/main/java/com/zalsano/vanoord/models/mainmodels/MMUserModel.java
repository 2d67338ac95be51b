/*
 * Maps the MMUsers table: a networking user with name parts, contact and social fields, flags, an
 * image, a location and eagerly loaded localizations. Display and sorting rest on the same rule,
 * which falls back to the full name when the last name is empty. getCurrentName builds the name
 * that is shown, getTitle uses its last-name-first form, and getComparator sorts in memory in the
 * same order that ORDER_BY_CURRENT_NAME sorts in SQL. chatCount and score carry no DatabaseField
 * and exist only on the loaded object.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.MMUserLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A networking user. Names are not localized: the "current name" is the last name with its
 * insertion and first name, or the full name when there is no last name.
 */
@DatabaseTable(tableName = "MMUsers")
public class MMUserModel extends BaseLocalizableModel {

    public enum SortParameter {
        BY_CURRENT_NAME
    }

    /**
     * ORDER BY expression over the name columns, in the order of {@link #getComparator}: the last
     * name (the full name when there is none), then the first name.
     */
    public static final String ORDER_BY_CURRENT_NAME = "(CASE WHEN (last_name IS NULL or last_name = '') THEN (full_name) ELSE (last_name) END) COLLATE LOCALIZED, first_name COLLATE LOCALIZED";

    /**
     * full_name is the fallback for both display and sorting whenever last_name is empty.
     */
    @DatabaseField(columnName = "full_name")
    private String fullName;

    @DatabaseField(columnName = "first_name")
    private String firstName;

    @DatabaseField(columnName = "last_name")
    private String lastName;

    /**
     * The insertion goes between the first and last name, or before the first name in the
     * last-name-first form.
     */
    @DatabaseField(columnName = "name_insertion")
    private String insertion;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "company")
    private String company;

    @DatabaseField(columnName = "position")
    private String position;

    @DatabaseField(columnName = "sector")
    private String sector;

    @DatabaseField(columnName = "expertise")
    private String expertise;

    @DatabaseField(columnName = "expertiseShort")
    private String expertiseShort;

    @DatabaseField(columnName = "industry")
    private String industry;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "webSite")
    private String webSite;

    @DatabaseField(columnName = "about")
    private String about;

    @DatabaseField(columnName = "description")
    private String description;

    /** Free text location the user entered. */
    @DatabaseField(columnName = "location")
    private String location;

    /**
     * Holds a LocationModel, not an int; foreignAutoRefresh loads the location row when a user is
     * read, and LocationModel's own auto-refresh then loads its floor.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "location_id")
    private LocationModel locationId;

    @DatabaseField(columnName = "linkedInUrl")
    private String linkedInUrl;

    @DatabaseField(columnName = "linkedInFullName")
    private String linkedInFullName;

    @DatabaseField(columnName = "linkedInId")
    private String linkedInId;

    @DatabaseField(columnName = "twitterUrl")
    private String twitterUrl;

    @DatabaseField(columnName = "twitterScreenName")
    private String twitterScreenName;

    @DatabaseField(columnName = "facebookUrl")
    private String facebookUrl;

    @DatabaseField(columnName = "googlePlusUrl")
    private String googlePlusUrl;

    /**
     * hidden is a stored flag, separate from isVisible, which looks only at the names.
     */
    @DatabaseField(columnName = "hidden")
    private boolean hidden;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<MMUserLocalization> localizations;

    /** Unread chat messages, filled in by the chat list (not stored). */
    private int chatCount;

    /** Rating of the user as a suggestion, filled in by the chat list (not stored). */
    private int score;

    /**
     * Returns a raw Comparator that tries each parameter in turn and stops at the first non-zero
     * result, so passing no parameters makes every pair compare equal.
     */
    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<MMUserModel>() {
            @Override
            public int compare(MMUserModel lhs, MMUserModel rhs) {
                // The comparator keeps the parameters array it was given, so if a caller later
                // changes an array it passed in, the order changes too.
                for (SortParameter parameter : parameters) {
                    // result stays 0 for a parameter the switch does not handle, and the loop
                    // moves on to the next parameter.
                    int result = 0;
                    switch (parameter) {
                        case BY_CURRENT_NAME:
                            // For the last names Smit and smit the case-blind compare gives 0, so
                            // the first names decide; a user without a last name sorts by full
                            // name among the last names of the others.
                            result = compareText(lhs.getSortName(), rhs.getSortName());
                            if (result == 0) {
                                // First names break ties between equal sort names, as the second
                                // ORDER BY term does.
                                result = compareText(lhs.firstName, rhs.firstName);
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

    /**
     * Nulls sort before any text and two nulls are equal; for ("b", null) the result is 1.
     */
    private static int compareText(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        // compareToIgnoreCase compares character by character after case folding, without regard
        // to the locale.
        return lhs.compareToIgnoreCase(rhs);
    }

    /**
     * Treats null and zero-length text alike, matching the IS NULL or = '' test in
     * ORDER_BY_CURRENT_NAME.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The primary sort key is lastName, or fullName when lastName is empty; it can still be null,
     * and compareText puts null first.
     */
    private String getSortName() {
        return isEmpty(lastName) ? fullName : lastName;
    }

    /**
     * The name to show: the full name when there is no last name; otherwise "first insertion last"
     * when firstNameFirst is set, else "last, insertion first".
     */
    public String getCurrentName(boolean firstNameFirst) {
        // With no last name the full name is returned unchanged, even when it is null, and the
        // first name and insertion are ignored.
        if (isEmpty(lastName)) {
            return fullName;
        }
        StringBuilder name = new StringBuilder();
        // For first name A, insertion van and last name B this gives "A van B".
        if (firstNameFirst) {
            if (!isEmpty(firstName)) {
                name.append(firstName).append(' ');
            }
            if (!isEmpty(insertion)) {
                name.append(insertion).append(' ');
            }
            name.append(lastName);
        } else {
            // The last-name-first form gives "B, van A"; with neither an insertion nor a first
            // name only "B" is left, with no trailing comma.
            name.append(lastName);
            if (!isEmpty(insertion) || !isEmpty(firstName)) {
                name.append(", ");
            }
            if (!isEmpty(insertion)) {
                name.append(insertion).append(' ');
            }
            if (!isEmpty(firstName)) {
                name.append(firstName);
            }
        }
        return name.toString();
    }

    @Override
    public String getTitle() {
        // Titles use the last-name-first form, so lists by title read "B, van A".
        return getCurrentName(false);
    }

    /**
     * A user is shown when it has a name, as in the SQL that lists users.
     */
    @Override
    public boolean isVisible() {
        // A user with only a first name is not visible, since getCurrentName would give its empty
        // full name.
        return !isEmpty(fullName) || !isEmpty(lastName);
    }

    @Override
    public int getImageId() {
        // 0 when no image was set or loaded; an image set with -1 reports -1.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public ImageModel getImage() {
        return image;
    }

    public void setImage(int imageId) {
        // Unlike setLocationId, an id of 0 still creates an ImageModel, so getImage is not null
        // afterwards.
        image = ImageModel.withId(imageId);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    /**
     * setTitle writes the title column, while getTitle returns the composed name, not this field.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public void setExpertiseShort(String expertiseShort) {
        this.expertiseShort = expertiseShort;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The location the user is at on the floor maps, null when none is set.
     */
    public LocationModel getLocationId() {
        return locationId;
    }

    /**
     * An id of 0 clears the location, so it is stored as null and getLocationId returns null; any
     * other id gives an id-only LocationModel whose other fields stay unset until the user is read
     * again.
     */
    public void setLocationId(int locationId) {
        if (locationId == 0) {
            this.locationId = null;
        } else {
            this.locationId = new LocationModel();
            this.locationId.setId(locationId);
        }
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getLinkedInFullName() {
        return linkedInFullName;
    }

    public void setLinkedInFullName(String linkedInFullName) {
        this.linkedInFullName = linkedInFullName;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public void setGooglePlusUrl(String googlePlusUrl) {
        this.googlePlusUrl = googlePlusUrl;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
