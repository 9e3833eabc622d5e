/*
 * Pairs one fault code from BulkScheduleUpload.eFault with a message text; both stay null until
 * set and nothing checks them.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.batch.BulkScheduleUpload.eFault;

public class BulkScheduleRowFault {
    private eFault fault;
    private String message;

    public eFault getFault() { return fault; }
    public void setFault(eFault fault) { this.fault = fault; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
