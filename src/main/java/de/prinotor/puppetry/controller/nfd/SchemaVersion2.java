package de.prinotor.puppetry.controller.nfd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Enum mapping all supported NFD schema versions and XML documents to the
 * appropriate parsers and validation schemas. All available schemas are loaded
 * when the enum is initialized.
 */
public enum SchemaVersion2 {

    V1_4("1.4.0", new NotfalldatenXmlMapper(), "/fa/nfds/NFD_Document_v1_4.xsd");

    private static final Logger logger = LoggerFactory.getLogger(SchemaVersion2.class);

    /**
     * The match starts right after CDM_VERSION, an optional space, "=", an optional space and a
     * quote. Because (.)* is greedy and stops at line ends, it runs to the last quote on that
     * line. So CDM_VERSION="1.4.0" x="y" yields 1.4.0" x="y, and only the start of that text is
     * compared later.
     */
    private static final Pattern versionPattern = Pattern.compile("(?<=CDM_VERSION(\\s)?=(\\s)?\")(.)*(?=\")");

    private final String versionPrefix;
    private final String version;

    private final NfdConverter parser;

    private final String schemaPath;
    private final Schema schema;

    private SchemaVersion2(String version, NfdConverter parser, String schemaPath) {

        this.version = version;
        // Keeps everything before the last dot: "1.4.0" becomes "1.4", so a detected "1.4.2" also
        // maps to V1_4.
        this.versionPrefix = version.substring(0, version.lastIndexOf("."));

        this.parser = parser;

        this.schemaPath = schemaPath;

        final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        try {

            // A failure here happens during enum initialization, so the whole enum becomes
            // unusable rather than only this constant.
            schema = factory.newSchema(getClass().getResource(schemaPath));

        } catch (SAXException e) {
            throw new IllegalArgumentException("Could not instantiate SchemaVersion", e);
        }
    }

    /**
     * Opens an NfD and detects the schema version.
     *
     * @param nfdData Bytes of the NfD
     * @return A mapping object for detected schema version
     */
    public static SchemaVersion2 detectVersion(byte[] nfdData) {

        if (nfdData == null) {
            return null;
        }

        // Decodes with the platform default charset.
        return detectVersion(new String(nfdData));
    }

    /**
     * Detects the schema version of an NfD document.
     *
     * @param nfdDocument String representation of an NfD
     * @return A mapping object for detected schema version
     */
    public static SchemaVersion2 detectVersion(String nfdDocument) {

        try {

            // A null document makes matcher() throw NullPointerException, which is caught below
            // and yields null.
            final Matcher matcher = versionPattern.matcher(nfdDocument);

            // Every CDM_VERSION occurrence is tried in document order; the first with a known
            // prefix wins.
            while (matcher.find()) {

                final SchemaVersion2 detectedVersion = forVersionPrefix(matcher.group(0));

                if (detectedVersion != null) {
                    return detectedVersion;
                }
            }

        } catch (RuntimeException e) {
            logger.error("Could not detect the schema version from the data.", e);
        }

        return null;
    }

    /**
     * Returns the according SchemaVersion to the given version prefix.
     * <p>The prefix is compared to the {@link #versionPrefix} of a version and a match indicates the version.</p>
     *
     * @param versionPrefix String representation of an NfD's version
     * @return A mapping object for detected schema version
     */
    public static SchemaVersion2 forVersionPrefix(String versionPrefix) {

        if (versionPrefix == null) {
            return null;
        }

        // Constants are checked in declaration order, and the first whose prefix starts the given
        // text wins.
        for (SchemaVersion2 schemaVersion : SchemaVersion2.values()) {

            if (versionPrefix.startsWith(schemaVersion.versionPrefix)) {
                return schemaVersion;
            }
        }

        return null;
    }

    /**
     * @return The most recent version specification.
     */
    public static SchemaVersion2 latest() {
        return V1_4;
    }

    public String getVersion() {
        return version;
    }

    public NfdConverter getParser() {
        return parser;
    }

    public String getSchemaPath() {
        return schemaPath;
    }

    public Schema getSchema() {
        return schema;
    }
}
