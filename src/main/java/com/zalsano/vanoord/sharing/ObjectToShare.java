/*
 * Carries one shareable item as a plain Serializable value, so it can travel as an intent extra.
 * The constructors fix the title, full text, link and subject, and choose between an image record,
 * kept as its id, and an image URL. Everything else starts null and is filled through setters by
 * the screen that shares. The prepared image file is stored as a string and converted to and from
 * Uri in its accessors, which keeps the whole object serializable.
 */
package com.zalsano.vanoord.sharing;

import android.net.Uri;

import com.zalsano.vanoord.models.mainmodels.ImageModel;

import java.io.Serializable;

/**
 * The item a details screen hands to ShareActivity as the "message_object" extra: its texts,
 * links and contact data, the id of its image and, once ShareActivity has prepared it, the
 * image's file and URL. Fields left null are left out of the shared message.
 */
public class ObjectToShare implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable after class changes that keep this
     * value; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The kind of item shared.
     */
    public enum Entity {
        NEWS
    }

    private String title;
    private String fullInfo;
    private String linkUrl;
    private String subject;
    /**
     * -1 means no image record; only the constructors set it, and no setter changes it.
     */
    private int imageId;
    /**
     * Set by the URL constructor or later through setImageUrl; the image-record constructor leaves
     * it null until then.
     */
    private String imageUrl;
    /** The prepared image file, kept as text because Uri is not Serializable. */
    private String imageUri;
    private Entity entity;

    /**
     * These optional details stay null unless their setters are called, and null ones are left out
     * of the message.
     */
    private String briefInfo;
    private String address;
    private String contactPerson;
    private String date;
    private String time;
    private String email;
    private String phone;
    private String price;
    private String location;
    private String pdfUrl;
    private String webSite2;
    private String webSite3;
    private String linkedId;
    private String twitter;
    private String facebook;

    /**
     * Null unless setTwitterAction is called; twitterStatusId below is set the same way, through
     * its own setter.
     */
    private TwitterModel.TwitterAction twitterAction;
    private String twitterStatusId;

    /**
     * @param subject the e-mail subject (the title again on most screens, or null)
     * @param image   the item's image, or null when it has none worth sharing
     */
    public ObjectToShare(String title, String fullInfo, String linkUrl, String subject, ImageModel image) {
        this.title = title;
        this.fullInfo = fullInfo;
        this.linkUrl = linkUrl;
        this.subject = subject;
        // A null image gives -1, the same value the URL constructor uses, so callers test
        // getImageId() against -1 in both cases.
        this.imageId = image == null ? -1 : image.getId();
    }

    /**
     * For items that have an image URL instead of an image record.
     */
    public ObjectToShare(String title, String fullInfo, String linkUrl, String subject, String imageUrl) {
        this.title = title;
        this.fullInfo = fullInfo;
        this.linkUrl = linkUrl;
        this.subject = subject;
        // There is no image record here; the picture comes from imageUrl, which may itself be
        // null.
        this.imageId = -1;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getFullInfo() {
        return fullInfo;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * The id of the item's image, -1 without one.
     */
    public int getImageId() {
        return imageId;
    }

    public String getTime() {
        return time;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBriefInfo() {
        return briefInfo;
    }

    public void setBriefInfo(String briefInfo) {
        this.briefInfo = briefInfo;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public Uri getImageUri() {
        // Each call parses a fresh Uri from the stored text; null stays null.
        return imageUri == null ? null : Uri.parse(imageUri);
    }

    public void setImageUri(Uri imageUri) {
        // Storing the string form keeps the object Serializable; passing null clears the file.
        this.imageUri = imageUri == null ? null : imageUri.toString();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public TwitterModel.TwitterAction getTwitterAction() {
        return twitterAction;
    }

    public void setTwitterAction(TwitterModel.TwitterAction twitterAction) {
        this.twitterAction = twitterAction;
    }

    public String getTwitterStatusId() {
        return twitterStatusId;
    }

    public void setTwitterStatusId(String twitterStatusId) {
        this.twitterStatusId = twitterStatusId;
    }

    public String getWebSite2() {
        return webSite2;
    }

    public void setWebSite2(String webSite2) {
        this.webSite2 = webSite2;
    }

    public String getWebSite3() {
        return webSite3;
    }

    public void setWebSite3(String webSite3) {
        this.webSite3 = webSite3;
    }
}
