/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api;

public class GenericReason {
    private Integer reasonId;
    private String reason;

    public Integer getReasonId() { return reasonId; }
    public void setReasonId(Integer reasonId) { this.reasonId = reasonId; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
