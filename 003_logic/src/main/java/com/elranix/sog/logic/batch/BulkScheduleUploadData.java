package com.elranix.sog.logic.batch;

public class BulkScheduleUploadData {
	/**
	 * Null until set; this class holds nothing else.
	 */
	private Integer bulkUploadId;

	/**
	 * @return the bulkUploadId
	 */
	public Integer getBulkUploadId() {
		return bulkUploadId;
	}

	/**
	 * @param bulkUploadId the bulkUploadId to set
	 */
	public void setBulkUploadId(Integer bulkUploadId) {
		this.bulkUploadId = bulkUploadId;
	}
	

}
