/*
 * Collects the results of an asset batch: the site transactions it produced and the endpoint
 * failures it hit, each list marshalled inside its own wrapper element.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.SiteTransaction;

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
@XmlType(name="BatchAssetTransaction")
public class BatchAssetTransaction {
	/**
	 * Both lists start empty rather than null, so callers can add to getTransactions() or
	 * getFailures() directly. Those getters return the live lists, so any addition changes this
	 * object.
	 */
	public BatchAssetTransaction() {
		this.transactions = new ArrayList<>();
		this.failures = new ArrayList<>();
	}
	
	/**
	 * In XML this becomes a transactions element with one transaction child per entry. An empty
	 * list gives an empty wrapper, and a null list, set through the setter, gives no wrapper.
	 */
	@XmlElementWrapper(name="transactions")
	@XmlElement(name="transaction")
	private List<SiteTransaction> transactions;
	@XmlElementWrapper(name="failures")
	@XmlElement(name="failure")
	private List<BatchAssetFailure> failures;
	
	/**
	 * @return the transactions
	 */
	public List<SiteTransaction> getTransactions() {
		return transactions;
	}
	/**
	 * @param transactions the transactions to set
	 */
	public void setTransactions(List<SiteTransaction> transactions) {
		// Replaces the list reference outright, so passing null removes the empty default that the
		// constructor set up.
		this.transactions = transactions;
	}
	
	/**
	 * @return the failures
	 */
	public List<BatchAssetFailure> getFailures() {
		return failures;
	}
	/**
	 * @param failures the failures to set
	 */
	public void setFailures(List<BatchAssetFailure> failures) {
		this.failures = failures;
	}
	
}
