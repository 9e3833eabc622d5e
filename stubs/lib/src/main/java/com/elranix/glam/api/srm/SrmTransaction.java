/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.glam.api.srm;

public class SrmTransaction implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String transId;
    private String shUniqueId;
    private String keyholderId;
    private java.util.List<SrmSchedule> schedules;

    public String getTransId() { return transId; }
    public void setTransId(String transId) { this.transId = transId; }
    public String getShUniqueId() { return shUniqueId; }
    public void setShUniqueId(String shUniqueId) { this.shUniqueId = shUniqueId; }
    public String getKeyholderId() { return keyholderId; }
    public void setKeyholderId(String keyholderId) { this.keyholderId = keyholderId; }
    public java.util.List<SrmSchedule> getSchedules() { return schedules; }
    public void setSchedules(java.util.List<SrmSchedule> schedules) { this.schedules = schedules; }
}
