/*
 * Wraps the voluntary additional information as one free-text String in an object of its own; the
 * text is null until set and is stored without trimming or length checks.
 */
package de.prinotor.puppetry.domain.config.card.nfd.json;

import java.io.Serializable;

/**
 * Voluntary additional information.
 */
public class NFDFreiwilligeZusatzinformationen implements Serializable {

	private static final long serialVersionUID = 1L;

	private String freiwilligeZusatzinformationen;

	public String getFreiwilligeZusatzinformationen() {
		return freiwilligeZusatzinformationen;
	}

	public void setFreiwilligeZusatzinformationen(String freiwilligeZusatzinformationen) {
		this.freiwilligeZusatzinformationen = freiwilligeZusatzinformationen;
	}
}
