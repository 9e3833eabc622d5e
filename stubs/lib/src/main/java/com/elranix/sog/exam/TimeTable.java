/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.sog.exam;

public class TimeTable {
    private String tableId;
    private String description;
    private Integer startTime;
    private Integer endTime;
    private java.util.List<Integer> lockSerials;
    private java.util.List<String> userIds;

    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getStartTime() { return startTime; }
    public void setStartTime(Integer startTime) { this.startTime = startTime; }
    public Integer getEndTime() { return endTime; }
    public void setEndTime(Integer endTime) { this.endTime = endTime; }

    public java.util.List<Integer> getLockSerials() { return lockSerials; }
    public void setLockSerials(java.util.List<Integer> lockSerials) { this.lockSerials = lockSerials; }
    public java.util.List<String> getUserIds() { return userIds; }
    public void setUserIds(java.util.List<String> userIds) { this.userIds = userIds; }
}
