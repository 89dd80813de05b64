/*
 * Holds the key store, trust store, TLS protocol, cipher suite, revocation and trust list settings
 * that a TLS setup reads, all fixed once at construction. Every check and normalisation happens in
 * the constructor, so the getters only hand back stored values. Some fields only exist in pairs. A
 * trust store password is kept only alongside a trust store location. A trust list location and
 * validation profile are kept only when the trust list is enabled. In every other case those
 * fields are null.
 */
package de.prinotor.commons.crypt;

import static de.prinotor.commons.validate.Validator2.ILLEGAL_ARGUMENT_VALIDATOR;

import de.prinotor.commons.lang.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

/**
 * Immutable container for common settings used by TLS implementations
 */
public final class TlsSettings {

    /**
     * Keystore location, password and alias are always non-null after construction; each passes
     * through the validator's notNull, whose return value is what gets stored.
     */
    private final String keystoreLocation;
    private final String keystorePassword;
    /**
     * Null when the caller gave null or an empty string, so callers need only a null check to
     * learn whether a trust store is configured.
     */
    private final String truststoreLocation;
    /**
     * Null whenever truststoreLocation is null, even if the caller supplied a password.
     */
    private final String truststorePassword;
    private final String certificateAlias;

    private final Set<String> protocols;
    /**
     * A read-only view of either the caller's set or an empty set, never null.
     */
    private final Set<String> cipherSuites;

    private final boolean revocationCheck;
    private final boolean trustListEnabled;

    /**
     * This field and validationProfile are both null unless trustListEnabled is true.
     */
    private final String tslLocation;
    private final String validationProfile;

    /**
     * Creates new <code>TlsSettings</code>
     *
     * @param keystoreLocation
     *            the location of the keystore. Can not be null.
     * @param keystorePassword
     *            the password needed for opening the keystore. Can not be null.
     * @param truststoreLocation
     *            the location of the truststore. Can be null or empty, in which case no truststore location is set.
     * @param truststorePassword
     *            the password needed for opening the truststore if <code>truststoreLocation</code> is not null or empty. Can not be null if
     *            <code>truststoreLocation</code> is given.
     * @param certificateAlias
     *            the alias of the certificate in the keystore used as the identity of this party. Can not be null.
     * @param protocols
     *            <code>Set</code> of supplied protocols. Can not be null.
     * @param cipherSuites
     *            <code>Set</code> of supplied cipher suites. Can be null, in which case an empty set is used.
     * @param revocationCheck
     *            indicates if checking for revoked certificate should be done
     * @param trustListEnabled
     *            indicates if loading a TSL is enabled.
     * @param tslLocation
     *            the location of the trust list xml, can be null if <code>trustListEnabled</code> is <code>false</code>.
     *            Must not be null otherwise.
     * @param validationProfile
     *            the validation profile to use for the trust list. Can be null if <code>trustListEnabled</code> is
     *            <code>false</code>. Must not be null otherwise.
     */
    public TlsSettings(
            final @NonNull String keystoreLocation,
            final @NonNull String keystorePassword,
            final @NonNull String truststoreLocation,
            final @NonNull String truststorePassword,
            final @NonNull String certificateAlias,
            final @NonNull Set<String> protocols,
            final @NonNull Set<String> cipherSuites,
            final @NonNull boolean revocationCheck,
            final @NonNull boolean trustListEnabled,
            final @NonNull String tslLocation,
            final @NonNull String validationProfile) {
        this.keystoreLocation = ILLEGAL_ARGUMENT_VALIDATOR.notNull(keystoreLocation, "Keystore location must not be null!");
        this.keystorePassword = ILLEGAL_ARGUMENT_VALIDATOR.notNull(keystorePassword, "Keystore password must not be null!");
        this.certificateAlias = ILLEGAL_ARGUMENT_VALIDATOR.notNull(certificateAlias, "Certificate alias must not be null!");
        // Empty strings are folded to null here, and the next step reads this normalised field
        // rather than the parameter, so an empty location skips the password check; example:
        // location "" with password null stores null for both without any rejection.
        this.truststoreLocation = truststoreLocation != null && !truststoreLocation.isEmpty() ? truststoreLocation : null;
        this.truststorePassword = this.truststoreLocation != null ? ILLEGAL_ARGUMENT_VALIDATOR.notNull(truststorePassword, "Truststore password must not be null!") : null;

        this.protocols = ILLEGAL_ARGUMENT_VALIDATOR.notNull(protocols, "Protocols must not be null!");
        // A null set becomes the empty set; the wrapper stops callers of getCipherSuites from
        // changing it, but it still reflects later changes the caller makes to its own set.
        this.cipherSuites = Collections.unmodifiableSet(cipherSuites == null ? Collections.emptySet() : cipherSuites);

        this.revocationCheck = revocationCheck;

        // When this flag is false, whatever TSL location and profile were passed are dropped and
        // stored as null without being checked.
        this.trustListEnabled = trustListEnabled;

        // Hier muessen die Werte versorgt werden, wenn #trustListEnabled true ist
        this.tslLocation = trustListEnabled ? ILLEGAL_ARGUMENT_VALIDATOR.notNull(tslLocation, "TSL location must not be null!") : null;
        this.validationProfile = trustListEnabled ? ILLEGAL_ARGUMENT_VALIDATOR.notNull(validationProfile, "Validation profile must not be null!") : null;
    }

    public @NonNull Set<String> getCipherSuites() {
        return this.cipherSuites;
    }

    public @NonNull String getKeystoreLocation() {
        return this.keystoreLocation;
    }

    public @NonNull Set<String> getProtocols() {
        return this.protocols;
    }

    /**
     * Null means no trust store location is configured, which includes the case where an empty
     * string was passed.
     */
    public String getTruststoreLocation() {
        return this.truststoreLocation;
    }

    public @NonNull String getKeystorePassword() {
        return this.keystorePassword;
    }

    public @NonNull String getCertificateAlias() {
        return this.certificateAlias;
    }

    /**
     * Non-null only when getTruststoreLocation returns non-null.
     */
    public String getTruststorePassword() {
        return this.truststorePassword;
    }

    public boolean isRevocationCheck() {
        return revocationCheck;
    }

    public boolean isTrustListEnabled() {
        return trustListEnabled;
    }

    /**
     * Non-null only when isTrustListEnabled returns true, and the same holds for
     * getValidationProfile.
     */
    public String getTslLocation() {
        return tslLocation;
    }

    public String getValidationProfile() {
        return validationProfile;
    }

}
