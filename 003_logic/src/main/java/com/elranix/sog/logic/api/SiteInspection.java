/*
 * Records one site inspection: an outcome, a reason, a comment, the locks concerned, the keyholder
 * docks required and who created it and when. It has no JAXB annotations, so any binding follows
 * the defaults of whatever serializer handles it.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.minimal.UserMinimal;

import java.util.List;

public class SiteInspection {
	/**
	 * A new instance has a null outcome; PENDING is not set by default.
	 */
	public enum eOutcome {
		PENDING,
		SUCCEEDED,
		FAILED
	}
	/**
	 * Reason is a separate field from outcome, and nothing here restricts which reason may go with
	 * which outcome.
	 */
	public enum eReason {
		ACTION_REQUIRED_LOCKS_UNLOCKED,
		EVERYTHING_LOCKED,
		EXCEPTION_FOR_UNLOCKED,
		KEYS_REQUIRED_DOCKED,
		UNLOCKED_NO_EXCEPTION,
		NO_INSPECTION_MADE
	}

	private Integer id;
	private eOutcome outcome;
	private eReason reason;
	private String comment;
	/**
	 * Both lists start null and are stored by reference, so callers must check for null and know
	 * that edits to a returned list change this inspection.
	 */
	private List<Lock> locks;
	private List<KeyholderDock> dockRequired;
	private Integer createdOn;
	private UserMinimal createdBy;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public eOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(eOutcome outcome) {
		this.outcome = outcome;
	}

	public eReason getReason() {
		return reason;
	}

	public void setReason(eReason reason) {
		this.reason = reason;
	}

	public List<Lock> getLocks() {
		return locks;
	}

	public void setLocks(List<Lock> locks) {
		this.locks = locks;
	}

	public List<KeyholderDock> getDockRequired() {
		return dockRequired;
	}

	public void setDockRequired(List<KeyholderDock> dockRequired) {
		this.dockRequired = dockRequired;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Integer createdOn) {
		this.createdOn = createdOn;
	}

	public UserMinimal getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserMinimal createdBy) {
		this.createdBy = createdBy;
	}
}
