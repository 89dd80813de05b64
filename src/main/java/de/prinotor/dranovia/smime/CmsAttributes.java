/*
 * Builds the CMS attribute that lists each recipient's email address together with the issuer and
 * serial number of the certificate the message is encrypted for. forRecipients walks the
 * address-to-certificate map once and DER-encodes one RecipientEmail per entry. It wraps them all
 * in a single-valued attribute under RECIPIENT_EMAILS, and emailAddress reduces each address to
 * its bare form.
 */
package de.prinotor.dranovia.smime;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Builds the CMS attributes of KOM-LE messages.
 */
public enum CmsAttributes {
  ;

  /**
   * id-recipient-emails: the recipient email addresses, each with the identifier of the certificate
   * the message is encrypted for.
   */
  public static final ASN1ObjectIdentifier RECIPIENT_EMAILS =
      new ASN1ObjectIdentifier("1.2.276.0.76.4.173");

  /**
   * The recipient emails attribute: one SEQUENCE OF RecipientEmail, where RecipientEmail is
   * SEQUENCE { emailAddress IA5String, rid RecipientIdentifier } and rid names the certificate by
   * issuer and serial number.
   */
  public static Attribute forRecipients(final Map<Address, X509Certificate> recipients)
      throws CertificateEncodingException {
    final ASN1EncodableVector recipientEmails = new ASN1EncodableVector();
    // Entries appear in the map's iteration order; an empty map yields an attribute that holds an
    // empty SEQUENCE.
    for (final Map.Entry<Address, X509Certificate> recipient : recipients.entrySet()) {
      // Re-encoding the certificate can fail with CertificateEncodingException, which ends the
      // method without an attribute.
      final JcaX509CertificateHolder certificate = new JcaX509CertificateHolder(recipient.getValue());
      final ASN1EncodableVector recipientEmail = new ASN1EncodableVector();
      recipientEmail.add(new DERIA5String(emailAddress(recipient.getKey())));
      recipientEmail.add(new RecipientIdentifier(
          new IssuerAndSerialNumber(certificate.getIssuer(), certificate.getSerialNumber())));
      recipientEmails.add(new DERSequence(recipientEmail));
    }
    // The attribute's value set holds exactly one element: the SEQUENCE OF all RecipientEmail
    // entries.
    return new Attribute(RECIPIENT_EMAILS, new DERSet(new DERSequence(recipientEmails)));
  }

  private static String emailAddress(final Address address) {
    // InternetAddress.toString would add the personal name
    return address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
  }
}
