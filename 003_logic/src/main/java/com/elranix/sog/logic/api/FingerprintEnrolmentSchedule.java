/*
 * Holds the data of one enrolment schedule: an integer id, start and end values, user, requester
 * and access-object ids with full names, a key box number, approval and completion flags, a
 * fingerprint count, a clear flag and a list of approvers. The class has field access and no
 * XmlElement annotations, so JAXB names each element after its field, for example isApproved.
 */
package com.elranix.sog.logic.api;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="FingerprintEnrolmentSchedule")
public class FingerprintEnrolmentSchedule {

    private Integer id;
    /**
     * start and end are boxed Integers, and nothing here checks their unit or that start comes
     * before end. Either can be null.
     */
    private Integer start;
    private Integer end;
    private String userId;
    private String keyholderFullName;
    private String accessObjectId;
    private String keyBoxNo;
    private String requestUserId;
    private String requesterFullName;
    /**
     * These flags are boxed Booleans, so each one can be true, false, or null when not set.
     */
    private Boolean isApproved;
    private Boolean isComplete;
    /**
     * This is boxed, so null is different from a count of 0.
     */
    private Integer fingerprintCount;
    private Boolean clearFingerprints;

    /**
     * getApprovers returns this same list and setApprovers stores the caller's list, so a change
     * made through either side is seen by both.
     */
    private List<FingerprintEnrolmentApprover> approvers;

    /**
     * JAXB needs this public no-argument constructor to create the object before it fills the
     * fields.
     */
    public FingerprintEnrolmentSchedule() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getRequestUserId() {
        return requestUserId;
    }

    public void setRequestUserId(String requestUserId) {
        this.requestUserId = requestUserId;
    }

    public Boolean getIsApproved() {
        return isApproved;
    }

    public void setIsApproved(Boolean isApproved) {
        this.isApproved = isApproved;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(Boolean isComplete) {
        this.isComplete = isComplete;
    }

    public List<FingerprintEnrolmentApprover> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<FingerprintEnrolmentApprover> approvers) {
        this.approvers = approvers;
    }

    public String getKeyholderFullName() {
        return keyholderFullName;
    }

    public void setKeyholderFullName(String keyholderFullName) {
        this.keyholderFullName = keyholderFullName;
    }

    public String getKeyBoxNo() {
        return keyBoxNo;
    }

    public void setKeyBoxNo(String keyBoxNo) {
        this.keyBoxNo = keyBoxNo;
    }

    public String getRequesterFullName() {
        return requesterFullName;
    }

    public void setRequesterFullName(String requesterFullName) {
        this.requesterFullName = requesterFullName;
    }

    public Integer getFingerprintCount() {
        return fingerprintCount;
    }

    public void setFingerprintCount(Integer fingerprintCount) {
        this.fingerprintCount = fingerprintCount;
    }

    public Boolean getClearFingerprints() {
        return clearFingerprints;
    }

    public void setClearFingerprints(Boolean clearFingerprints) {
        this.clearFingerprints = clearFingerprints;
    }
}
