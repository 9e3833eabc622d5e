/*
 * Pairs a user id with a nullable Boolean approval flag; approved stays null until set.
 */
package com.elranix.sog.logic.api;

public class FingerprintEnrolmentApprover {
    private String userId;
    private Boolean approved;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Boolean getApproved() { return approved; }
    public void setApproved(Boolean approved) { this.approved = approved; }
}
