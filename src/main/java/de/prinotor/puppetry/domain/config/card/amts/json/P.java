/*
 * Serializable bean of seven Strings, a Date and a Boolean, held by MP in its field p. Its
 * accessors do no checks.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * The patient of a medication plan.
 */
public class P implements Serializable {

	/**
	 * Fixed at 1 so encoded plans keep deserializing after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String g;
	private String f;
	private String egk;
	/**
	 * The Date is mutable and returned as stored.
	 */
	private Date b;
	private String s;
	private String t;
	private String v;
	private String z;
	private Boolean sd;

	public String getG() {
		return g;
	}

	public void setG(String g) {
		this.g = g;
	}

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getEgk() {
		return egk;
	}

	public void setEgk(String egk) {
		this.egk = egk;
	}

	public Date getB() {
		return b;
	}

	public void setB(Date b) {
		this.b = b;
	}

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getZ() {
		return z;
	}

	public void setZ(String z) {
		this.z = z;
	}

	/**
	 * sd uses an is-getter on a Boolean wrapper, which Jackson does not detect, so the annotation
	 * keeps it as the JSON property sd. The setter is annotated to match.
	 */
	@JsonProperty("sd")
	public Boolean isSd() {
		return sd;
	}

	@JsonProperty("sd")
	public void setSd(Boolean sd) {
		this.sd = sd;
	}
}
