/*
 * Mutable message form of logic feature data. It carries the feature type, untyped state and
 * duration, with the start and expiry times as strings. Lock, user, site and key are held as
 * objects rather than the string ids used by LockLogicFeature. Nothing here converts between the
 * two forms or formats the date strings, so their format is whatever the producer writes.
 */
package com.elranix.sog.logic.mq;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.sog.logic.api.SiteMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.LogicFeature;

import javax.xml.bind.annotation.XmlElement;

public class LockLogicFeatureMessage {

    /**
     * The annotation fixes the XML element name as date; unlike the other fields, this one is
     * package-private.
     */
    @XmlElement(name = "date")
    String date;
    private LogicFeature.eLogicFeatureType featureType;
    /**
     * Untyped, as in LockLogicFeature.
     */
    private Object state;
    private Integer durationSeconds;
    /**
     * Held as a String, unlike the Date in LockLogicFeature, so any parsing or formatting happens
     * outside this class.
     */
    private String startedOn;
    private String expireOn;
    private LockMinimal lock;
    private UserMinimal user;
    private SiteMinimal site;
    private KeyMinimal key;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public LogicFeature.eLogicFeatureType getFeatureType() {
        return featureType;
    }

    public void setFeatureType(LogicFeature.eLogicFeatureType featureType) {
        this.featureType = featureType;
    }

    public LockMinimal getLock() {
        return lock;
    }

    public void setLock(LockMinimal lock) {
        this.lock = lock;
    }

    public UserMinimal getUser() {
        return user;
    }

    public void setUser(UserMinimal user) {
        this.user = user;
    }

    public SiteMinimal getSite() {
        return site;
    }

    public void setSite(SiteMinimal site) {
        this.site = site;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public KeyMinimal getKey() {
        return key;
    }

    public void setKey(KeyMinimal key) {
        this.key = key;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public String getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(String expireOn) {
        this.expireOn = expireOn;
    }
}
