/*
 * Mutable holder of profile values with one getter and setter per field and no checks of its own.
 * Every field starts as null, 0 or false, except tagsIds, which starts as an empty set so callers
 * can add tag ids without creating a set first. Setters store what they are given as is, including
 * null.
 */
package com.zalsano.vanoord.models;

import android.net.Uri;

import java.util.HashSet;

/**
 * What a user entered to register or to update the networking profile; RegisterUserTask sends it.
 */
public class RegistrationData {

    /**
     * name is kept apart from firstName, lastName and nameInsertion; this class never builds one
     * from the others, so each must be set on its own.
     */
    private String name;
    private String email;
    private String company;
    private String position;
    /**
     * logoUri, imageChanged and imageId are independent fields, and nothing here ties them
     * together. A caller that sets a new logoUri must also set imageChanged itself.
     */
    private Uri logoUri;
    private boolean imageChanged;
    private int imageId;
    private String firstName;
    private String lastName;
    private String nameInsertion;
    private String title;
    private String address;
    private String phone;
    private String webSite;
    private String sector;
    private String expertise;
    private String about;
    private String password;
    /**
     * Defaults to false, so the profile is not hidden unless a caller sets it.
     */
    private boolean hidden;
    /**
     * Starts as an empty set and is never null unless setTagsIds is given null. Being a HashSet,
     * it drops duplicates, so adding the same tag id twice keeps one entry.
     */
    private HashSet<Integer> tagsIds = new HashSet<>();
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public Uri getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(Uri logoUri) {
        this.logoUri = logoUri;
    }

    public boolean isImageChanged() {
        return imageChanged;
    }

    public void setImageChanged(boolean imageChanged) {
        this.imageChanged = imageChanged;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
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

    public String getNameInsertion() {
        return nameInsertion;
    }

    public void setNameInsertion(String nameInsertion) {
        this.nameInsertion = nameInsertion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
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

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes this object's tags directly.
     */
    public HashSet<Integer> getTagsIds() {
        return tagsIds;
    }

    /**
     * Replaces the set by reference, so later changes to the passed set show up here too.
     */
    public void setTagsIds(HashSet<Integer> tagsIds) {
        this.tagsIds = tagsIds;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
