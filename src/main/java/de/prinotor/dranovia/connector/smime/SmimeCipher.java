/*
 * Encrypts and decrypts MIME parts by handing the CMS work to a remote encryption service. Each
 * part travels as a base64 document in a request built with the shared context. encrypt serializes
 * the whole part with its headers and returns the service's enveloped data as a new S/MIME
 * attachment part. decrypt sends the part's content and parses the returned bytes back into a MIME
 * part. Decryption needs the card handle, key provider and key reference from the five-argument
 * constructor; the two-argument one leaves them null, so an instance built with it can only
 * encrypt.
 */
package de.prinotor.dranovia.connector.smime;

import de.prinotor.commons.io.StreamUtil;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.smime.CmsAttributes;
import de.prinotor.dranovia.smime.KeyProvider;
import de.prinotor.dranovia.smime.SmimeEncryptException;
import de.prinotor.dranovia.smime.SmimeEncryption;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.KeyOnCardType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.FaultMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeCipher implements SmimeEncryption {

	private static final Logger log = LoggerFactory.getLogger(SmimeCipher.class);

	private static final String contentType = "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data";
	/**
	 * Used both as the requested output signature type and as the type of every base64 document
	 * sent.
	 */
	private static final String cmsOid = "urn:ietf:rfc:5652";

	private final EncryptionServicePortType service;
	private final ContextType context;

	/**
	 * Identifies the card holding the private key for decrypt. Key provider and key reference may
	 * be null there.
	 */
	private final String cardHandle;
	private final KeyProvider keyProvider;
	private final String keyReference;

	public SmimeCipher(final EncryptionServicePortType service, final ContextType context, final String cardHandle, final KeyProvider keyProvider, final String keyReference) {
		// Only service and context are checked here. A null card handle is accepted and rejected
		// only later, by decrypt.
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(service, "EncryptionServicePortType parameter must not be null");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(context, "ContextType parameter must not be null");
		this.service = service;
		this.context = context;
		this.cardHandle = cardHandle;
		this.keyProvider = keyProvider;
		this.keyReference = keyReference;
	}

	public SmimeCipher(final EncryptionServicePortType service, final ContextType context) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(service, "EncryptionServicePortType parameter must not be null");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(context, "ContextType parameter must not be null");
		this.service = service;
		this.context = context;
		this.cardHandle = null;
		this.keyProvider = null;
		this.keyReference = null;
	}

	/**
	 * Checked exceptions outside the catch list escape unchecked through SneakyThrows. Caught ones
	 * are logged and rewrapped as SmimeEncryptException.
	 */
	@Override
	@SneakyThrows
	public MimePart encrypt(final MimePart mp, final Map<Address, X509Certificate> keyMap) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(mp, "MimePart must not be null");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(keyMap, "Map of certificates by address must not be null");

		try {
			// The recipient addresses go into a CMS attribute. Its DER bytes travel base64-encoded
			// as the RecipientEmailsAttribute property of the request.
			final Attribute recipientAttribute = CmsAttributes.forRecipients(keyMap);
			final JAXBElement<String> element = new JAXBElement<>(new QName("CMSAttribute"), String.class,
					Base64.toBase64String(recipientAttribute.getEncoded()));

			PropertiesType properties = new PropertiesType();
			properties.getProperty()
					.add(new Property("RecipientEmailsAttribute", new AnyType().withAny(element)));

			// Each certificate in the map becomes one recipient key in DER form, in the map's
			// iteration order.
			List<byte[]> certList = new ArrayList<>();
			for(X509Certificate cert : keyMap.values()) {
				certList.add(cert.getEncoded());
			}

			EncryptDocument.RecipientKeys recipients = new EncryptDocument.RecipientKeys();
			recipients.setCertificate(certList);

			final EncryptDocument encRequest = new EncryptDocument();
			encRequest.setContext(context);
			encRequest.setOptionalInputs(new EncryptDocument.OptionalInputs(cmsOid, null, properties));
			encRequest.setRecipientKeys(recipients);
			// writeTo serializes the whole part, headers included, so the service encrypts a
			// complete MIME entity.
			final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			mp.writeTo(outStream);

			DocumentType doc = new DocumentType();
			doc.setBase64Data(new Base64Data(outStream.toByteArray(), cmsOid));
			encRequest.setDocument(doc);

			final EncryptDocumentResponse service_response = service.encryptDocument(encRequest);
			final byte[] encryptedDocument = service_response.getDocument().getBase64Data().getValue();

			MimeBodyPart mbp = new MimeBodyPart();

			// The enveloped bytes from the service become the content of a fresh part. The headers
			// below label it as a base64 attachment named smime.p7m.
			mbp.setContent(encryptedDocument, contentType);

				mbp.addHeader("Content-Type", contentType);
				mbp.addHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
				mbp.addHeader("Content-Description", "S/MIME Encrypted Message");
				mbp.addHeader("Content-Transfer-Encoding", "base64");

			return mbp;

		} catch(FaultMessage | IOException | MessagingException | CertificateEncodingException ex) {
			log.error("Unable to encrypt message. Reason: " + ex.getMessage(), ex);
			throw new SmimeEncryptException("Unable to encrypt message.", ex);
		}
	}

	@Override
	@SneakyThrows
	public MimePart decrypt(final MimePart mp) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(mp, "MimePart must not be null");
		// A cipher built without a card handle fails here, before any stream is read.
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cardHandle, "Card handle must not be null");

		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Unlike the writeTo in encrypt, getInputStream yields only the part's content with
			// its transfer encoding removed. As a result, only the CMS body is sent.
			StreamUtil.DEFAULT.copy(mp.getInputStream(), os);
			DocumentType doc = new DocumentType();
			doc.setBase64Data(new Base64Data(os.toByteArray(), cmsOid));

			final DecryptDocument decRequest = new DecryptDocument();
			decRequest.setContext(context);
			decRequest.setDocument(doc);
			// The key id comes from the provider when one was given. Otherwise null is sent
			// alongside the card handle and key reference.
			String kid = (keyProvider != null) ? keyProvider.getKeyId() : null;
			decRequest.setPrivateKeyOnCard(new KeyOnCardType(cardHandle, kid, keyReference));

			final DecryptDocumentResponse service_response = service.decryptDocument(decRequest);
			final byte[] decryptedDocument = service_response.getDocument().getBase64Data().getValue();

			// The decrypted bytes are parsed as a full MIME entity, headers and body, matching the
			// complete part that encrypt serialized.
			ByteArrayInputStream mpBais = new ByteArrayInputStream(decryptedDocument);
			return new MimeBodyPart(mpBais);

		} catch(IOException | MessagingException | FaultMessage ex) {
			log.error("Unable to decrypt message. Reason: " + ex.getMessage(), ex);
			throw new SmimeEncryptException("Unable to decrypt message.", ex);
		}
	}

}
