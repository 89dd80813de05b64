/*
 * Serializable bean of nullable values, most paired with a Boolean whose name adds d: ai and aid,
 * p and pd, b and bd, w and wd, h and hd, c and cd, x and xd. cda and et are Dates without such a
 * flag. Accessors do no checks, so a flag may be set without its value and the reverse.
 */
package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * The patient parameters (observations) of a medication plan.
 */
public class O implements Serializable {

	/**
	 * Fixed at 1 so encoded plans stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String ai;
	private Boolean aid;
	private String p;
	private Boolean pd;
	private String b;
	private Boolean bd;
	/**
	 * BigDecimal keeps decimal digits exactly as set. Compare values with compareTo, because
	 * equals also compares scale, so 70.0 and 70.00 are not equal.
	 */
	private BigDecimal w;
	private Boolean wd;
	/**
	 * h is an Integer, unlike the BigDecimal fields w and c, so it cannot hold fractions.
	 */
	private Integer h;
	private Boolean hd;
	private BigDecimal c;
	/**
	 * cda is a mutable Date and the getter returns the stored instance.
	 */
	private Date cda;
	private Boolean cd;
	private String x;
	private Boolean xd;
	private Date et;

	public String getAi() {
		return ai;
	}

	public void setAi(String ai) {
		this.ai = ai;
	}

	public Boolean getAid() {
		return aid;
	}

	public void setAid(Boolean aid) {
		this.aid = aid;
	}

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}

	public Boolean getPd() {
		return pd;
	}

	public void setPd(Boolean pd) {
		this.pd = pd;
	}

	public String getB() {
		return b;
	}

	public void setB(String b) {
		this.b = b;
	}

	public Boolean getBd() {
		return bd;
	}

	public void setBd(Boolean bd) {
		this.bd = bd;
	}

	public BigDecimal getW() {
		return w;
	}

	public void setW(BigDecimal w) {
		this.w = w;
	}

	public Boolean getWd() {
		return wd;
	}

	public void setWd(Boolean wd) {
		this.wd = wd;
	}

	public Integer getH() {
		return h;
	}

	public void setH(Integer h) {
		this.h = h;
	}

	public Boolean getHd() {
		return hd;
	}

	public void setHd(Boolean hd) {
		this.hd = hd;
	}

	public BigDecimal getC() {
		return c;
	}

	public void setC(BigDecimal c) {
		this.c = c;
	}

	public Date getCda() {
		return cda;
	}

	public void setCda(Date cda) {
		this.cda = cda;
	}

	public Boolean getCd() {
		return cd;
	}

	public void setCd(Boolean cd) {
		this.cd = cd;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public Boolean getXd() {
		return xd;
	}

	public void setXd(Boolean xd) {
		this.xd = xd;
	}

	public Date getEt() {
		return et;
	}

	public void setEt(Date et) {
		this.et = et;
	}
}
