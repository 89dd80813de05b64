/*
 * Holds a three-part version number, set once through the constructor or by JAXB, which writes the
 * fields directly because there are no setters.
 */
package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A version major.minor.revision.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Version {

	private int major;
	private int minor;
	private int revision;

	public Version() {
		// for JAXB
	}

	public Version(int major, int minor, int revision) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	@Override
	public String toString() {
		// Joins the parts with dots: new Version(4, 5, 0) gives "4.5.0", and a JAXB-created
		// instance without elements gives "0.0.0".
		return major + "." + minor + "." + revision;
	}
}
