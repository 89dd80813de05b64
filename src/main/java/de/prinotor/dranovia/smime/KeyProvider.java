/*
 * Source of the card key id used when decrypting.
 */
package de.prinotor.dranovia.smime;

/**
 * Supplies the id of the card key used to decrypt.
 */
public interface KeyProvider {

  String getKeyId();
}
