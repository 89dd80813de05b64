/*
 * Contract for connector document encryption in both directions. Subclasses implement encrypt and
 * decrypt and report failures as ConnectorException. Each instance is constructed around one
 * runtime connector.
 */
package de.prinotor.puppetry.controller.encryption;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Base of the document encryptors: encrypts a document for a list of recipients and decrypts it
 * with a recipient's key.
 */
public abstract class EncryptorBase {

	private final RuntimeConnector connector;

	public EncryptorBase(RuntimeConnector connector) {
		this.connector = connector;
	}

	public abstract DocumentType encrypt(DocumentType document, EncryptDocument.OptionalInputs optionalInputs,
			List<X509Certificate> certificates) throws ConnectorException;

	public abstract DocumentType decrypt(DocumentType document, X509Certificate enc, PrivateKey privateKey)
			throws ConnectorException;
}
