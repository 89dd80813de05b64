/*
 * Holds fixed version strings as public constants, one per schema name, with no state or methods.
 */
package de.prinotor.puppetry.domain.config;

public class SchemaVersions {

    public static final String AMTS = "1.6.0";
    public static final String AMTS_EINWILLIGUNG = "1.0.1";
    public static final String NFD = "1.4.0";
    public static final String DPE = "1.1.0";
    public static final String VSD = "5.2.0";
}
