package com.elranix.sog.logic.batch;

public class BulkScheduleUpload {
	
	public enum eUploadType { DEVICE_SERIAL, DEVICE_TYPE };
	/**
	 * status starts null until set. Nothing here limits the moves between eStatus values.
	 */
	public enum eStatus { CREATED, BUSY, COMPLETED, FAILED };
	public enum eFault { USER_NOT_FOUND, DEVICE_NOT_FOUND, SITE_NOT_FOUND, REASON_NOT_FOUND, INVALID_TIME };
	
	private Integer id;
	private eStatus status;
	private eUploadType type;
	/**
	 * Held as an Integer, not a date type.
	 */
	private Integer createdOn;
	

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
	 * @return the status
	 */
	public eStatus getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(eStatus status) {
		this.status = status;
	}
	
	/**
	 * @param type the type to set
	 */
	public void setType(eUploadType type) {
		this.type = type;
	}
	
	/**
	 * @return the type
	 */
	public eUploadType getType() {
		return type;
	}
	/**
	 * @return the createdOn
	 */
	public Integer getCreatedOn() {
		return createdOn;
	}
	/**
	 * @param createdOn the createdOn to set
	 */
	public void setCreatedOn(Integer createdOn) {
		this.createdOn = createdOn;
	}
	
}
