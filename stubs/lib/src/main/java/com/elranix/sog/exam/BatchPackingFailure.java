/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.sog.exam;

public class BatchPackingFailure {
    public enum eFailureType { NO_APS_DEFINED, NO_OHS_DEFINED, NO_PENDING_SCHEDULES, NO_POINT_LINKED, UNKNOWN }
    private eFailureType failureType;
    private String tableId;

    public eFailureType getFailureType() { return failureType; }
    public void setFailureType(eFailureType failureType) { this.failureType = failureType; }
    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
}
