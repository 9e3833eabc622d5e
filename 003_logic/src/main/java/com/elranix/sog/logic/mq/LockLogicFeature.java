/*
 * Plain mutable holder for one logic feature record identified by a lock id: its feature type,
 * numeric feature id, untyped state, start and expiry dates with a duration, and user, key, point
 * and transaction ids. It has no constructor logic or validation, so every field starts null and
 * stays null until set. Callers decide which fields a given feature needs.
 */
package com.elranix.sog.logic.mq;

import com.elranix.sog.logic.api.LogicFeature;

import java.util.Date;

public class LockLogicFeature {

    private String lockId;
    private LogicFeature.eLogicFeatureType featureType;
    private Date startedOn;
    /**
     * Untyped, so any object may be stored here and readers must cast it themselves.
     */
    private Object state;
    private Integer featureId;
    /**
     * Kept alongside startedOn and expireOn, but nothing here derives one from the others. Callers
     * that change one must update the rest themselves if the three are to agree.
     */
    private Integer durationSeconds;
    private Date expireOn;
    private String userId;
    private String keyId;
    private String pointId;
    private String transactionId;

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public LogicFeature.eLogicFeatureType getFeatureType() {
        return featureType;
    }

    public void setFeatureType(LogicFeature.eLogicFeatureType featureType) {
        this.featureType = featureType;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getPointId() { return pointId; }

    public void setPointId(String pointId) { this.pointId = pointId; }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

}
