/*
 * Loads signed and optionally encrypted licence files, parses them into Licence objects and
 * answers feature and application checks against them from one shared, process-wide cache keyed by
 * product code. A load call reads the file twice: readPublicKey takes the RSA public key from its
 * PEM block, then readLicenceData decrypts the lines after that block, and parseLicence turns the
 * plaintext properties into a Licence that is put into the cache. The query methods (getLicence,
 * isFeatureAvailable, isApplicationAvailable, enforceFeature, enforceApplication) only read that
 * cache, so a licence must be loaded before any check can succeed.
 */
package de.prinotor.commons.licence;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.validate.Validator2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages licences for products.
 */
public class LicenceManager {

    private static final Logger log = LoggerFactory.getLogger(LicenceManager.class);
    /**
     * Holds the Base64 form of the bytes of "SYMKEY" (platform default charset); a data line
     * starting with it selects the hybrid RSA-plus-AES layout in readLicenceData.
     */
    private static final String symKeyMarker = Base64.toBase64String("SYMKEY".getBytes());
    /**
     * Created lazily by getInstance under the class lock, so all callers share one licence map.
     */
    private static LicenceManager instance = null;
    /**
     * Maps product code to the last licence loaded for it; a later load for the same code replaces
     * the entry.
     */
    private final Map<String, Licence> licences = new HashMap<String, Licence>();

    private LicenceManager() {
        // disable instantiation
    }

    /**
     * Returns the instance of the licence manager.
     *
     * @return the singleton instance of the licence manager
     */
    public static synchronized LicenceManager getInstance() {
        // The check runs inside the static synchronized method, so concurrent first calls still
        // create only one instance.
        if (instance == null) {
            instance = new LicenceManager();
        }
        return instance;
    }

    /**
     * Returns the registered licence for the specified product.
     *
     * @param productCode the product code
     * @return the licence
     */
    public synchronized Licence getLicence(final String productCode) throws LicenceException {

        // A null code is rejected here, before the map lookup.
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(productCode, "Parameter productCode is missing!");

        // get the licence
        Licence licence = licences.get(productCode);

        // check the requested licence
        if (licence == null) {
            throw new LicenceException(Formatter.format("Licence for product code '{}' is not available!", new Object[]{productCode}));
        }

        // Expiry is checked again on every lookup, because a licence valid at load time can run
        // out while it stays cached.
        licence.checkExperation();

        return licence;
    }

    /**
     * Checks if the specified feature is available.
     *
     * @param productCode the product code
     * @param feature  the feature to be checked
     * @return <code>true</code> if feature is available, otherwise <code>false</code>
     */
    public synchronized boolean isFeatureAvailable(final String productCode, final String feature) {

        // Every LicenceException, whether for an unknown product code or an expired licence, is
        // turned into false here instead of being passed to the caller.
        try {

            // get the licence
            Licence licence = getLicence(productCode);

            return licence.hasFeature(feature);

        } catch (LicenceException le) {
            // The cause is logged at info level only, because this method reports through its
            // return value.
            log.info(Formatter.format("Feature '{}' for product code '{}' is not available!", new Object[]{feature, productCode}), le);

            return false;
        }
    }

    /**
     * Checks if the specified application is available.
     *
     * @param productCode the product code
     * @param application the application to be checked
     * @return <code>true</code> if application is available, otherwise <code>false</code>
     */
    public synchronized boolean isApplicationAvailable(final String productCode, final String application) {

        try {

            // get the licence
            Licence licence = getLicence(productCode);

            return licence.hasApplication(application);

        } catch (LicenceException le) {
            log.info(Formatter.format("Application '{}' for product code '{}' is not available!", new Object[]{application, productCode}), le);

            return false;
        }
    }

    /**
     * Enforces a feature check. In case the feature is restricted by the licence a <code>LicenceException</code>
     * is thrown.
     *
     * @param productCode the product code
     * @param feature  the feature to be checked
     */
    public synchronized void enforceFeature(final String productCode, String feature) throws LicenceException {
        // Calls isFeatureAvailable on the same monitor, which Java allows because monitors are
        // reentrant; the original reason for a refusal appears only in the info log, not in this
        // exception.
        if (!isFeatureAvailable(productCode, feature)) {
            throw new LicenceException(Formatter.format("Access to feature '{}' for product code '{}' is restricted by licence!", new Object[]{feature, productCode}));
        }
    }

