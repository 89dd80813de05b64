/*
 * Signs and verifies MIME parts through a remote signature service, which does the CMS signing.
 * Local Bouncy Castle parsing is used only to pull the signed content out of verified data. sign
 * serializes the whole part into a single sign request, embeds the recipient addresses as a signed
 * attribute, and wraps the returned signature as an S/MIME signed-data attachment. verify sends
 * the part's content as a signature object and accepts only a VALID high-level result, then parses
 * the encapsulated content back into a MIME part. Signing needs the card handle from the
 * three-argument constructor; verify uses only service and context.
 */
package de.prinotor.dranovia.connector.smime;

import de.prinotor.commons.io.StreamUtil;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.smime.CmsAttributes;
import de.prinotor.dranovia.smime.SmimeSignException;
import de.prinotor.dranovia.smime.SmimeSignature;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignDocument;
import de.dranovia.ws.conn.signatureservice.v7.SignDocumentResponse;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.FaultMessage;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureServicePortType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.AnyType;
import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;
import oasis.names.tc.dss._1_0.core.schema.Properties;
import oasis.names.tc.dss._1_0.core.schema.PropertiesType;
import oasis.names.tc.dss._1_0.core.schema.Property;
import oasis.names.tc.dss._1_0.core.schema.SignatureObject;
import oasis.names.tc.dss_x._1_0.profiles.verificationreport.schema_.ReturnVerificationReport;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeSigner implements SmimeSignature {

	private static final Logger log = LoggerFactory.getLogger(SmimeSigner.class);

	private static final String contentType = "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=signed-data";
	private static final String cmsOid = "urn:ietf:rfc:5652";

	private final SignatureServicePortType service;
	private final ContextType context;
	private final String cardHandle;

	/**
	 * Service and context must be present. A null card handle is accepted here and rejected only
	 * when sign is called.
	 */
	public SmimeSigner(final SignatureServicePortType service, final ContextType context, final String cardHandle) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(service, "SignatureServicePortType parameter must not be null");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(context, "ContextType parameter must not be null");
		this.service = service;
		this.context = context;
		this.cardHandle = cardHandle;
	}

	public SmimeSigner(final SignatureServicePortType service, final ContextType context) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(service, "SignatureServicePortType parameter must not be null");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(context, "ContextType parameter must not be null");
		this.service = service;
		this.context = context;
		this.cardHandle = null;
	}

	/**
	 * Checked exceptions outside the catch list escape unchecked through SneakyThrows. Caught ones
	 * are logged and rewrapped as SmimeSignException.
	 */
	@Override
	@SneakyThrows
	public MimePart sign(final MimePart mp, final boolean includeContent, final Map<Address, X509Certificate> keyMap) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(cardHandle, "Card handle must not be null");

		try {
			// The recipient addresses travel as a base64-encoded DER CMS attribute. It is set as a
			// signed property of the request.
			final Attribute recipientAttribute = CmsAttributes.forRecipients(keyMap);
			final JAXBElement<String> element = new JAXBElement<>(new QName("CMSAttribute"), String.class,
					Base64.toBase64String(recipientAttribute.getEncoded()));

			PropertiesType properties = new PropertiesType();
			properties.getProperty()
					.add(new Property("RecipientEmailsAttribute", new AnyType().withAny(element)));

			final Properties signProperties = new Properties();
			signProperties.setSignedProperties(properties);

			final SignRequest.OptionalInputs opts = new SignRequest.OptionalInputs();
			opts.setSignatureType(cmsOid);
			// The signed content is requested inside the signature rather than detached. verify
			// relies on this when it reads the encapsulated content back out of the same bytes.
			opts.setIncludeEContent(true);
			opts.setProperties(signProperties);

			final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			mp.writeTo(outStream);

			DocumentType doc = new DocumentType();
			doc.setBase64Data(new Base64Data(outStream.toByteArray(), cmsOid));

			List<SignRequest> signReqList = new ArrayList<>();
			// A random UUID serves as the request id. Each call sends a batch of exactly one
			// request.
			signReqList.add(new SignRequest(opts, doc, true, UUID.randomUUID().toString()));

			final SignDocument signRequest = new SignDocument();
			signRequest.setContext(context);
			signRequest.setCardHandle(cardHandle);
			signRequest.setTvMode("NONE");
			signRequest.setSignRequest(signReqList);

			final SignDocumentResponse service_response = service.signDocument(signRequest);
			List<SignResponse> signResList = service_response.getSignResponse();
			// The service must answer with one response per request, here exactly one. A mismatch
			// fails the illegal-argument validator before the first response is read.
			Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(signReqList.size() == signResList.size());

			SignatureObject so = signResList.get(0).getSignatureObject();
			// Because the content was embedded, these signature bytes form the complete
			// signed-data object, which becomes the new part's content.
			final byte[] signedMessage = so.getBase64Signature().getValue();

			MimeBodyPart mbp = new MimeBodyPart();

			mbp.setContent(signedMessage, contentType);

				mbp.addHeader("Content-Type", contentType);
				mbp.addHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
				mbp.addHeader("Content-Description", "S/MIME Cryptographic Signed Data");
				mbp.addHeader("Content-Transfer-Encoding", "base64");

			return mbp;

		} catch(IOException | MessagingException | FaultMessage | CertificateEncodingException ex) {
			log.error("Unable to sign message. Reason: " + ex.getMessage(), ex);
			throw new SmimeSignException("Unable to sign message.", ex);
		}
	}

	@Override
	@SneakyThrows
	public MimePart verify(final MimePart mp, final boolean isDetached) {
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The content stream is used rather than writeTo, so only the decoded CMS bytes are
			// sent, without the MIME headers.
			StreamUtil.DEFAULT.copy(mp.getInputStream(), os);

			byte[] signedData = os.toByteArray();

			ExtendedSignatureObject so = new ExtendedSignatureObject();
			so.setBase64Signature(new Base64Signature(signedData, cmsOid));

			VerifyDocument verifyRequest = new VerifyDocument();
			verifyRequest.setContext(context);
			verifyRequest.setSignatureObject(so);
			// Revocation info is requested, plus a report with certificates, revocation values and
			// verifier. Only the high-level result is read from the response below.
			verifyRequest.setIncludeRevocationInfo(true);

			VerifyDocument.OptionalInputs opts = new VerifyDocument.OptionalInputs();
			verifyRequest.setOptionalInputs(opts);

			ReturnVerificationReport vrpt = new ReturnVerificationReport();
			vrpt.setExpandBinaryValues(true);
			vrpt.setIncludeCertificateValues(true);
			vrpt.setIncludeRevocationValues(true);
			vrpt.setIncludeVerifier(true);

			opts.setReturnVerificationReport(vrpt);

			final VerifyDocumentResponse verifyResponse = service.verifyDocument(verifyRequest);
			String highLevelResult = verifyResponse.getVerificationResult().getHighLevelResult();
			log.debug("VerificationResult: " + highLevelResult);
			// Any result other than exactly VALID is rejected, a null result included.
			if(!"VALID".equals(highLevelResult)) {
				log.error("Unable to verify message. Verification result: " + highLevelResult);
				throw new SmimeSignException("Unable to verify message.",
						new SignatureException("Verification result: " + highLevelResult));
			}

			ByteArrayOutputStream decoded = new ByteArrayOutputStream();
			// The signed content is extracted locally from the same bytes that were verified. The
			// returned part is parsed from that embedded content, headers and body, as sign
			// serialized it.
			new CMSSignedData(signedData).getSignedContent().write(decoded);

			byte[] decodedBytes = decoded.toByteArray();
			return new MimeBodyPart(new ByteArrayInputStream(decodedBytes));

		} catch(IOException | MessagingException | FaultMessage | CMSException ex) {
			log.error("Unable to verify message. Reason: " + ex.getMessage(), ex);
			throw new SmimeSignException("Unable to verify message.", ex);
		}
	}

}
