/* Stand-in: a small working replacement for the service's data class, members the project calls only. */
package com.elranix.sog.exam;

public class BatchPackingResult {
    private String tableId;
    private int schedulesCreated;
    private java.util.List<BatchPackingFailure> failures;

    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
    public int getSchedulesCreated() { return schedulesCreated; }
    public void setSchedulesCreated(int schedulesCreated) { this.schedulesCreated = schedulesCreated; }
    public java.util.List<BatchPackingFailure> getFailures() { return failures; }
    public void setFailures(java.util.List<BatchPackingFailure> failures) { this.failures = failures; }
}