    /**
     * Enforces an application check. In case the application is restricted by the licence a <code>LicenceException</code>
     * is thrown.
     *
     * @param productCode the product code
     * @param feature  the application to be checked
     */
    public synchronized void enforceApplication(final String productCode, String feature) throws LicenceException {
        // Mirrors enforceFeature but checks applications; the parameter named feature holds the
        // application name.
        if (!isApplicationAvailable(productCode, feature)) {
            throw new LicenceException(Formatter.format("Access to application '{}' for product code '{}' is restricted by licence!", new Object[]{feature, productCode}));
        }
    }

    /**
     * Loads a licence and adds it to the private licence cache. The method overwrites an existing licence for the
     * specified product code.
     *
     * @param productCode   the product code
     * @param licenceFile   the licence file
     * @return the licence
     */
    public Licence loadLicence(final String productCode, final File licenceFile) throws LicenceException {

        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(productCode, "Parameter productCode is missing!");
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(licenceFile, "Parameter licenceFile is missing!");

        Licence licence = null;

        try {

            // check input file
            if (!licenceFile.exists()) {
                // Thrown inside the try so that the catch below logs it with the product code
                // before rethrowing.
                throw new LicenceException(Formatter.format("Unable to resolve licence file '{}'!", new Object[]{licenceFile.getAbsolutePath()}));
            }

            // readPublicKey runs first, as the argument, so a file without a readable key fails
            // before any licence data is read.
            final byte[] licenceData = readLicenceData(licenceFile, readPublicKey(licenceFile));
            licence = parseLicence(productCode, licenceData);

            // The entry is stored only after decryption and parsing both succeed, so a failed load
            // leaves any earlier licence for this code in place.
            licences.put(productCode, licence);

        } catch (final LicenceException le) {
            final String message = Formatter.format("Unable to get licence for product code '{}'. Reason: {}", new Object[]{productCode, le.getMessage()});
            log.error(message, le);
            throw le;
        } catch (final RuntimeException | IOException e) {
            // RuntimeExceptions are wrapped too, so a malformed file (for example a missing data
            // line after the key block) still reaches the caller as a LicenceException.
            final String message = Formatter.format("Unable to get licence for product code '{}'. Reason: {}", new Object[]{productCode, e.getMessage()});
            log.error(message, e);
            throw new LicenceException(message, e);
        }

        return licence;
    }

    /**
     * Loads a licence and adds it to the private licence cache. The method overwrites an existing licence for the
     * product code referenced in the licence file.
     *
     * @param licenceFile   the licence file
     * @return the licence
     */
    public Licence loadLicence(final File licenceFile) throws LicenceException {

        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(licenceFile, "Parameter licenceFile is missing!");

        Licence licence = null;

        try {

            // check input file
            if (!licenceFile.exists()) {
                throw new LicenceException(Formatter.format("Unable to resolve licence file '{}'!", new Object[]{licenceFile.getAbsolutePath()}));
            }

            final byte[] licenceData = readLicenceData(licenceFile, readPublicKey(licenceFile));
            licence = parseLicence(licenceData);

            // Unlike the overload taking a product code, the map key comes from the licence
            // content itself, so no expected code is checked.
            licences.put(licence.getProductCode(), licence);

        } catch (final LicenceException le) {
            final String message = Formatter.format("Unable to get licence. Reason: {}", new Object[]{le.getMessage()});
            log.error(message, le);
            throw le;
        } catch (final RuntimeException | IOException e) {
            final String message = Formatter.format("Unable to get licence. Reason: {}", new Object[]{e.getMessage()});
            log.error(message, e);
            throw new LicenceException(message, e);
        }

        return licence;
    }

