/*
 * Holds an active substance as three Strings, gwe, s and w. Each is stored and returned unchanged,
 * none is checked, and all start null.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * An active substance of a medication.
 */
public class Wirkstoff implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gwe;
	private String s;
	private String w;

	public String getGwe() {
		return gwe;
	}

	public void setGwe(String gwe) {
		this.gwe = gwe;
	}

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public String getW() {
		return w;
	}

	public void setW(String w) {
		this.w = w;
	}
}
