/*
 * Encrypts and decrypts the Base64 payload of a DocumentType as CMS enveloped data through
 * CmsUtils. Each result is a new document that copies ID, RefType, RefURI and SchemaRefs from the
 * input. For encryption, unprotected properties in the optional inputs become CMS unprotected
 * attributes, built from Base64 "CMSAttribute" elements. Both directions turn every exception into
 * a ConnectorException with E4001_INTERNAL, keeping the original message and cause.
 */
package de.prinotor.puppetry.controller.encryption;

import de.prinotor.commons.crypt.cms.CmsUtils;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Element;

@Deprecated
public class LegacyCmsEncryptor extends EncryptorBase {

	private static final String ENVELOPED_DATA = "enveloped-data";

	public LegacyCmsEncryptor(RuntimeConnector cxtData) {
		super(cxtData);
	}

	@Override
	public DocumentType encrypt(DocumentType document, EncryptDocument.OptionalInputs optionalInputs,
			List<X509Certificate> certificates) throws ConnectorException {
		final DocumentType response = new DocumentType();
		try {
			Attributes attributes = null;
			// attributes stays null when there are no optional inputs, no unprotected properties
			// or an empty property list, and null is then passed to CmsUtils.encrypt.
			if (optionalInputs != null) {
				PropertiesType uProps = optionalInputs.getUnprotectedProperties();
				if ((uProps != null) && !uProps.getProperty().isEmpty()) {
					attributes = buildAttributes(uProps);
				}
			}
			final byte[] cms =
					CmsUtils.encrypt(document.getBase64Data().getValue(), certificates, attributes);
			response.setID(document.getID());
			response.setRefType(document.getRefType());
			response.setRefURI(document.getRefURI());
			response.setSchemaRefs(document.getSchemaRefs());
			// The encrypted payload is always labelled "enveloped-data", whatever mime type the
			// input carried.
			response.setBase64Data(new Base64Data(cms, ENVELOPED_DATA));
			return response;
		} catch (Exception e) {
			// This also catches runtime exceptions and the IOException from buildAttributes, so
			// malformed attribute data surfaces as E4001_INTERNAL.
			throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
		}
	}

	/**
	 * Collects the Base64 encoded "CMSAttribute" elements of the unprotected properties.
	 */
	private Attributes buildAttributes(PropertiesType uProps) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Property property : uProps.getProperty()) {
			// Only DOM elements whose node name is exactly "CMSAttribute" and that have text are
			// used; other nodes are skipped. Each text is Base64-decoded and parsed as one ASN.1
			// object.
			if (property.getValue() != null) {
				for (Object any : property.getValue().getAny()) {
					if (!(any instanceof Element)) {
						continue;
					}
					Element e = (Element) any;
					if ("CMSAttribute".equals(e.getNodeName()) && (e.getTextContent() != null)) {
						v.add(ASN1Primitive.fromByteArray(Base64.decode(e.getTextContent())));
					}
				}
			}
		}
		// If no element matched, this returns an empty Attributes set rather than null.
		return new Attributes(v);
	}

	@Override
	public DocumentType decrypt(DocumentType document, X509Certificate enc,
			PrivateKey privateKey) throws ConnectorException {
		final DocumentType response = new DocumentType();
		try {
			final byte[] cleartext =
					CmsUtils.decrypt(document.getBase64Data().getValue(), enc, privateKey);
			response.setID(document.getID());
			response.setRefType(document.getRefType());
			response.setRefURI(document.getRefURI());
			response.setSchemaRefs(document.getSchemaRefs());
			// The cleartext keeps the mime type of the encrypted input document.
			response.setBase64Data(new Base64Data(cleartext, document.getBase64Data().getMimeType()));
			return response;
		} catch (Exception e) {
			throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
		}
	}

}
