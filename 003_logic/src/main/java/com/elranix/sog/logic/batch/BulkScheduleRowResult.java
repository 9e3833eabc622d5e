package com.elranix.sog.logic.batch;

/**
 * Plain bean without JAXB annotations. Nothing here ties status to fault or success, so a row can
 * hold both or neither. Check status before reading either one.
 */
public class BulkScheduleRowResult {
	
	public enum eRowStatus { PARSING, PENDING, CREATED, FAILED }
	
	/**
	 * All fields are boxed and stay null until set.
	 */
	private Integer id;
	private Integer uploadId;
	private Integer lineNumber;
	private eRowStatus status;
	private BulkScheduleRowFault fault;
	private BulkScheduleRowSuccess success;

	
	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}
	
	/**
	 * @return the uploadId
	 */
	public Integer getUploadId() {
		return uploadId;
	}
	/**
	 * @param uploadId the uploadId to set
	 */
	public void setUploadId(Integer uploadId) {
		this.uploadId = uploadId;
	}
	/**
	 * @return the lineNumber
	 */
	public Integer getLineNumber() {
		return lineNumber;
	}
	/**
	 * @param lineNumber the lineNumber to set
	 */
	public void setLineNumber(Integer lineNumber) {		
		this.lineNumber = lineNumber;
	}
	/**
	 * @return the status
	 */
	public eRowStatus getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(eRowStatus status) {
		this.status = status;
	}
	/**
	 * @return the fault
	 */
	public BulkScheduleRowFault getFault() {
		return fault;
	}
	/**
	 * @param fault the fault to set
	 */
	public void setFault(BulkScheduleRowFault fault) {
		this.fault = fault;
	}
	/**
	 * @return the success
	 */
	public BulkScheduleRowSuccess getSuccess() {
		return success;
	}
	/**
	 * @param success the success to set
	 */
	public void setSuccess(BulkScheduleRowSuccess success) {
		this.success = success;
	}	
}
