/*
 * Holds name-value pairs in a HashMap. addParam replaces an earlier value with the same name,
 * getParam returns null for an unknown name, and getParams exposes the live map.
 */
package de.prinotor.puppetry.domain.config;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Named parameter values, e.g. the default values of an event topic.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Params {

	private final Map<String, String> params = new HashMap<>();

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public Map<String, String> getParams() {
		return params;
	}
}
