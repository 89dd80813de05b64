/*
 * Serializable bean with three Strings and an ordered list of MeTyp entries, held in MP's list s.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;
import java.util.List;

/**
 * A block (section) of a medication plan with its entries.
 */
public class S implements Serializable {

	private static final long serialVersionUID = 1L;

	private String t;
	private String c;
	private String cs;
	private List<MeTyp> mOrXOrR;

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getCs() {
		return cs;
	}

	public void setCs(String cs) {
		this.cs = cs;
	}

	/**
	 * The accessor names keep the lower-case m, so the derived bean property name matches the
	 * field mOrXOrR. The list is returned by reference and may be null.
	 */
	public List<MeTyp> getmOrXOrR() {
		return mOrXOrR;
	}

	public void setmOrXOrR(List<MeTyp> mOrXOrR) {
		this.mOrXOrR = mOrXOrR;
	}
}