    /**
     * Parses licence information from the given licence data.
     *
     * @param licenceData the licence data as byte array.
     * @return the licence
     */
    private Licence parseLicence(final byte[] licenceData) throws IOException, LicenceException {

        // Empty data is rejected before parsing, since an empty Properties object would only fail
        // later on the missing issue date.
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(licenceData, "Parameter licenceData is missing!");
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(licenceData.length > 0, "Parameter licenceData is empty!");

        final Properties properties = new Properties();

        Licence licence;

        // Properties.load(InputStream) decodes the decrypted bytes as ISO-8859-1 key=value lines.
        properties.load(new ByteArrayInputStream(licenceData));

        final String productCode = properties.getProperty("productCode");
        log.debug("Resolved licence information for product code '{}'", productCode);

        // resolve issue date and check
        Date issueDate = null;
        // The issue date is stored as milliseconds since the epoch, for example "1000" becomes one
        // second after 1970-01-01 UTC.
        String licenceIssue = properties.getProperty("issueDate");

        // StringUtils.isNumeric accepts digits only, so "-5" or "1.5" skip parsing and end in the
        // "not defined" error below rather than "Invalid issue date".
        if (!StringUtils.isEmpty(licenceIssue) && StringUtils.isNumeric(licenceIssue)) {
            try {
                // An all-digit string too long for a long, such as twenty nines, passes isNumeric
                // but makes parseLong throw, which is reported as an invalid issue date.
                issueDate = new Date(Long.parseLong(licenceIssue));
            } catch (final NumberFormatException e) {
                throw new LicenceException(Formatter.format("Invalid issue date '{}'.", new Object[]{licenceIssue}));
            }
        }

        // The issue date is mandatory but is never compared with the current time.
        if (issueDate == null) {
            throw new LicenceException("Issue date not defined in licence.");
        }

        // resolve expire date and check
        Date expireDate = null;
        String licenceExpire = properties.getProperty("expireDate");

        // A missing, empty or non-numeric expire date leaves expireDate null, so the licence is
        // built without an expiry.
        if (!StringUtils.isEmpty(licenceExpire) && StringUtils.isNumeric(licenceExpire)) {
            try {
                expireDate = new Date(Long.parseLong(licenceExpire));

                // This LicenceException is not caught by the NumberFormatException handler, so an
                // expired licence fails the whole parse and is never cached.
                if (expireDate.before(new Date())) {
                    throw new LicenceException(Formatter.format("Licence expired on {}.", new Object[]{DateFormat.getDateTimeInstance().format(expireDate)}));
                }

            } catch (final NumberFormatException e) {
                throw new LicenceException(Formatter.format("Invalid expire date '{}'.", new Object[]{licenceExpire}));
            }
        }

        // Features and applications are passed to Licence as raw strings; any splitting happens
        // inside Licence.
        final String features = properties.getProperty("features");
        final String applications = properties.getProperty("applications");

        // The full Properties object is handed over as well, so extra keys in the file remain
        // reachable through the licence.
        licence = new Licence(productCode, issueDate, expireDate, features, applications, properties);
        log.debug("Read new licence {}", licence.toString());

        return licence;
    }

    /**
     * Parses licence information from the given licence data.
     *
     * @param productCode the product code expected in the licence
     * @param licenceData the licence data as byte array.
     * @return the licence
     */
    private Licence parseLicence(final String productCode, final byte[] licenceData) throws IOException, LicenceException {

        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(productCode, "Parameter productCode is missing!");
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(licenceData, "Parameter licenceData is missing!");
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(licenceData.length > 0, "Parameter licenceData is empty!");

        final Properties properties = new Properties();

        Licence licence;

        properties.load(new ByteArrayInputStream(licenceData));

        log.debug("Resolved licence information for product code '{}'", productCode);


        // check the product code
        final String productCodeFromLicence = properties.getProperty("productCode");
        // A missing productCode property also fails here, since equals(null) is false, and the
        // message then shows the absent value.
        if (!productCode.equals(productCodeFromLicence)) {
            throw new LicenceException(Formatter.format("Invalid product code '{}'.", new Object[]{productCodeFromLicence}));
        }

        // resolve issue date and check
        Date issueDate = null;
        String licenceIssue = properties.getProperty("issueDate");

        if (!StringUtils.isEmpty(licenceIssue) && StringUtils.isNumeric(licenceIssue)) {
            try {
                issueDate = new Date(Long.parseLong(licenceIssue));
            } catch (final NumberFormatException e) {
                throw new LicenceException(Formatter.format("Invalid issue date '{}'.", new Object[]{licenceIssue}));
            }
        }

        if (issueDate == null) {
            throw new LicenceException("Issue date not defined in licence.");
        }

        // resolve expire date and check
        Date expireDate = null;
        String licenceExpire = properties.getProperty("expireDate");

        if (!StringUtils.isEmpty(licenceExpire) && StringUtils.isNumeric(licenceExpire)) {
            try {
                expireDate = new Date(Long.parseLong(licenceExpire));

                if (expireDate.before(new Date())) {
                    throw new LicenceException(Formatter.format("Licence expired on {}.", new Object[]{DateFormat.getDateTimeInstance().format(expireDate)}));
                }

            } catch (final NumberFormatException e) {
                throw new LicenceException(Formatter.format("Invalid expire date '{}'.", new Object[]{licenceExpire}));
            }
        }

        final String features = properties.getProperty("features");
        final String applications = properties.getProperty("applications");

        licence = new Licence(productCode, issueDate, expireDate, features, applications, properties);
        log.debug("Read new licence {}", licence.toString());

        return licence;
    }

