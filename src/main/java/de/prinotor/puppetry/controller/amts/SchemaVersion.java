package de.prinotor.puppetry.controller.amts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Enum for different schema versions with specific attributes.
 */
public enum SchemaVersion {

	V1_6("1.6.0", new AmtsDocumentConverter(), "/fa/amtss/AMTS_Document_v1_6.xsd");

	private static final Logger LOG = LoggerFactory.getLogger(SchemaVersion.class);

	/**
	 * Captures the value between the quotes after CDM_VERSION=, allowing one optional space on
	 * each side of "=". "." stops at line breaks and "*" is greedy, so the match runs to the last
	 * quote on that line.
	 */
	private static final Pattern CDM_VERSION_PATTERN =
			Pattern.compile("(?<=CDM_VERSION(\\s)?=(\\s)?\")(.)*(?=\")");

	/**
	 * Version identifier without subminor.version (e.g. 1.6 for 1.6.5, 3 for 3.2 and so on)
	 */
	private final String versionPrefix;

	private final String version;

	/**
	 * The version specific common document handler
	 */
	private final BaseConverter handler;

	/**
	 * Path to the version specific default schema file.
	 */
	private final String schemaPath;

	/**
	 * Contains the deserialized schema definition from {@link #schemaPath}.
	 */
	private final Schema schema;

	private SchemaVersion(String version, BaseConverter handler, String schemaPath) {
		this.version = version;
		// Keeps everything before the last dot, e.g. "1.6.0" gives "1.6". A version without any
		// dot makes lastIndexOf return -1, and substring then throws while the enum is
		// initialised.
		this.versionPrefix = version.substring(0, version.lastIndexOf("."));
		this.handler = handler;
		this.schemaPath = schemaPath;

		final SchemaFactory factory =
				SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		try {
			// The XSD is parsed once per constant, during class initialisation. A schema that
			// fails to parse makes the whole enum unusable.
			schema = factory.newSchema(getClass().getResource(schemaPath));
		} catch (SAXException e) {
			throw new IllegalArgumentException("Could not instantiate SchemaVersion", e);
		}
	}

	/**
	 * @param cardOutput
	 *            Card data (EF.AMTS file)
	 * @return Version found in the cards EF.AMTS file
	 */
	public static SchemaVersion detectVersion(final byte[] cardOutput) {
		if (cardOutput == null) {
			return null;
		}
		// Decodes with the platform default charset.
		return detectVersion(new String(cardOutput));
	}

	/**
	 * Detect a version from a String containing the XML.
	 *
	 * @param xmlString
	 * @return the detected {@link SchemaVersion}, else null
	 */
	public static SchemaVersion detectVersion(String xmlString) {
		try {
			final Matcher m = CDM_VERSION_PATTERN.matcher(xmlString);
			// Every match is tried, and the first one that maps to a known version wins.
			while (m.find()) {
				SchemaVersion version = SchemaVersion.fromVersionPrefix(m.group(0));
				if (version != null) {
					return version;
				}
			}
			return null;
		} catch (RuntimeException e) {
			LOG.error("Could not detect the schema version from the data.", e);
			return null;
		}
	}

	public static SchemaVersion fromVersionPrefix(String versionPrefix) {
		if (versionPrefix == null) {
			return null;
		}
		for (SchemaVersion sV : SchemaVersion.values()) {
			// Prefix match, so "1.6.5" resolves to V1_6. When several prefixes fit, declaration
			// order decides.
			if (versionPrefix.startsWith(sV.versionPrefix)) {
				return sV;
			}
		}
		return null;
	}

	/**
	 * @return the most recent schema version
	 */
	public static SchemaVersion getLatest() {
		return V1_6;
	}

	public String getVersion() {
		return this.version;
	}

	public String getSchemaResource() {
		return this.schemaPath;
	}

	public BaseConverter getHandler() {
		return this.handler;
	}

	/**
	 * Gets the {@link Schema} of the current schema version
	 *
	 * @return the schema
	 */
	public Schema getSchema() {
		return this.schema;
	}

}
