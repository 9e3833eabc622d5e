/*
 * Stores lock rules joined by one AND or OR operation, with an optional nested child node, so
 * nodes can chain into a longer condition. JAXB field access reads and writes the private fields
 * directly, and the accessors only serve Java callers.
 */
package com.elranix.sog.logic.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockOperation")
public class LockOperation {

	@XmlElement(name = "operation")
	private Operation.eOperationType operation;
	/**
	 * Starts as an empty list, so getRules returns a live, non-null list until setRules stores
	 * another reference, which is kept without copying.
	 */
	@XmlElementWrapper(name = "rules")
	@XmlElement(name = "ruleItem")
	private List<LockRule> rules = new ArrayList<LockRule>();
	@XmlElement(name = "child")
	private LockOperation child;

	public List<LockRule> getRules () {
		return rules;
	}

	public void setRules (List<LockRule> rules) {
		this.rules = rules;
	}

	public Operation.eOperationType getOperation () {
		return operation;
	}

	public void setOperation (Operation.eOperationType operation) {
		this.operation = operation;
	}

	public LockOperation getChild () {
		return child;
	}

	public void setChild (LockOperation child) {
		this.child = child;
	}

}
