package de.prinotor.puppetry.domain.config.card.amts.json;

import java.io.Serializable;

/**
 * A prescription entry (Rezeptur).
 */
public class R implements Serializable {

	private static final long serialVersionUID = 1L;

	private String t;
	private String x;

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}
}
