/*
 * Extends SiteTransaction with the details of a request: its id, supervisor, route, access object,
 * decline flags, reason and site access count. Supervisor, route and access object are each held
 * twice, as an id and as a resolved object, and the setters keep no link between the two. The
 * reason and access count accessors override the parent's, storing values in this class's own
 * fields.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.GenericReason;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.mobile.api.Route;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteTransactionRequest")
public class SiteTransactionRequest extends SiteTransaction
{
	@XmlElement( name = "requestId" )
	private Integer requestId;
	/**
	 * The supervisor's id is stored as a string beside the Keyholder object below; setting one
	 * leaves the other unchanged.
	 */
	@XmlElement( name = "supervisorId" )
	private String supervisorId;
	/**
	 * A String here, while routeId in SiteATM is an Integer; converting between the two is left to
	 * callers.
	 */
	@XmlElement( name = "routeId" )
	private String routeId;
	/**
	 * Kept beside the Key object ao below and set separately, like the supervisor and route pairs.
	 */
	@XmlElement( name = "aoId" )
	private String aoId;
	/**
	 * Both decline flags are Boolean wrappers and start null, so there are three states: declined,
	 * not declined, and not recorded.
	 */
	@XmlElement( name = "isDeclined" )
	private Boolean isDeclined;
	@XmlElement( name = "supervisor" )
	private Keyholder supervisor;
	@XmlElement( name = "route" )
	private Route route;
	@XmlElement( name = "ao" )
	private Key ao;
	@XmlElement( name = "isEpDeclined" )
	private Boolean isEpDeclined;
	/**
	 * These three fields shadow the parent's accessors: through dynamic dispatch, a request used
	 * as a SiteTransaction reads and writes these fields.
	 */
	@XmlElement( name = "reasonId" )
	private Integer reasonId;
	@XmlElement( name = "reason" )
	private GenericReason reason;
	@XmlElement( name = "siteAccessCount" )
	private Integer siteAccessCount;

	public Integer getRequestId() {
		return this.requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public String getSupervisorId() {
		return this.supervisorId;
	}

	public void setSupervisorId(String supervisorId) {
		this.supervisorId = supervisorId;
	}

	public String getRouteId() {
		return this.routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getAoId() {
		return this.aoId;
	}

	public void setAoId(String aoId) {
		this.aoId = aoId;
	}

	public Boolean getIsDeclined() {
		return this.isDeclined;
	}

	public void setIsDeclined(Boolean isDeclined) {
		this.isDeclined = isDeclined;
	}

	public Keyholder getSupervisor() {
		return this.supervisor;
	}

	public void setSupervisor(Keyholder supervisor) {
		this.supervisor = supervisor;
	}

	public Route getRoute() {
		return this.route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Key getAo() {
		return this.ao;
	}

	public void setAo(Key ao) {
		this.ao = ao;
	}

	public Boolean getIsEpDeclined() {
		return this.isEpDeclined;
	}

	public void setIsEpDeclined(Boolean isEpDeclined) {
		this.isEpDeclined = isEpDeclined;
	}

	/**
	 * Reads and writes only this class's reasonId, so nothing the parent stores for it is
	 * consulted here.
	 */
	@Override
	public Integer getReasonId() {
		return this.reasonId;
	}

	@Override
	public void setReasonId(Integer reasonId) {
		this.reasonId = reasonId;
	}

	/**
	 * The reason object and reasonId are set independently; setting one does not update the other.
	 */
	@Override
	public GenericReason getReason() {
		return this.reason;
	}

	@Override
	public void setReason(GenericReason reason) {
		this.reason = reason;
	}

	/**
	 * Returns this class's count, which is null until set; callers doing arithmetic must check for
	 * null before unboxing.
	 */
	@Override
	public Integer getSiteAccessCount() {
		return this.siteAccessCount;
	}

	@Override
	public void setSiteAccessCount(Integer siteAccessCount) {
		this.siteAccessCount = siteAccessCount;
	}
}
