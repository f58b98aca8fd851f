/*
 * A mutable bean of driver-notification fields, each read and written through a plain getter and
 * setter with no checks. No field is required. An instance that is never filled holds null strings
 * and dates, false flags and an interval of 0. Because it is Serializable, every field, including
 * both Dates, is written out with the object when it travels as an intent extra.
 */
package com.galritro.apac.common.drivernotification;

import java.io.Serializable;
import java.util.Date;

/**
 * One driver notification as the services build it and as GeofenceNotificationActivity receives it
 * in the "notification.data" extra.
 */
public class GeofenceNotificationData implements Serializable {
    /**
     * A fixed serialVersionUID lets a serialized instance still read back after compatible changes
     * to the class. Changing it makes earlier serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String documentRef;
    private String ptcRef;
    /**
     * Coordinates are kept as text, and nothing here parses or range-checks them, so any string is
     * accepted.
     */
    private String lat;
    private String lng;
    /**
     * These three flags default to false when no setter is called.
     */
    private boolean navigate;
    private boolean requiresAck;
    private boolean onlyOnIgnition;
    /**
     * The interval defaults to 0 when it is never set, and no unit is fixed here.
     */
    private int interval;
    /**
     * Opaque text that this class neither reads nor checks.
     */
    private String extraData;
    private String title;
    private String titleHint;
    private String message;
    /**
     * Both getters hand back the stored Date itself, so a caller that changes that Date also
     * changes this object. A period that was never set stays null.
     */
    private Date activePeriodStart;
    private Date activePeriodEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

    public String getPtcRef() {
        return ptcRef;
    }

    public void setPtcRef(String ptcRef) {
        this.ptcRef = ptcRef;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public boolean isNavigate() {
        return navigate;
    }

    public void setNavigate(boolean navigate) {
        this.navigate = navigate;
    }

    public boolean isRequiresAck() {
        return requiresAck;
    }

    public void setRequiresAck(boolean requiresAck) {
        this.requiresAck = requiresAck;
    }

    public boolean isOnlyOnIgnition() {
        return onlyOnIgnition;
    }

    public void setOnlyOnIgnition(boolean onlyOnIgnition) {
        this.onlyOnIgnition = onlyOnIgnition;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleHint() {
        return titleHint;
    }

    public void setTitleHint(String titleHint) {
        this.titleHint = titleHint;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getActivePeriodStart() {
        return activePeriodStart;
    }

    public void setActivePeriodStart(Date activePeriodStart) {
        this.activePeriodStart = activePeriodStart;
    }

    public Date getActivePeriodEnd() {
        return activePeriodEnd;
    }

    public void setActivePeriodEnd(Date activePeriodEnd) {
        this.activePeriodEnd = activePeriodEnd;
    }
}
