/*
 * Checks that an XML configuration file carries exactly one valid XML Signature made with the key
 * given at construction. validateFile reads and parses the file, findSignatureElement locates the
 * Signature element in the XML-DSig namespace, and validateSignature unmarshals and verifies it.
 * Failures reach the caller as IOException.
 */
package de.prinotor.puppetry.controller.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Security;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.xml.security.Init;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigSignatureValidator {

	private static final Logger log = LoggerFactory.getLogger(ConfigSignatureValidator.class);

	private static final String PROVIDER_NAME = "ApacheXMLDSig";

	/**
	 * The public key the configuration signature is validated against.
	 */
	private final PublicKey publicKey;

	/**
	 * Registers the Apache XML-DSig and Bouncy Castle providers and initialises the Apache XML
	 * security library only if that has not happened yet. These are JVM-wide, so the checks keep
	 * repeated construction from adding them twice. The provider name must match the one used in
	 * validateSignature.
	 */
	public ConfigSignatureValidator(PublicKey publicKey) {
		super();
		this.publicKey = publicKey;
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new XMLDSigRI());
		}
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (!Init.isInitialized()) {
			Init.init();
		}
	}

	/**
	 * This method validates the XML signature of the given file.
	 * 
	 * @param file
	 */
	public void validateFile(File file) throws IOException {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
			try {
				// Instantiate the document to be validated
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				// Enable namespaces
				dbf.setNamespaceAware(true);
				dbf.setValidating(false);

				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);

				// Create the DocumentBuilder
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The signature is looked up by namespace URI, so the namespace-aware setting
				// above is required. An IOException from parsing is not wrapped and reaches the
				// caller as is.
				Document document = db.parse(new ByteArrayInputStream(bytes));
				validateSignature(document);
			} catch (RuntimeException | ParserConfigurationException | SAXException | GeneralSecurityException
					| MarshalException | XMLSignatureException e) {
				// An invalid signature arrives here as IllegalStateException, and a missing or
				// duplicate Signature element as IllegalArgumentException. Both are caught as
				// RuntimeException and rethrown as IOException with the file path.
				log.error("Invalid signature for configuration [{}]", file.getAbsolutePath(), e);
				throw new IOException("Invalid signature for configuration [" + file.getAbsolutePath() + "]", e);
			}
		} catch (IOException exception) {
			throw exception;
		}

	}

	/**
	 * The validation context binds the public key to the found Signature node. validate then
	 * checks the signature value and its references, and a false result becomes an
	 * IllegalStateException.
	 */
	private void validateSignature(Document document)
			throws GeneralSecurityException, MarshalException, XMLSignatureException {
		final Node signatureElement = findSignatureElement(document);
		final DOMValidateContext validationContext = new DOMValidateContext(publicKey, signatureElement);

		final XMLSignature signature = XMLSignatureFactory.getInstance("DOM", PROVIDER_NAME)
				.unmarshalXMLSignature(validationContext);
		log.debug("Validating the XML Signature.");
		final boolean validity = signature.validate(validationContext);
		if (!validity) {
			log.error("The config signature is invalid!");
			throw new IllegalStateException("The config signature is invalid");
		}
	}

	/**
	 * Requires exactly one Signature element in the XML-DSig namespace anywhere in the document.
	 * Zero, or two or more, throw IllegalArgumentException, which is logged and rethrown.
	 */
	private Node findSignatureElement(Document document) {
		log.debug("Extracting the XML Signature element.");
		try {
			NodeList nodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (nodeList.getLength() == 0) {
				throw new IllegalArgumentException(
						"There is no XML Signatures element within the given config's DOM tree.");
			}
			if (nodeList.getLength() > 1) {
				throw new IllegalArgumentException(
						"There are more than one XML Signatures element within the given config's DOM tree.");
			}
			return nodeList.item(0);
		} catch (IllegalArgumentException exp) {
			log.error("The TSL's DOM tree does not hold a valid, single XML Signature element!", exp);
			throw exp;
		}
	}

}
