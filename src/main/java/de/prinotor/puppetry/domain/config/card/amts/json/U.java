/*
 * Serializable bean of three nullable Strings, held in MP's list u. Accessors store and return
 * values unchanged.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;

/**
 * A remark (intolerance) in a medication plan.
 */
public class U implements Serializable {

	/**
	 * Fixed at 1 so encoded plans stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String q;
	private String re;
	private String su;

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public String getRe() {
		return re;
	}

	public void setRe(String re) {
		this.re = re;
	}

	public String getSu() {
		return su;
	}

	public void setSu(String su) {
		this.su = su;
	}
}
