/*
 * Lists the supported VSD schema versions, each bundling a version string, the mapper that reads
 * and writes data of that version, and compiled XML schemas for validation. The schemas are
 * compiled once in the enum constructor, so a schema that cannot be built fails the enum's
 * initialization. detectFromBytes and detectFromText read the CDM_VERSION attribute value out of
 * raw data and match it to a constant by its major.minor prefix; getDefault names the version to
 * use when nothing is detected.
 */
package de.prinotor.puppetry.controller.vsdm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public enum SchemaVersion {
    V5_2("5.2.0", new VsdmVersion52Mapper(),
            "/fa/vsds/Schema_VSD.xsd");

    private static final Logger logger = LoggerFactory.getLogger(SchemaVersion.class);

    private final String version;
    private final String majorVersion;
    private final AbstractVsdmMapper mapper;
    private final Schema primarySchema;
    private final Schema secondarySchema;
    private final Schema tertiarySchema;
    private final Schema pruefungsnachweisSchema;

    /**
     * Captures the text after CDM_VERSION=" up to the last quote on the same line, allowing at
     * most one whitespace character on each side of the equals sign; the greedy group may include
     * more than the version, which still matches because only the prefix is compared.
     */
    private static final Pattern pattern = Pattern.compile("(?<=CDM_VERSION(\\s)?=(\\s)?\")(.)*(?=\")");

    SchemaVersion(String version, AbstractVsdmMapper mapper, String primarySchema) {
        // The short form reuses the primary schema as the secondary and tertiary schema.
        this(version, mapper, primarySchema, primarySchema, primarySchema);
    }

    SchemaVersion(String version, AbstractVsdmMapper mapper, String primarySchema, String secondarySchema, String tertiarySchema) {
        this.version = version;
        // Drops the last dot segment: "5.2.0" gives "5.2", the prefix that detection compares
        // against.
        this.majorVersion = version.substring(0, version.lastIndexOf("."));
        this.mapper = mapper;

        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        try {
            this.primarySchema = sf.newSchema(getClass().getResource(primarySchema));
            this.secondarySchema = sf.newSchema(getClass().getResource(secondarySchema));
            this.tertiarySchema = sf.newSchema(getClass().getResource(tertiarySchema));
            // The check record schema is the same for every constant.
            this.pruefungsnachweisSchema = sf.newSchema(getClass().getResource("/fa/vsds/Pruefungsnachweis.xsd"));
        } catch (SAXException e) {
            // Thrown from an enum constructor, this surfaces as an ExceptionInInitializerError the
            // first time the enum is used.
            throw new IllegalArgumentException("Could not instantiate SchemaVersion", e);
        }
    }

    public String getVersion() {
        return this.version;
    }

    public AbstractVsdmMapper getMapper() {
        return this.mapper;
    }

    public Schema getPrimarySchema() {
        return this.primarySchema;
    }

    public Schema getSecondarySchema() {
        return this.secondarySchema;
    }

    public Schema getTertiarySchema() {
        return this.tertiarySchema;
    }

    public Schema getPruefungsnachweisSchema() {
        return this.pruefungsnachweisSchema;
    }

    public static SchemaVersion detectFromBytes(byte[] bytes) {
        if (bytes == null)
            return null;
        // Decodes with the platform default charset.
        return detectFromText(new String(bytes));
    }

    public static SchemaVersion detectFromText(String text) {
        try {
            Matcher matcher = pattern.matcher(text);
            // The first match that names a known version wins; unrecognised values are skipped and
            // the search goes on.
            while (matcher.find()) {
                SchemaVersion version = fromVersionString(matcher.group(0));
                if (version != null)
                    return version;
            }
        } catch (RuntimeException e) {
            logger.error("Could not detect the schema version from the data.", e);
        }
        return null;
    }

    public static SchemaVersion fromVersionString(String version) {
        if (version == null)
            return null;
        // Prefix match on major.minor: "5.2.1" returns V5_2, while "5.1.0" matches no constant and
        // returns null.
        for (SchemaVersion schemaVersion : SchemaVersion.values())
            if (version.startsWith(schemaVersion.majorVersion))
                return schemaVersion;
        return null;
    }

    public static SchemaVersion getDefault() {
        return SchemaVersion.V5_2;
    }
}
