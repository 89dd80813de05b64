/*
 * Contract for S/MIME signing: sign wraps a part in signed data, with or without its content, and
 * verify checks such a part and returns the content it carries.
 */
package de.prinotor.dranovia.smime;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimePart;

/**
 * Signs a MIME part into an S/MIME signed-data part, and verifies such a part, returning the part
 * it carries.
 */
public interface SmimeSignature {

  /**
   * @param recipients recipient addresses with their encryption certificates; they are attached to
   *     the signature as the recipient emails attribute
   */
  MimePart sign(MimePart part, boolean includeContent, Map<Address, X509Certificate> recipients);

  MimePart verify(MimePart signedPart, boolean isDetached);
}
