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
 * Version of the NFD XML schema.
 */
public enum SchemaVersion
{
    /** Version 1.1. */
    V1_1  (
          "1.1.0",
          new DpeConverterV110(),
          "/fa/nfds/DPE_Document.xsd"
          );

    /** The Constant logger. */
    private static final Logger  logger            = LoggerFactory
                                                           .getLogger(SchemaVersion.class);

    /** The Constant cdmVersionPattern. */
    private static final Pattern cdmVersionPattern = Pattern.compile("(?<=CDM_VERSION(\\s)?=(\\s)?\")(.)*(?=\")");

    /** The version. */
    private final String         version;

    /** The short version. */
    private final String         shortVersion;

    /** The converter. */
    private final DpeConverter converter;

    /** The schema path. */
    private final String         schemaPath;

    /** The schema. */
    private final Schema         schema;

    /**
     * Instantiates a new schema version.
     *
     * @param version the version
     * @param converter the converter
     * @param schemaPath the schema path
     */
    private SchemaVersion(String version,
            DpeConverter converter,
            String schemaPath)
    {
        this.version = version;
        // Everything up to the last dot; for example, "1.1.0" becomes "1.1", and fromVersionString
        // matches on this prefix. A version without a dot makes substring throw while the enum
        // initialises.
        this.shortVersion = version.substring(0, version.lastIndexOf("."));
        this.converter = converter;
        this.schemaPath = schemaPath;

        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try
        {
            // The XSD is compiled once, when the enum class loads; the leading slash makes the
            // path absolute on the classpath. A SAXException here fails class initialisation, so
            // every use of SchemaVersion fails.
            schema = factory.newSchema(getClass().getResource(schemaPath));
        }
        catch (SAXException e)
        {
            throw new IllegalArgumentException("Could not instantiate SchemaVersion", e);
        }
    }

    /**
     * Detect the {@link SchemaVersion} of an NFD.
     *
     * @param rawData Raw NFD data
     * @return The {@link SchemaVersion}
     */
    public static SchemaVersion detect(byte[] rawData)
    {
        // Decoded with the platform default charset.
        return rawData == null ? null : detect(new String(rawData));
    }

    /**
     * Detect SchemaVersion.
     *
     * @param nfdData the nfd data
     * @return the schema version
     */
    public static SchemaVersion detect(String nfdData)
    {
        try
        {
            // The greedy match runs to the last quote on the line, so for CDM_VERSION="1.1.0"
            // x="y" the group is 1.1.0" x="y. The prefix check in fromVersionString still resolves
            // that.
            Matcher matcher = cdmVersionPattern.matcher(nfdData);
            while (matcher.find())
            {
                SchemaVersion result = fromVersionString(matcher.group(0));
                if (result != null)
                    return result;
            }
            return null;
        }
        catch (RuntimeException e)
        {
            logger.error("Could not detect the schema version from the data.", e);
            return null;
        }
    }

    /**
     * From a version String.
     *
     * @param version the version
     * @return the schema version
     */
    public static SchemaVersion fromVersionString(String version)
    {
        if (version == null)
            return null;
        for (SchemaVersion v : SchemaVersion.values())
        {
            // Prefix match, so "1.1.0" and "1.1.3" both map to V1_1.
            if (version.startsWith(v.shortVersion))
                return v;
        }
        return null;
    }

    /**
     * The latest SchemaVersion.
     *
     * @return the latest version of the used specification.
     */
    public static SchemaVersion latest()
    {
        // A fixed constant, not the last entry of values().
        return V1_1;
    }

    /**
     * Returns the specification/schema version.
     *
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Gets the schema path.
     *
     * @return The path to the schema resource.
     */
    public String getSchemaPath()
    {
        return schemaPath;
    }

    /**
     * Gets the converter.
     *
     * @return the {@link DpeConverter} object
     */
    public DpeConverter getConverter()
    {
        return converter;
    }

    /**
     * Gets the schema.
     *
     * @return The schema
     */
    public Schema getSchema()
    {
        return schema;
    }
}
