/*
 * Describes a Polls table row with an open period, a position, a series id, an event link and two
 * marks kept only on the device. The title comes from an eagerly loaded PollLocalization
 * collection through the inherited localizationFor, and null is returned when none matches. Polls
 * have no image column, so getImageId always reports 0. The voted and notSent flags are written by
 * separate setters, and only notSent can be read back here.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.PollLocalization;

import java.util.Collection;
import java.util.Date;

/**
 * A poll, open between its start and end date. The voted and not-sent marks are kept on the
 * device. Polls of one series share the series id.
 */
@DatabaseTable(tableName = "Polls")
public class PollModel extends BaseLocalizableModel {

    /**
     * A java.util.Date field that stays null until setStartDate is called.
     */
    @DatabaseField(columnName = "startDate")
    private Date startDate;

    @DatabaseField(columnName = "endDate")
    private Date endDate;

    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * Shared by all polls of one series; it is a plain int, not a foreign reference.
     */
    @DatabaseField(columnName = "seriesId")
    private int seriesId;

    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "voted")
    private boolean voted;

    /** The vote is stored but not yet sent to the server. */
    @DatabaseField(columnName = "not_sent")
    private boolean notSent;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<PollLocalization> localizations;

    @Override
    public String getTitle() {
        PollLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Always 0, since this class stores no image.
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    public boolean isNotSent() {
        return notSent;
    }

    public void setNotSent(boolean notSent) {
        this.notSent = notSent;
    }
}
