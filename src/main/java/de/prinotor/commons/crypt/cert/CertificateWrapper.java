/*
 * Holds one X.509 certificate in two forms at once: the JDK X509Certificate and the Bouncy Castle
 * X509CertificateHolder. Static factories obtain it from a file, from bytes, from a key store, or
 * from either form. The private constructors then build the other form from the same encoding, so
 * both fields describe one certificate. Getters read names and extensions through whichever form
 * offers them, and give null or an empty Optional when an extension is absent. The static helpers
 * also work on their own for parsing and conversion, and rethrow checked exceptions undeclared via
 * Lombok's SneakyThrows.
 */
package de.prinotor.commons.crypt.cert;

import de.prinotor.commons.util.io.JFileUtils;
import de.prinotor.commons.validate.Validator2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a X509 certificate.
 */
public class CertificateWrapper {

  private static final Logger logger = LoggerFactory.getLogger(CertificateWrapper.class);

  /**
   * JDK form; toString, hashCode and equals are based on this field alone.
   */
  private final X509Certificate certificate;

  // bouncy castle certificate -> more methods and a building block
  private final X509CertificateHolder holder;

  /**
   * Keeps the JDK certificate and builds the holder from its encoding. A failed conversion
   * surfaces from this constructor as the exception that toBouncyCastleHolder rethrows.
   */
  private CertificateWrapper(final X509Certificate cert) {
    certificate = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cert);
    holder = toBouncyCastleHolder(certificate);
  }

  /**
   * Mirror of the other constructor: keeps the holder and rebuilds the JDK certificate from the
   * holder's encoded bytes.
   */
  private CertificateWrapper(final X509CertificateHolder certHolder) {
    holder = Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certHolder);
    certificate = toJavaCertificate(holder);
  }

  public X509CertificateHolder getHolder() {
    return holder;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Parsed from the holder's extensions; null when the certificate carries no authority key
   * identifier.
   */
  public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
    return AuthorityKeyIdentifier.fromExtensions(getHolder().getExtensions());
  }

  /**
   * The OID string comes from CertificateExtension's toString. getExtensionValue returns the
   * extension wrapped in a DER OCTET STRING, so the hex also includes that wrapper's tag and
   * length bytes, not only the key id. The result is null when the extension is absent.
   */
  public String getAuthorityKeyIdHex() {
    final byte[] extensionValue = getCertificate().getExtensionValue(
        CertificateExtension.AuthorityKey_data.toString());
    return extensionValue == null ? null : Hex.toHexString(extensionValue);
  }

  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
    return SubjectKeyIdentifier.fromExtensions(getHolder().getExtensions());
  }

  /**
   * Same encoding as getAuthorityKeyIdHex, applied to the subject key identifier extension.
   */
  public String getSubjectKeyIdHex() {
    final byte[] extensionValue = getCertificate().getExtensionValue(
        CertificateExtension.SubjectKey_data.toString());
    return extensionValue == null ? null : Hex.toHexString(extensionValue);
  }

  public Principal getSubjectPrincipal() {
    return getCertificate().getSubjectDN();
  }

  public X500Name getSubjectName() {
    return getHolder().getSubject();
  }

  public Principal getIssuerPrincipal() {
    return getCertificate().getIssuerDN();
  }

  public X500Name getIssuerName() {
    return getHolder().getIssuer();
  }

  /**
   * fromExtensions yields null when the extension is missing; that case is logged as a warning and
   * mapped to an empty Optional.
   */
  public Optional<CertificatePolicies> getCertificatePolicies() {
    final CertificatePolicies certPolicies = CertificatePolicies
        .fromExtensions(getHolder().getExtensions());
    if (certPolicies == null) {
      logger.warn("Could not read the CertificatePolicies extension form the certificate");
      return Optional.empty();
    }
    return Optional.of(certPolicies);
  }

  public Optional<AdmissionSyntax> getAdmissionSyntax() {
    // The OID text from CertificateExtension must be a valid dotted OID, otherwise the
    // ASN1ObjectIdentifier constructor throws before any extension is read.
    final ASN1ObjectIdentifier admissionOid = new ASN1ObjectIdentifier(CertificateExtension.ADMISSION.toString());

    // extract the admission extension
    final Extensions extensions = getHolder().getExtensions();
    final ASN1Encodable admissionValue =extensions.getExtensionParsedValue(admissionOid);

    if (admissionValue == null) {
      logger.warn("Certificate do not have an Admission extension");
      return Optional.empty();
    }

    // getInstance throws when the value has the wrong ASN.1 structure; catching it here makes a
    // malformed extension give an empty Optional rather than an exception.
    try {
      return Optional.ofNullable(AdmissionSyntax.getInstance(admissionValue));
    } catch (RuntimeException ex) {
      logger.warn("Could not read the Admission extension form the certificate", ex);
      return Optional.empty();
    }
  }

  public Optional<AuthorityInformationAccess> getAuthorityInfoAccess() {
    // extract the access extension
    final Extensions extensions = getHolder().getExtensions();
    final ASN1Encodable authorityInfoAccess = extensions.getExtensionParsedValue(Extension.authorityInfoAccess);

    if (authorityInfoAccess == null) {
      logger.warn("Certificate do not have an AuthorityInformationAccess extension");
      return Optional.empty();
    }

    // Same pattern as getAdmissionSyntax: an absent extension and an unparseable one both give an
    // empty Optional, each with a logged warning.
    try {
      return Optional.ofNullable(AuthorityInformationAccess.getInstance(authorityInfoAccess));
    } catch (RuntimeException ex) {
      logger.warn("Could not read the AuthorityInformationAccess extension form the certificate", ex);
      return Optional.empty();
    }
  }

  /**
   * Parses the to-be-signed part from the JDK certificate's encoding; a
   * CertificateEncodingException from getTBSCertificate escapes undeclared through SneakyThrows.
   */
  @SneakyThrows
  public TBSCertificate getTbsCertificate() {
    final byte[] tbsEncoded = certificate.getTBSCertificate();
    return TBSCertificate.getInstance(tbsEncoded);
  }

  // //
  // because it is a java certificate, we cannot use the toJavaCertificate
  // //

  public static final CertificateWrapper fromFileName(String fileName) {
    // reading a certificate from file will result in java bytes...
    final X509Certificate certificate =loadFromFile(fileName);
    // Goes through loadFromFile, so the file contents get the same raw-then-Base64 parsing as
    // fromBytes.
    return new CertificateWrapper(certificate);
  }

  public static final CertificateWrapper fromBytes(byte[] rawCertificate) {
    return fromCertificate(parseBytes(rawCertificate));
  }

  public static final CertificateWrapper fromCertificate(X509Certificate jdkCertificate) {
    return new CertificateWrapper(jdkCertificate);
  }

  /**
   * Loads the whole key store from the file path, then takes the certificate stored under alias.
   * Key-store and algorithm failures, and a ClassCastException for a non-X.509 entry, become
   * IllegalArgumentException. IOException and CertificateException from load propagate as
   * declared. An unknown alias makes getCertificate return null, which then reaches the
   * constructor's null check.
   */
  public static final CertificateWrapper fromKeyStore(String keyStoreName,
      String keyStorePassword, String keyStoreType, String alias) throws IOException, CertificateException {
    final X509Certificate certificate;
    try {
      final KeyStore ks = KeyStore.getInstance(keyStoreType);
      try (InputStream keyStoreStream = new FileInputStream(keyStoreName)) {
        ks.load(keyStoreStream, keyStorePassword.toCharArray());
      }
      certificate = (X509Certificate) ks.getCertificate(alias);
    } catch (KeyStoreException | ClassCastException | NoSuchAlgorithmException ks2) {
      throw new IllegalArgumentException(ks2);
    }

    return new CertificateWrapper(certificate);
  }

  public static final CertificateWrapper fromHolder(X509CertificateHolder bouncyCastleCertificate) {
    return new CertificateWrapper(bouncyCastleCertificate);
  }


  // //
  // static util
  // //


  @SneakyThrows
  public static final X509Certificate loadFromFile(String fileName) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(fileName);
    logger.debug("Checking a certificate file (name=[{}]) ...", fileName);
    final Optional<byte[]> certData = JFileUtils.readBytes(fileName);
    logger.debug("... certificate data could be read from file (name=[{}])? [{}] ...", fileName,
        certData.isPresent());

    // JFileUtils reports unreadable data as an empty Optional; that case becomes an IOException,
    // thrown undeclared via SneakyThrows.
    if (certData.isPresent()) {
      return parseBytes(certData.get());
    } else {
      logger.error("... checking a certificate file [{}] failed!", fileName);
      throw new IOException("Could not read certificate data from file (name=[" + fileName + "])");
    }
  }

  @SneakyThrows
  public static final X509Certificate readFile(File certFile) {
    // Requires an existing, readable regular file before opening it, so those cases fail in the
    // validator rather than as an IOException. The stream is closed once readStream returns or
    // throws.
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(certFile);
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(certFile.isFile());
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(certFile.canRead());

    logger.debug("Opening a certificate file ...");
    try (InputStream inputStream = new FileInputStream(certFile)) {
      logger.debug("... certificate file opened successfully.");
      return readStream(inputStream);
    } catch (IOException e) {
      logger.error("... certificate file failed to open!", e);
      throw e;
    }
  }

  @SneakyThrows
  public static final X509Certificate parseBytes(byte[] rawCertificate) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(rawCertificate);
    logger.debug("Wrapping raw (certificate) data within a ByteArrayInputStream ...");
    try (InputStream inputStream = new ByteArrayInputStream(rawCertificate)) {
      logger.debug("... raw (certificate) data wrapped successfully.");
      return parseStream(inputStream);
    } catch (CertificateException | IOException e) {
      // base 64 decode it!
      final byte[] base64Decoded = Base64.getDecoder().decode(rawCertificate);

      try (InputStream inputStream2 = new ByteArrayInputStream(base64Decoded)) {
        logger.debug("... raw, base64 coded (certificate) data wrapped successfully.");
        return parseStream(inputStream2);
      } catch (IOException e1) {
        logger.error("... raw (certificate) data failed to wrap!", e);
        throw e;
      }
    }
  }

  @SneakyThrows
  public static final X509Certificate readStream(InputStream inputStream) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(inputStream);
    try {
      logger.debug("Based on an InputStream, a Java-X509Certificate will be created ...");
      final X509Certificate cert = parseStream(inputStream);
      logger.debug("... Java-X509Certificate created successfully.");
      return cert;
    } catch (CertificateException e) {
      logger.error("... Java-X509Certificate creation failed!", e);
      throw e;
    }
  }

  /**
   * Reads one certificate from the stream's current position with the JDK "X509" factory. A null
   * result is turned into a CertificateException, so callers never receive null.
   */
  private static final X509Certificate parseStream(InputStream inputStream) throws CertificateException {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(inputStream);
    final CertificateFactory instance = CertificateFactory.getInstance("X509");
    final X509Certificate cert = (X509Certificate) instance.generateCertificate(inputStream);
    if (cert == null) {
      throw new CertificateException("Failed to parse X509 certificate");
    }
    return cert;
  }

  @SneakyThrows
  public static final X509CertificateHolder toBouncyCastleHolder(
      X509Certificate javaCert) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(javaCert);
    try {
      logger.debug("Converting a Java X509 ccertificate into a BouncyCastle certificate ...");
      // Re-parses the JDK certificate's DER encoding, so the holder reflects exactly the same
      // bytes.
      final X509CertificateHolder bouncyHolder = new X509CertificateHolder(javaCert.getEncoded());
      logger.debug("... Java-to-BouncyCastle succeeded.");
      return bouncyHolder;
    } catch (CertificateEncodingException | IOException e) {
      // java certificate with encoding error
      logger.error("... Java-to-BouncyCastle conversion failed!", e);
      throw e;
    }
  }


  @SneakyThrows
  public static final X509Certificate toJavaCertificate(X509CertificateHolder bouncyCert) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(bouncyCert);
    try {
      logger.debug("Converting a BouncyCastle X509 ccertificate into a Java certificate ...");
      final CertificateFactory factory = CertificateFactory.getInstance("X509");
      // Goes through the encoded bytes rather than copying fields, so the JDK object is built from
      // the same encoding as the holder.
      final InputStream stream = new ByteArrayInputStream(bouncyCert.getEncoded());
      final X509Certificate jdkCert = (X509Certificate) factory.generateCertificate(stream);
      assert jdkCert != null;
      logger.debug("... BouncyCastle-to-Java succeeded.");
      return jdkCert;
    } catch (IOException | CertificateException e) {
      logger.error("... BouncyCastle-to-Java conversion failed!", e);
      throw e;
    }
  }


  @Override
  public String toString() {
    return certificate.toString();
  }

  @Override
  public int hashCode() {
    return certificate.hashCode();
  }

  /**
   * Compares only the JDK certificates; the holder is derived from the same encoding, so comparing
   * it as well would add nothing.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    CertificateWrapper other = (CertificateWrapper) obj;
    return certificate.equals(other.certificate);
  }
}
