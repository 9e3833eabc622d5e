/*
 * Pairs one operation with the rule failures found for it in a batch. It marshals to an operation
 * element and a batchFailures wrapper that holds batchFailureItem entries.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.Operation;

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
@XmlType(name="BatchOperation")
public class BatchOperation {
	/**
	 * Has no initial value, so it stays null until it is set or unmarshalled.
	 */
	@XmlElement(name="operation")
	private Operation operation;
	/**
	 * Starts as an empty list so failures can be added through getFailures() without a null check.
	 * The getter returns this same list, not a copy.
	 */
	@XmlElementWrapper(name="batchFailures")
	@XmlElement(name="batchFailureItem")
	private List<BatchRuleFailure> failures = new ArrayList<BatchRuleFailure>();
	
	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		return operation;
	}
	/**
	 * @param operation the operation to set
	 */
	public void setOperation(Operation operation) {
		this.operation = operation;
	}
	
	/**
	 * @return the failures
	 */
	public List<BatchRuleFailure> getFailures() {
		return failures;
	}
	/**
	 * @param failures the failures to set
	 */
	public void setFailures(List<BatchRuleFailure> failures) {
		this.failures = failures;
	}
	
}
