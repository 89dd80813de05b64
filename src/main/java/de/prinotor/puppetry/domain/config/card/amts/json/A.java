/*
 * Serializable bean with one Date and nine String fields, all nullable, each with a plain getter
 * and setter that do no checks. It travels inside MP through Java serialization. Adding fields
 * keeps old data readable, with the new ones null, while retyping a field makes deserialization
 * fail.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;
import java.util.Date;

/**
 * The author (issuer) of a medication plan.
 */
public class A implements Serializable {

	/**
	 * Fixed at 1 so that previously encoded plans still deserialize after compatible changes to
	 * the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Date is mutable and the getter returns the stored instance, so changing it in place
	 * changes this object.
	 */
	private Date t;
	private String n;
	private String s;
	private String z;
	private String c;
	private String p;
	private String e;
	private String lanr;
	private String idf;
	private String kik;

	public Date getT() {
		return t;
	}

	public void setT(Date t) {
		this.t = t;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public String getZ() {
		return z;
	}

	public void setZ(String z) {
		this.z = z;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public String getE() {
		return e;
	}

	public void setE(String e) {
		this.e = e;
	}

	public String getLanr() {
		return lanr;
	}

	public void setLanr(String lanr) {
		this.lanr = lanr;
	}

	public String getIdf() {
		return idf;
	}

	public void setIdf(String idf) {
		this.idf = idf;
	}

	public String getKik() {
		return kik;
	}

	public void setKik(String kik) {
		this.kik = kik;
	}
}
