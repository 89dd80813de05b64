/*
 * Serializable bean of one Integer, sixteen Strings and a list of W, held by MeTyp in its field m.
 * Accessors store and return values unchanged, so null means absent and the list is shared by
 * reference.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;
import java.util.List;

/**
 * A medication entry.
 */
public class M implements Serializable {

	/**
	 * Kept at 1 so encoded plans stay readable. Removing a field is tolerated, but changing a
	 * field's type makes deserialization fail.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * p is the only numeric field here, boxed so that it can be absent.
	 */
	private Integer p;
	private String ps;
	private String a;
	private String f;
	private String fs;
	private String fd;
	private String m;
	private String d;
	private String v;
	private String h;
	private String t;
	private String du;
	private String dus;
	private String dud;
	private String i;
	/**
	 * Unlike the fields of the same names in MeTyp, r and x here are plain Strings, not R or X
	 * objects.
	 */
	private String r;
	private String x;
	/**
	 * The list is stored and returned as the same object, so adding or removing elements through
	 * the getter changes this entry directly. A null list is distinct from an empty one.
	 */
	private List<W> w;

	public Integer getP() {
		return p;
	}

	public void setP(Integer p) {
		this.p = p;
	}

	public String getPs() {
		return ps;
	}

	public void setPs(String ps) {
		this.ps = ps;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getFs() {
		return fs;
	}

	public void setFs(String fs) {
		this.fs = fs;
	}

	public String getFd() {
		return fd;
	}

	public void setFd(String fd) {
		this.fd = fd;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getDu() {
		return du;
	}

	public void setDu(String du) {
		this.du = du;
	}

	public String getDus() {
		return dus;
	}

	public void setDus(String dus) {
		this.dus = dus;
	}

	public String getDud() {
		return dud;
	}

	public void setDud(String dud) {
		this.dud = dud;
	}

	public String getI() {
		return i;
	}

	public void setI(String i) {
		this.i = i;
	}

	public String getR() {
		return r;
	}

	public void setR(String r) {
		this.r = r;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public List<W> getW() {
		return w;
	}

	public void setW(List<W> w) {
		this.w = w;
	}
}
