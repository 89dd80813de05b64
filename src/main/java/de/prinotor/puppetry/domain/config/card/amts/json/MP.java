/*
 * Root of the plan graph: ten String attributes, single P, A and O objects, and lists of U and S.
 * Each S holds MeTyp entries, which in turn carry M, R and X fields. AMTS keeps this object out of
 * XML and stores only its encoded form, so every type below must stay Java-serializable. A
 * non-serializable field added anywhere in the graph would make encoding fail.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;
import java.util.List;

/**
 * The medication plan of a card (root of the plan as the card editor shows it).
 */
public class MP implements Serializable {

	/**
	 * Fixed at 1, like every class in the graph, so stored plans keep deserializing after
	 * compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String v;
	/**
	 * attributeU is a single String, independent of the list u.
	 */
	private String attributeU;
	private String l;
	private String llcs;
	private String lccs;
	private String iv;
	private String oid;
	private String on;
	private String so;
	private String ko;
	private P p;
	private A a;
	private O o;
	/**
	 * Both lists are stored and returned by reference and may be null. Callers that edit them edit
	 * the plan.
	 */
	private List<U> u;
	private List<S> s;

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getAttributeU() {
		return attributeU;
	}

	public void setAttributeU(String attributeU) {
		this.attributeU = attributeU;
	}

	public String getL() {
		return l;
	}

	public void setL(String l) {
		this.l = l;
	}

	public String getLlcs() {
		return llcs;
	}

	public void setLlcs(String llcs) {
		this.llcs = llcs;
	}

	public String getLccs() {
		return lccs;
	}

	public void setLccs(String lccs) {
		this.lccs = lccs;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getOn() {
		return on;
	}

	public void setOn(String on) {
		this.on = on;
	}

	public String getSo() {
		return so;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public String getKo() {
		return ko;
	}

	public void setKo(String ko) {
		this.ko = ko;
	}

	public P getP() {
		return p;
	}

	public void setP(P p) {
		this.p = p;
	}

	public A getA() {
		return a;
	}

	public void setA(A a) {
		this.a = a;
	}

	public O getO() {
		return o;
	}

	public void setO(O o) {
		this.o = o;
	}

	public List<U> getU() {
		return u;
	}

	public void setU(List<U> u) {
		this.u = u;
	}

	public List<S> getS() {
		return s;
	}

	public void setS(List<S> s) {
		this.s = s;
	}
}