    /**
     * Reads the public key from the PEM block of the licence file.
     *
     * @param licenceFile the licence file
     * @return the public key
     */
    private PublicKey readPublicKey(File licenceFile) throws LicenceException {

        // Opens the licence file separately from readLicenceData; each method closes its own
        // reader through try-with-resources.
        try (final BufferedReader reader = new BufferedReader(new FileReader(licenceFile));
             final PEMParser pemParser = new PEMParser(reader)) {

            // Only the first PEM object in the file is read, so the public key block must come
            // before anything else PEM-shaped.
            final PemObject pemObject = pemParser.readPemObject();

            if (pemObject == null) {
                final String message = Formatter.format("Unable to read public key from file '{}'. PemObject is null.", new Object[]{licenceFile});
                log.error(message);
                throw new LicenceException(message);
            }

            // The PEM content is treated as DER-encoded X.509 SubjectPublicKeyInfo, the content of
            // a "PUBLIC KEY" block.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pemObject.getContent());
            // Only RSA keys are accepted; a key of another algorithm makes generatePublic throw
            // InvalidKeySpecException, which is wrapped below.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(pubKeySpec);

        } catch (final NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            final String message = Formatter.format("Unable to read public key from file '{}'. Reason: {}", new Object[]{licenceFile, e.getMessage()});
            log.error(message, e);
            throw new LicenceException(message, e);
        }
    }

    /**
     * Reads licence data from the licence file.
     *
     * @param licenceFile the licence file
     * @param publicKey   the public key
     * @return the decrypted licence data
     */
    private byte[] readLicenceData(final File licenceFile, final PublicKey publicKey) throws LicenceException {

        // Expected layout: the PEM public key block, then either one Base64 line of RSA-encrypted
        // properties, or a line of the marker plus a Base64 RSA-encrypted AES key followed by a
        // Base64 line of AES-encrypted properties.
        try (final BufferedReader reader = new BufferedReader(new FileReader(licenceFile))) {

            String line;
            String data;

            // loop to the start of the data
            while (true) {
                // Skips lines until the key block ends; reaching end of file first means the file
                // holds no licence data.
                line = reader.readLine();

                if (line == null) {
                    throw new LicenceException("Licence data not found.");
                }

                // The end line must match exactly, so trailing spaces on that line make the search
                // run to end of file.
                if ("-----END PUBLIC KEY-----".equals(line)) {
                    break;
                }
            }

            // Only the single line straight after the key block is examined; a blank line there is
            // decoded as empty data instead of being skipped.
            data = reader.readLine();

            // Chooses the hybrid layout, since one RSA doFinal can decrypt at most one key-sized
            // block and larger licence data needs a symmetric layer.
            if (data.startsWith(symKeyMarker)) {

                // resolve the symmetric key
                byte[] encryptedKey = Base64.decode(data.substring(symKeyMarker.length()));

                // The transformation is only "RSA", so mode and padding are the provider's
                // defaults and must match those used when the file was produced.
                Cipher cipher = Cipher.getInstance("RSA");

                // Decrypting with the public key means only data made with the matching private
                // key yields valid padding; anything else throws BadPaddingException, which is
                // wrapped below.
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
                byte[] symKey = cipher.doFinal(encryptedKey);

                // The decrypted bytes become the AES key directly, so their length must be a valid
                // AES key size or init throws InvalidKeyException.
                SecretKeySpec secretKey = new SecretKeySpec(symKey, "AES");

                // resolve data
                byte[] encryptedData = Base64.decode(reader.readLine());

                // "AES" likewise uses the provider's default mode and padding, and this cipher is
                // given no IV.
                Cipher cipher2 = Cipher.getInstance("AES");
                cipher2.init(Cipher.DECRYPT_MODE, secretKey);
                return cipher2.doFinal(encryptedData);

            } else {

                // resolve data
                byte[] encryptedBytes = Base64.decode(data);


                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, publicKey);

                // The plain layout fits only data that fits in one RSA block.
                return cipher.doFinal(encryptedBytes);
            }

        } catch (LicenceException le) {
            // LicenceExceptions from this method are logged with the file name and rethrown
            // unchanged, so the load methods log them again with their own context.
            final String message = Formatter.format("Unable to read licence data file '{}'. Reason: {}", new Object[]{licenceFile, le.getMessage()});
            log.error(message, le);
            throw le;
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Every checked crypto and I/O failure is turned into a LicenceException that keeps
            // the original as its cause.
            final String message = Formatter.format("Unable to read licence data file '{}'. Reason: {}", new Object[]{licenceFile, e.getMessage()});
            log.error(message, e);
            throw new LicenceException(message, e);
        }
    }
}
