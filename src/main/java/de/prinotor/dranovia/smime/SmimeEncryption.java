/*
 * Contract for S/MIME enveloping: encrypt wraps a part for every certificate in the address map,
 * and decrypt reverses this and returns the inner part.
 */
package de.prinotor.dranovia.smime;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.MimePart;

/**
 * Encrypts a MIME part into an S/MIME enveloped-data part for a set of recipients, and decrypts
 * such a part back into the part it carries.
 */
public interface SmimeEncryption {

  MimePart encrypt(MimePart part, Map<Address, X509Certificate> recipients);

  MimePart decrypt(MimePart encryptedPart);
}
