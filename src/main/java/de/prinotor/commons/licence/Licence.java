/*
 * Holds the values read from a licence file and answers the checks made on them. The constructor
 * turns the feature and application lists into unmodifiable sets once, so hasFeature and
 * hasApplication are plain set lookups. checkExperation compares the expire date with the current
 * time on each call. The properties are kept whole but left out of JSON and toString.
 */
package de.prinotor.commons.licence;

import de.prinotor.commons.logging.slf4j.format.Formatter;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A licence as read from a licence file: the product it is issued for, its issue and optional
 * expire date, the features and applications it grants (lists separated by commas, semicolons or
 * blanks in the licence)
 * and all licence properties.
 */
public class Licence {

    private final String productCode;
    private final Date issueDate;
    /**
     * Null means the licence never expires.
     */
    private final Date expireDate;
    private final Set<String> features;
    private final Set<String> applications;
    private final Properties properties;

    /**
     * @param productCode  the product code the licence is issued for
     * @param issueDate    the issue date
     * @param expireDate   the expire date, <code>null</code> if the licence does not expire
     * @param features     the granted features as list (may be <code>null</code>)
     * @param applications the granted applications as list (may be <code>null</code>)
     * @param properties   all properties of the licence
     */
    public Licence(final String productCode, final Date issueDate, final Date expireDate, final String features,
                   final String applications, final Properties properties) {
        this.productCode = productCode;
        this.issueDate = issueDate;
        this.expireDate = expireDate;
        this.features = split(features);
        this.applications = split(applications);
        // A null argument becomes an empty Properties, so getProperties never returns null.
        this.properties = properties != null ? properties : new Properties();
    }

    private static Set<String> split(final String list) {
        if (list == null) {
            // No list means nothing is granted; the empty set is immutable, like the split result.
            return Collections.emptySet();
        }
        // Splits on any run of commas, semicolons and whitespace: "a, b;;c a" gives [a, b, c],
        // with the duplicate dropped and the order kept by LinkedHashSet. A leading separator, as
        // in ",a", yields an empty first token, which the filter removes.
        final Set<String> entries = Arrays.stream(list.split("[,;\\s]+"))
                .map(String::trim)
                .filter(entry -> !entry.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Collections.unmodifiableSet(entries);
    }

    public String getProductCode() {
        return productCode;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public Set<String> getFeatures() {
        return features;
    }

    public Set<String> getApplications() {
        return applications;
    }

    /**
     * All licence properties. They may hold keys, so they are not part of the JSON view or of
     * {@link #toString()}.
     */
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public Properties getProperties() {
        return properties;
    }

    public boolean hasFeature(final String feature) {
        // An exact, case-sensitive match against the split names, so "A" does not match "a".
        return features.contains(feature);
    }

    public boolean hasApplication(final String application) {
        return applications.contains(application);
    }

    /**
     * Checks that the licence has not expired.
     *
     * @throws LicenceException if the expire date has passed
     */
    public void checkExperation() throws LicenceException {
        // before(now) means a licence is still valid at its exact expire instant; a null date
        // skips the check.
        if (expireDate != null && expireDate.before(new Date())) {
            // The date is written in the date-time style of the JVM's default locale.
            throw new LicenceException(Formatter.format("Licence expired on {}.", DateFormat.getDateTimeInstance().format(expireDate)));
        }
    }

    @Override
    public String toString() {
        return "Licence [productCode=" + productCode + ", issueDate=" + issueDate + ", expireDate=" + expireDate
                + ", features=" + features + ", applications=" + applications + "]";
    }
}
