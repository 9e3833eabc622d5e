/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.srm;

public class SrmSchedule implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String transId;
    private String lockId;
    private Integer start;
    private Integer end;
    private String scheduleConfirmation;

    public String getTransId() { return transId; }
    public void setTransId(String transId) { this.transId = transId; }
    public String getLockId() { return lockId; }
    public void setLockId(String lockId) { this.lockId = lockId; }
    public Integer getStart() { return start; }
    public void setStart(Integer start) { this.start = start; }
    public Integer getEnd() { return end; }
    public void setEnd(Integer end) { this.end = end; }
    public String getScheduleConfirmation() { return scheduleConfirmation; }
    public void setScheduleConfirmation(String scheduleConfirmation) { this.scheduleConfirmation = scheduleConfirmation; }
}
