/*
 * Simulates the connector's EncryptDocument and DecryptDocument answers. It finds the single card
 * addressed by the request context and reads its QES configuration. The configured answer selects
 * no response, a response built from a sample file, or a ConnectorException carrying the
 * configured error. The caller's document payload never enters a response: only its ID, RefType
 * and RefURI are echoed. The content always comes from sample files in a DeencryptedFiles folder
 * under the configuration directory. Encryption targets the card's C_ENC certificate, read through
 * the supplied CardCertificateService.
 */
package de.prinotor.puppetry.controller.encryption;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.crypt.cms.CmsUtils;
import de.prinotor.puppetry.controller.CardCertificateService;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.cardlookup.CardLookup;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OutputEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatedDocumentCrypto
{
	private static final Logger LOG = LoggerFactory.getLogger(SimulatedDocumentCrypto.class);

	private final RuntimeConnector connector;

	public static final String CMS_SAMPLE_FILE = "cmsFile.txt";

	public static final String S_MIME_SAMPLE_FILE = "S_MIME.eml";

	public static final String XML_SAMPLE_FILE = "xmlFile.xml";

	private static final String ENVELOPED_DATA = "enveloped-data";

	public SimulatedDocumentCrypto(RuntimeConnector cxtData)
	{
		connector = cxtData;
	}

	/**
	 * @throws ConnectorException
	 */
	public DocumentType encryptDocument(
		final ContextType request,
		final DocumentType document,
		final CardCertificateService cardCertificateService) throws ConnectorException
	{
		LOG.debug("encryptDocument({}, {})...", request, document);
		DocumentType response = null;

		final PluggedCard card = CardLookup.findSingleCard(request, connector, Optional.empty());
		// The certificate is read before the QES data is checked, so certificate failures surface
		// even when no simulated answer is configured.
		final X509Certificate cert = loadCertificate(card.getCardHandle(), cardCertificateService);
		final QesData cardData = CardLookup.getQesData(card);

		// Unmock the answer to be sent from the connector.
		if (cardData == null)
		{
			throw new ConnectorException(ConError.E4001_INTERNAL, "Keine g\u00fcltige Auswahl f\u00fcr die "
				+ "simulierte EncryptDocument-Antwort.");
		}
		// Every successful branch encrypts a sample file, not the caller's document; the document
		// only supplies the reference fields.
		switch (cardData.getEncryptDocument())
		{
			case NO_ANSWER:
				// NO_ANSWER makes the method return null instead of throwing, so callers must
				// handle a null response.
				response = null;
				break;
			case BINAER_DOCUMENT:
				response = encryptCmsDocument(document, cert);
				break;
			case S_MIME_MESSAGE:
				response = encryptSmime(document, cert);
				break;
			case XML_DOCUMENT:
				response = encryptXmlDocument(document, XML_SAMPLE_FILE, cert);
				break;
			/*
			 * Error scenarios are present in the QesData. Roll it up from there...
			 */
			case E4000:
			// Each of these configured values carries its own ConError, which is thrown as is
			// without an extra message.
			case E4001:
			case E4004:
			case E4005:
			case E4006:
			case E4010:
			case E4011:
			case E4012:
			case E4014:
			case E4058:
			case E4103:
			case E4104:
			case E4105:
			case E4200:
			{
				throw new ConnectorException(cardData.getEncryptDocument().getConError());
			}
			// Any configured value without its own branch here is reported as E4001_INTERNAL.
			default:
			{
				throw new ConnectorException(ConError.E4001_INTERNAL, "Keine g\u00fcltige Auswahl f\u00fcr die "
					+ "simulierte EncryptDocument-Antwort.");
			}
		}

		return response;
	}

	public DocumentType decryptDocument(final ContextType cxtData, DocumentType document) throws ConnectorException
	{
		LOG.debug("decryptDocument({}, {})...", cxtData, document);
		final PluggedCard card = CardLookup.findSingleCard(cxtData, connector, Optional.empty());
		final QesData cardData = CardLookup.getQesData(card);
		DocumentType response = null;

		// Unmock the answer to be sent from the connector.
		if (cardData == null)
		{
			throw new ConnectorException(ConError.E4001_INTERNAL, "Keine g\u00fcltige Auswahl f\u00fcr die "
				+ "simulierte DecryptDocument-Antwort.");
		}
		switch (cardData.getDecryptDocument())
		{
			case NO_ANSWER:
				response = null;
				break;
			// CMS_DOCUMENT returns the plain CMS sample bytes; the incoming encrypted data is not
			// decrypted.
			case CMS_DOCUMENT:
				response = buildCmsDocument(document);
				break;
			case S_MIME_MESSAGE:
				response = buildSmimeSampleDocument(document);
				break;
			case XML_DOCUMENT:
				response = buildXmlDocument(document, XML_SAMPLE_FILE);
				break;
			/*
			 * Error scenarios are present in the QesData. Roll it up from there...
			 */
			case E4000:
			case E4001:
			case E4004:
			case E4005:
			case E4006:
			case E4010:
			case E4011:
			case E4012:
			case E4014:
			// The error list for decryption differs from the one for encryption, so a new error
			// constant needs a branch in each switch where it should be thrown.
			case E4069:
			case E4079:
			case E4085:
			case E4093:
			case E4094:
			case E4103:
			case E4104:
			case E4106:
			case E4107:
			case E4201:
			case E4058:
			{
				throw new ConnectorException(cardData.getDecryptDocument().getConError());
			}
			default:
			{
				throw new ConnectorException(ConError.E4001_INTERNAL, "Keine g\u00fcltige Auswahl f\u00fcr die "
					+ "simulierte DecryptDocument-Antwort.");
			}
		}
		return response;
	}


	/**
	 * Reads the whole sample with the platform default charset and re-encodes it the same way. A
	 * missing or unreadable file is only logged and yields an empty array, so the response then
	 * carries an empty payload instead of failing.
	 */
	private byte[] loadSample(final String filename)
	{
		String text = null;
		final File sample = new File(sampleDirectory() + File.separator + filename);
		try
		{
			text = FileUtils.readFileToString(sample, Charset.defaultCharset());
		} catch (final IOException ex)
		{
			LOG.error("Sample file could not be loaded: {}", filename, ex);
		}
		return (text != null ? text.getBytes() : new byte[0]);
	}

	/**
	 * The path is rebuilt from the ConfigurationManager singleton on each call, so it follows the
	 * current configuration directory.
	 */
	private String sampleDirectory()
	{
		// Resolves to <configDir>/dranovia/<QES folder>/DeencryptedFiles.
		return ConfigurationManager.getInstance().getConfigDir().getAbsolutePath() + File.separator + "dranovia"
			+ File.separator + Application.QES.getFoldername() + File.separator + "DeencryptedFiles";
	}

	/**
	 * A ConnectorException from the certificate service is rethrown unchanged to keep its specific
	 * error. Any other failure, such as DER parsing, becomes E4001_INTERNAL.
	 */
	private X509Certificate loadCertificate(final String cardHandle,
		final CardCertificateService cardCertificateService) throws ConnectorException
	{
		try
		{
			final byte[] x509Der = cardCertificateService.readCertificate(cardHandle, CertRefEnum.C_ENC)
				.getX509Certificate();
			return CertificateWrapper.fromBytes(x509Der).getCertificate();
		} catch (final ConnectorException ex)
		{
			throw ex;
		} catch (final Exception ex)
		{
			throw new ConnectorException(ConError.E4001_INTERNAL, ex.getMessage(), ex);
		}
	}

	/**
	 * Build a {@link DocumentType} from the CMS sample
	 *
	 * @param request
	 *            with requested ID and type to return in the response
	 * @return the built document
	 */
	private DocumentType buildCmsDocument(final DocumentType request)
	{
		// The sample gets no mime type, and SchemaRefs are not copied from the request.
		final DocumentType document = new DocumentType();

		final Base64Data base64Data = new Base64Data();
		base64Data.setValue(loadSample(CMS_SAMPLE_FILE));

		document.setBase64Data(base64Data);
		document.setID(request.getID());
		document.setRefType(request.getRefType());
		document.setRefURI(request.getRefURI());

		return document;
	}

	private DocumentType encryptCmsDocument(DocumentType request, X509Certificate cert) throws ConnectorException
	{
		final DocumentType response = new DocumentType();
		// The only recipient is the card's encryption certificate, and null is passed for the
		// unprotected attributes.
		final List<X509Certificate> certList = new ArrayList<>();
		certList.add(cert);
		byte[] responseData = null;

		try
		{
			responseData = CmsUtils.encrypt(loadSample(CMS_SAMPLE_FILE), certList, null);
		} catch (final Exception ex)
		{
			LOG.error("Error when encrypting CMS document {}.", CMS_SAMPLE_FILE, ex);
			throw new ConnectorException(ConError.E4001_INTERNAL, ex.getMessage(), ex);
		}
		response.setID(request.getID());
		response.setRefType(request.getRefType());
		response.setRefURI(request.getRefURI());
		// The CMS result is labelled "enveloped-data", as in the other CMS responses.
		response.setBase64Data(new Base64Data(responseData, ENVELOPED_DATA));
		return response;
	}

	/**
	 * Build a {@link DocumentType} from the S/MIME sample
	 *
	 * @param request
	 *            with requested ID and type to return in the response
	 * @return the built document
	 */
	private DocumentType buildSmimeSampleDocument(final DocumentType request)
	{
		final DocumentType document = new DocumentType();

		document.setID(request.getID());
		document.setRefType(request.getRefType());
		document.setRefURI(request.getRefURI());

		// This requires the request to carry Base64Data, because its mime type is echoed onto the
		// S/MIME sample.
		final String mimeType = request.getBase64Data().getMimeType();
		document.setBase64Data(new Base64Data(loadSample(S_MIME_SAMPLE_FILE), mimeType));

		return document;
	}

	private DocumentType encryptSmime(DocumentType request, X509Certificate cert) throws ConnectorException
	{
		final DocumentType response = new DocumentType();

		try
		{
			final SMIMEEnvelopedGenerator encgen = new SMIMEEnvelopedGenerator();
			// The key-transport recipient is built on the card certificate and needs a JCA
			// provider registered under the name "BC".
			encgen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));

			// JavaMail MimeMessage accepts a null session; here messages are only parsed and
			// written, never sent.
			final Session session = null;

			final byte[] originalSmimeData = loadSample(S_MIME_SAMPLE_FILE);
			final ByteArrayInputStream bais = new ByteArrayInputStream(originalSmimeData);
			final MimeMessage originalMime = new MimeMessage(session, bais);
			final MimeMessage encryptedMimeMsg = new MimeMessage(session);
			// These headers describe the outer message as an S/MIME enveloped attachment named
			// smime.p7m.
			encryptedMimeMsg.setHeader("Content-Transfer-Encoding", "base64");
			encryptedMimeMsg.setHeader("Content-Type",
				"application/pkcs7-mime; smime-type=enveloped-data;name=smime.p7m");
			encryptedMimeMsg.addHeaderLine("Content-Disposition: attachment; filename=smime.p7m");
			encryptedMimeMsg.setSubject("Verschl\u00fcsselte Nachricht", "UTF-8");
			// Content is encrypted with AES-256-GCM, and the content key is wrapped for the
			// certificate's public key.
			final OutputEncryptor output =
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_GCM).build();
			// The whole parsed sample message, headers included, becomes the encrypted inner
			// content.
			final MimeBodyPart encryptedPart = encgen.generate(originalMime, output);
			encryptedMimeMsg.setContent(encryptedPart.getContent(), encryptedPart.getContentType());
			// saveChanges must run after setContent and before writeTo so that the written headers
			// match the new content.
			encryptedMimeMsg.saveChanges();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			encryptedMimeMsg.writeTo(baos);

			response.setID(request.getID());
			response.setRefType(request.getRefType());
			response.setRefURI(request.getRefURI());
			// The serialized MIME message is returned as "application/pkcs7-mime" data.
			response.setBase64Data(new Base64Data(baos.toByteArray(), "application/pkcs7-mime"));
			return response;
		} catch (RuntimeException | MessagingException | IOException | SMIMEException
		| CMSException | CertificateEncodingException e)
		{
			// Runtime, MIME, IO, S/MIME, CMS and certificate encoding errors all become
			// E4001_INTERNAL with the original cause.
			LOG.error("Error when encrypting SMIME message:", e);
			throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
		}
	}

	private DocumentType buildXmlDocument(DocumentType request, String xmlSampleFile)
	{
		final DocumentType document = new DocumentType();
		document.setID(request.getID());
		document.setRefType(request.getRefType());
		document.setRefURI(request.getRefURI());
		// The XML sample goes into the Base64XML field, not Base64Data.
		document.setBase64XML(loadSample(xmlSampleFile));
		return document;
	}

	private DocumentType encryptXmlDocument(DocumentType request, String inputFileName,
		X509Certificate cert) throws ConnectorException
	{
		DocumentType response = new DocumentType();
		response.setID(request.getID());
		response.setRefType(request.getRefType());
		response.setRefURI(request.getRefURI());

		final List<X509Certificate> certList = new ArrayList<>();
		certList.add(cert);
		byte[] responseData = null;

		try
		{
			// The XML sample is CMS-encrypted for the single certificate, and the CMS bytes are
			// then placed in the Base64XML field.
			responseData = CmsUtils.encrypt(loadSample(inputFileName), certList, null);
		} catch (final Exception ex)
		{
			LOG.error("Error when encrypting xml document {}.", inputFileName, ex);
			throw new ConnectorException(ConError.E4001_INTERNAL, ex.getMessage(), ex);
		}

		// Without result bytes, the response carries only the echoed reference fields.
		if (responseData != null)
		{
			response.setBase64XML(responseData);
		}

		return response;
	}

}
