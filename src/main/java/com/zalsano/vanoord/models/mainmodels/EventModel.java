/*
 * Maps one row of the PublicEvents table through ORMLite's annotations, with plain columns for the
 * code, the schedule, the flags, the colors, the price, the registration link and the place. The
 * image is held as a foreign ImageModel, so the row stores only its id. The text shown to users
 * comes from the eagerly loaded EventLocalization rows: getTitle and getDescription both pass them
 * to the inherited localizationFor, which returns one entry or null. getLocalizations hands the
 * same collection to the base class. Setters fill the object before it is written, and getters
 * read it back.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.EventLocalization;

import java.util.Collection;
import java.util.Date;

/**
 * An event of the events list: a public one from the server's list or a private one opened
 * with its code. {@code isDownload} marks the events whose content is on the device.
 */
@DatabaseTable(tableName = "PublicEvents")
public class EventModel extends BaseLocalizableModel {

    @DatabaseField(columnName = "code")
    private String code;

    /**
     * DATE_STRING makes ORMLite write the date as formatted text rather than a number, so SQL
     * comparisons on this column compare that text.
     */
    @DatabaseField(columnName = "startTime", dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = "endTime", dataType = DataType.DATE_STRING)
    private Date endTime;

    @DatabaseField(columnName = "isPublic")
    private boolean isPublic;

    @DatabaseField(columnName = "isDownload")
    private boolean isDownload;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(columnName = "isConnectionBetweenEventAndPushNotDeleted")
    private boolean isConnectionBetweenEventAndPushNotDeleted;

    /**
     * Without foreignAutoRefresh, only the image id is loaded into this object, and the rest of
     * the image row has to be queried separately.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @DatabaseField(columnName = "actionBarColor")
    private String actionBarColor;

    @DatabaseField(columnName = "buttonsColor")
    private String buttonsColor;

    @DatabaseField(columnName = "price")
    private String price;

    @DatabaseField(columnName = "registrationUrl")
    private String registrationUrl;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "withoutContent")
    private boolean withoutContent;

    @DatabaseField(columnName = "loginRequired")
    private boolean loginRequired;

    /**
     * Eager, so the localizations are read together with the event row and the getters below walk
     * them without another query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<EventLocalization> localizations;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isConnectionBetweenEventAndPushNotDeleted() {
        return isConnectionBetweenEventAndPushNotDeleted;
    }

    public void setIsConnectionBetweenEventAndPushNotDeleted(boolean isConnectionBetweenEventAndPushNotDeleted) {
        this.isConnectionBetweenEventAndPushNotDeleted = isConnectionBetweenEventAndPushNotDeleted;
    }

    /**
     * Takes only an id, and the ImageModel built by withId is what ORMLite writes into the image
     * column.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // 0 stands for no image and is returned when the foreign field was never set.
        return image != null ? image.getId() : 0;
    }

    public void setActionBarColor(String actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public void setButtonsColor(String buttonsColor) {
        this.buttonsColor = buttonsColor;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The float argument is widened into the double field, so the value keeps only float
     * precision: 52.1 is stored as 52.099998474121094.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public boolean isWithoutContent() {
        return withoutContent;
    }

    public void setWithoutContent(boolean withoutContent) {
        this.withoutContent = withoutContent;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    @Override
    public String getTitle() {
        // localizationFor may return null, and the title is then null rather than an exception.
        EventLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getDescription() {
        EventLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getDescription() : null;
    }

    /**
     * Gives the base class the same eager collection that the getters above read, so its lookups
     * see the same rows.
     */
    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
