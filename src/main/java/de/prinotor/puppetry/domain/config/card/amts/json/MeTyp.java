/*
 * Serializable entry holding optional M, R and X objects plus dates, flags and a String. Nothing
 * here checks how many of m, r and x are set. All dates are mutable Date objects returned as
 * stored.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of a block: a medication, a free text or a prescription.
 */
public class MeTyp implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean dm;
	private Date ed;
	private Date ied;
	private Date icd;
	private String ko;
	private Boolean bmp;
	private Boolean hi;
	private M m;
	private R r;
	private X x;

	public Boolean getDm() {
		return dm;
	}

	public void setDm(Boolean dm) {
		this.dm = dm;
	}

	public Date getEd() {
		return ed;
	}

	public void setEd(Date ed) {
		this.ed = ed;
	}

	public Date getIed() {
		return ied;
	}

	public void setIed(Date ied) {
		this.ied = ied;
	}

	public Date getIcd() {
		return icd;
	}

	public void setIcd(Date icd) {
		this.icd = icd;
	}

	public String getKo() {
		return ko;
	}

	public void setKo(String ko) {
		this.ko = ko;
	}

	/**
	 * Jackson detects is-getters only for primitive boolean, so this annotation is needed for the
	 * Boolean to appear as bmp. The setter carries the same name so the value is read back.
	 */
	@JsonProperty("bmp")
	public Boolean isBmp() {
		return bmp;
	}

	@JsonProperty("bmp")
	public void setBmp(Boolean bmp) {
		this.bmp = bmp;
	}

	/**
	 * The annotation is needed here for the same reason as bmp, with the property name hi.
	 */
	@JsonProperty("hi")
	public Boolean isHi() {
		return hi;
	}

	@JsonProperty("hi")
	public void setHi(Boolean hi) {
		this.hi = hi;
	}

	public M getM() {
		return m;
	}

	public void setM(M m) {
		this.m = m;
	}

	public R getR() {
		return r;
	}

	public void setR(R r) {
		this.r = r;
	}

	public X getX() {
		return x;
	}

	public void setX(X x) {
		this.x = x;
	}
}
