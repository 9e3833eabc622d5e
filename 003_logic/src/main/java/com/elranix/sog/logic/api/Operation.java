/*
 * Serializable, JAXB-mapped node that joins a list of AssetRule entries for an asset with AND or
 * OR. A node can link to a parent and a child, each both by id and as an object. The ids and the
 * object links are separate fields with nothing tying them together, so callers must keep them
 * consistent. A nullable deleted flag travels with the node.
 */
package com.elranix.sog.logic.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Operation")
public class Operation implements Serializable {
	/**
	 * Each constant marshals as its own name; value returns that name and fromValue goes through
	 * valueOf, which accepts only exact names, throws IllegalArgumentException for text such as
	 * "and" and NullPointerException for null.
	 */
	@XmlType(name = "eOperationType")
	@XmlEnum
	public enum eOperationType {
		AND, OR;

		public String value () {
			return name();
		}

		public static eOperationType fromValue (String v) {
			return valueOf(v);
		}
	}

	@XmlElement(name = "operationId")
	private Integer operationId;
	@XmlElement(name = "operation")
	private eOperationType operation;
	@XmlElement(name = "assetId")
	private Integer assetId;
	@XmlElement(name = "assetName")
	private String assetName;
	@XmlElement(name = "deleted")
	private Boolean deleted;

	/**
	 * A null reference field is left out of the XML, so a node can carry only parentId, only
	 * parent, both or neither.
	 */
	@XmlElement(name = "parentId")
	private Integer parentId;
	@XmlElement(name = "parent")
	private Operation parent;
	@XmlElement(name = "childId")
	private Integer childId;
	@XmlElement(name = "child")
	private Operation child;

	/**
	 * Starts empty, so getRules returns the live list, not null, until setRules replaces it; Java
	 * serialization of this object also needs every AssetRule in it to be serializable.
	 */
	@XmlElementWrapper(name = "rules")
	@XmlElement(name = "ruleItem")
	private List<AssetRule> rules = new ArrayList<AssetRule>();

	public Integer getOperationId () {
		return operationId;
	}

	public void setOperationId (Integer operationId) {
		this.operationId = operationId;
	}

	public eOperationType getOperation () {
		return operation;
	}

	public void setOperation (eOperationType operation) {
		this.operation = operation;
	}

	public Integer getAssetId () {
		return assetId;
	}

	public void setAssetId (Integer assetId) {
		this.assetId = assetId;
	}

	public List<AssetRule> getRules () {
		return rules;
	}

	public void setRules (List<AssetRule> rules) {
		this.rules = rules;
	}

	public Integer getChildId () {
		return childId;
	}

	public void setChildId (Integer childId) {
		this.childId = childId;
	}

	public Integer getParentId () {
		return parentId;
	}

	public void setParentId (Integer parentId) {
		this.parentId = parentId;
	}

	public Operation getParent () {
		return parent;
	}

	public void setParent (Operation parent) {
		this.parent = parent;
	}

	public Operation getChild () {
		return child;
	}

	public void setChild (Operation child) {
		this.child = child;
	}

	public Boolean getDeleted () {
		return deleted;
	}

	public void setDeleted (Boolean deleted) {
		this.deleted = deleted;
	}

	public String getAssetName () {
		return assetName;
	}

	public void setAssetName (String assetName) {
		this.assetName = assetName;
	}
}
