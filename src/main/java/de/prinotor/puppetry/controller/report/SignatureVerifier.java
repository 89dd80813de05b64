/*
 * Validates signed files and classifies signing-service responses as enveloping, enveloped or
 * detached. verifySignatures passes the signed bytes, plus optional detached content, to a DSS
 * validator. It then joins the detailed report, the diagnostic data and the validator's
 * AdvancedSignature list by signature id to build one VerificationResult2 per signature.
 * resolveVariant checks the SignResponse: without a document-with-signature it needs a signature
 * object, otherwise it parses the signed XML up to three times through the XPath helpers, each
 * with a freshly built DOM parser. The class holds no mutable state and its methods are static.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.verification.SignatureVariant;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import eu.europa.esig.dss.spi.QcStatementUtils;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.cades.validation.CAdESSignature;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.executor.ValidationLevel;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.SignaturePolicy;
import eu.europa.esig.dss.xades.validation.XAdESSignature;
import eu.europa.esig.dss.policy.jaxb.ConstraintsParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.reference.ReferenceSubTreeData;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SignatureVerifier
{
	private static final Logger log = LoggerFactory.getLogger(SignatureVerifier.class);
	private final static String qcComplianceOid = "0.4.0.1862.1.1";

	private SignatureVerifier()
	{
		// hide class
	}

	/**
	 * Returns one result per signature id in the DSS detailed report, in report order. filesetId
	 * is copied unchanged into each result, and detachedFile may be null when the signature file
	 * carries its own content.
	 */
	public static List<VerificationResult2> verifySignatures(byte[] signedFile, byte[] detachedFile, String filesetId)
	{
		List<VerificationResult2> results = new ArrayList<>();

		// load the signature file into a DSS InMemoryDocument
		InMemoryDocument doc = new InMemoryDocument(signedFile);

		// get & set certificate verifier
		CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();

		// get the validator of the signed document
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(doc);
		// ARCHIVAL_DATA is the widest DSS validation level, so validation data is collected up to
		// the archival stage.
		validator.setValidationLevel(ValidationLevel.ARCHIVAL_DATA);

		// set the certificateVerifiers to the validator
		validator.setCertificateVerifier(certificateVerifier);

		// set the detached document, if one is given
		if (detachedFile != null)
		{
			// The detached content lets DSS recompute digests over data that isn't stored inside
			// the signature file.
			List<DSSDocument> detachedDocs = new ArrayList<>();
			InMemoryDocument inMemoryDocument = new InMemoryDocument(detachedFile);
			detachedDocs.add(inMemoryDocument);

			validator.setDetachedContents(detachedDocs);
		}

		// start validation
		Reports reports = validator.validateDocument(new ConstraintsParameters());

		// get all signatures
		List<AdvancedSignature> advSignatures = validator.getSignatures();

		// for each signature, fill a verification result object with the correct values.
		for (final String sighatureId : reports.getDetailedReport().getSignatureIds())
		{
			// Empty when no object in advSignatures has this id; the fields derived from it below
			// then stay null or false.
			Optional<AdvancedSignature> sig = advSignatures.stream().filter(si -> si.getId().equals(sighatureId)).findFirst();
			final Indication indication = reports.getDetailedReport().getFinalIndication(sighatureId);

			boolean isValid = indication == Indication.TOTAL_PASSED;
			// Provisional signer name: the RFC 2253 subject, such as "CN=Signer,C=DE", of the
			// first certificate in the signature's list, or null. Counter-signatures keep this
			// value, while others replace it with the signing certificate's subject below.
			String signerFullName = sig.map(AdvancedSignature::getCertificates).map(Collection::stream).map(Stream::findFirst)
					.flatMap(x -> x).map(c -> c.getSubject().getPrincipal()).map(s -> s.getName(X500Principal.RFC2253)).orElse(null);
			Date timeStamp = sig.map(AdvancedSignature::getSigningTime).orElse(null);
			SignaturePolicy policyId = null;
			String referenceContent = null;
			byte[] binarySignature = null;
			boolean isQCCompilant = false;
			SignatureWrapper sigWrapper = reports.getDiagnosticData().getSignatureById(sighatureId);
			CertificateToken cert = null;
			// Counter-signatures skip this block, so their validity rests on the final indication
			// alone and cert stays null.
			if (!sigWrapper.isCounterSignature())
			{
				// Besides TOTAL_PASSED, the diagnostic data's cryptographic check of the signature
				// value must also pass.
				isValid = indication == Indication.TOTAL_PASSED && sigWrapper.isSignatureValid();

				try
				{
					// Any RuntimeException here is caught below and only logged, for example
					// NoSuchElementException when sig is empty. The name then stays provisional
					// and isQCCompilant stays false.
					cert = sig.get().getSigningCertificateToken();
					signerFullName = cert.getSubject().getPrincipal().getName(X500Principal.RFC2253);
					// null when the certificate carries no QC statements
					var statements = QcStatementUtils.getQcStatements(cert);
					if (statements != null && statements.isQcCompliance())
					{
						isQCCompilant = true;
					}
				} catch (RuntimeException ex)
				{
					// the signer certificate could not be read, only log a warning.
					log.warn("Could not extract SignerCert from signature", ex);
				}
			}
			// get fields of different signature containers CAdES, XAdES.
			if (sig.orElse(null) instanceof CAdESSignature)
			{
				// For CAdES, binarySignature is the raw signature value of the first
				// SignerInformation returned by the store's iterator. Any further signers are
				// ignored.
				CMSSignedData signature = ((CAdESSignature) sig.get()).getCmsSignedData();
				SignerInformationStore signerInfos = signature.getSignerInfos();
				if (!signerInfos.getSigners().isEmpty())
				{
					SignerInformation overallSignature = signerInfos.getSigners().iterator().next();
					binarySignature = overallSignature.getSignature();
				}
			} else if (sig.orElse(null) instanceof XAdESSignature)
			{
				XAdESSignature xAdESSignature = ((XAdESSignature) sig.get());
				SignaturePolicy sp = xAdESSignature.getSignaturePolicy();
				// Only XAdES signatures supply a policy, which is later stored by its identifier.
				policyId = sp;
				// DSS returns the SignatureValue already Base64-decoded.
				binarySignature = xAdESSignature.getSignatureValue();

				// decode the base64 text content of the referenced subtrees
				for (Reference reference : xAdESSignature.getReferences())
				{
					try
					{
						// Only subtree references yield ReferenceSubTreeData. Other kinds throw
						// ClassCastException and are skipped by the catch, as is a missing root or
						// child (NullPointerException).
						ReferenceSubTreeData referenceData = (ReferenceSubTreeData) reference.getReferenceData();
						Node firstChild = referenceData.getRoot().getChildNodes().item(0);
						if (firstChild.getNodeValue() != null && StringUtils.isNotEmpty(firstChild.getNodeValue().trim()))
						{
							// Whitespace is stripped first because the basic decoder rejects it,
							// e.g. "SGVs\nbG8=" becomes "SGVsbG8=" and decodes to "Hello". Each
							// decodable reference overwrites the previous one, so the last wins.
							// The bytes become a String in the platform default charset.
							referenceContent = new String(Base64.getDecoder().decode(firstChild.getNodeValue().replaceAll("\\s", "")));
						}
					} catch (ClassCastException | NullPointerException | IllegalArgumentException ex)
					{
						// reference without decodable subtree content, skip it
					}
				}
			}

			// cert is null for counter-signatures, and also when the certificate lookup above
			// failed before cert was assigned.
			VerificationResult2 report = new VerificationResult2(sighatureId, signerFullName, isValid, timeStamp,
					binarySignature, filesetId, cert);
			report.setQcCompliant(isQCCompilant);
			if (policyId != null)
			{
				report.setPolicy(policyId.getIdentifier());
			}

			// save the SignedData
			sig.map(s -> s instanceof CAdESSignature ? (CAdESSignature) s : null).map(CAdESSignature::getCmsSignedData)
					.ifPresent(report::setCms);
			// Stays null unless an XAdES reference held decodable Base64 text.
			report.setReferenceContent(referenceContent);
			results.add(report);
		}
		return results;
	}

	/**
	 * Decides where the signature sits. If no document content came back, the signature object
	 * carries it (ENVELOPING). Otherwise the signature pointer and the first Reference choose
	 * between ENVELOPED and DETACHED. Every inconsistent combination throws
	 * IllegalArgumentException with the response in the message.
	 */
	public static SignatureVariant resolveVariant(final SignResponse signResponse)
	{
		SignatureVariant result;

		// Empty means neither XML nor binary document content came back, which leaves the
		// signature object as the only place the signature can be.
		if (isDocumentWithSignatureEmpty(signResponse))
		{
			if (signResponse.getSignatureObject() != null)
			{
				result = SignatureVariant.ENVELOPING;
			} else
			{
				throw new IllegalArgumentException(
						Formatter.format("Unable to resolve SignatureVariant of enveloping signature, signResponse={}", signResponse));
			}
		} else
		{
			// A SignaturePtr is required; without it nothing ties the signature to the returned
			// document.
			if (signResponse.getSignatureObject() != null && signResponse.getSignatureObject().getSignaturePtr() != null)
			{
				final DocumentType documentWithSignature = signResponse.getOptionalOutputs().getDocumentWithSignature();
				final ExtendedSignatureObject signatureObject = signResponse.getSignatureObject();

				if (signatureObject.getSignaturePtrWhichDocument() != null && !signatureObject.getSignaturePtrWhichDocument().isBlank())
				{
					// The pointer must name the returned document by its ID; a mismatch is
					// rejected rather than searched for elsewhere.
					if (!signatureObject.getSignaturePtrWhichDocument().equals(documentWithSignature.getID()))
					{
						throw new IllegalArgumentException(Formatter.format(
								"SignaturePointer.WhichDocument does not reference DocumentWithSignature, signResponse={}", signResponse));
					}
					// The XPath must be present but is not evaluated; the helpers below locate the
					// Signature with their own expressions.
					if (signatureObject.getSignaturePtr().getXPath() == null)
					{
						throw new IllegalArgumentException(
								Formatter.format("SignaturePointer.XPath has not to be null, signResponse={}", signResponse));
					}
					// Despite its name, base64XML is handed to the parser directly as XML document
					// bytes.
					final String refId = extractReferenceUri(documentWithSignature.getBase64XML());
					// Under XML Signature rules an empty URI references the whole document, so the
					// signature lies inside what it signs. Otherwise the signature counts as
					// enveloped only if the element with that id has a ds:Signature child.
					// Example: URI "#doc-1" with <x id="doc-1"><ds:Signature/></x> gives
					// ENVELOPED, and without that child it gives DETACHED.
					if (refId.isEmpty() || containsSignatureForId(refId, documentWithSignature.getBase64XML()))
					{
						// An enveloped signature must exclude itself through its first transform,
						// since its digest covers the document that contains it.
						if (!hasEnvelopedTransform(documentWithSignature.getBase64XML()))
						{
							throw new IllegalArgumentException(Formatter
									.format("First transformation step is invalid for enveloped signature, signResponse={}", signResponse));
						}
						result = SignatureVariant.ENVELOPED;
					} else
					{
						// A detached reference, by contrast, must not begin with that transform.
						if (hasEnvelopedTransform(documentWithSignature.getBase64XML()))
						{
							throw new IllegalArgumentException(Formatter.format(
									"First transformation step is invalid for detached signature, signResponse={}", signResponse));
						}
						result = SignatureVariant.DETACHED;
					}
				} else
				{
					throw new IllegalArgumentException(
							Formatter.format("SignaturePointer.WhichDocument has not to be null, signResponse={}", signResponse));
				}
			} else
			{
				throw new IllegalArgumentException(Formatter
						.format("Unable to resolve SignatureVariant of detached/enveloped signature, signResponse={}", signResponse));
			}
		}
		return result;
	}

	/**
	 * Extract the first Reference/@URI within the Signature/SignedInfo element.
	 *
	 * @param base64XML The signed XML document.
	 * @return The Reference/@URI value without a leading '#'.
	 */
	private static String extractReferenceUri(byte[] base64XML)
	{
		try
		{
			DocumentBuilder builder = newSecureDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(base64XML));
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// The [1] predicate applies within each SignedInfo, so a document with two Signature
			// elements yields two nodes and is rejected by the count check.
			String expression = "//*[local-name()='Signature']/*[local-name()='SignedInfo']/*[local-name()='Reference'][1]" + "/@URI";
			XPathExpression xPathExpression = xpath.compile(expression);

			NodeList evaluated = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
			if (evaluated.getLength() == 0)
			{
				throw new IllegalArgumentException(Formatter.format("No referenced URI found."));
			} else if (evaluated.getLength() > 1)
			{
				throw new IllegalArgumentException(Formatter.format("Multiple referenced URIs found."));
			} else
			{
				// Removes the first "#", so "#doc-1" becomes "doc-1"; a URI without "#" is
				// returned unchanged.
				String uri = evaluated.item(0).getFirstChild().getNodeValue().replaceFirst("#", "");
				log.debug("Found URI: {}", uri);
				return uri;
			}
		} catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException e)
		{
			// Parser and XPath failures become IllegalArgumentException, the same unchecked type
			// resolveVariant uses for its other rejections.
			throw new IllegalArgumentException(Formatter.format("Error while checking Signature in signResponse.", e));
		}
	}

	/**
	 * True when an element whose id attribute equals refId has a direct child named ds:Signature,
	 * meaning the signature lies inside the content it references.
	 */
	private static boolean containsSignatureForId(String refId, byte[] base64XML)
	{
		try
		{
			DocumentBuilder builder = newSecureDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(base64XML));
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// the id is bound as a variable, not concatenated into the expression
			xpath.setXPathVariableResolver(variableName -> refId);
			// Attribute names are case-sensitive in XPath, so only an attribute spelled exactly
			// "id" is matched, not "Id" or "ID".
			String expression = "//*[@id=$refId]";

			XPathExpression xPathExpression = xpath.compile(expression);

			NodeList evaluated = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);

			for (int i = 0; i < evaluated.getLength(); i++)
			{
				Element authorNode = (Element) evaluated.item(i);
				// Only direct children are checked; a Signature nested deeper below the referenced
				// element is not found.
				for (int j = 0; j < authorNode.getChildNodes().getLength(); j++)
				{
					Node node = authorNode.getChildNodes().item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element el = (Element) node;
						log.debug("Element {} gefunden", el.getNodeName());
						// getNodeName returns the qualified name, so the match depends on the "ds"
						// prefix. The same element under another prefix or the default namespace
						// gives false.
						if (el.getNodeName().equals("ds:Signature"))
						{
							log.debug("Signatur gefunden");
							return true;
						}
					}
				}
			}
		} catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException e)
		{
			throw new IllegalArgumentException(Formatter.format("Error while checking Signature in signResponse.", e));
		}
		return false;
	}

	/**
	 * Check if the first Transform of the first Reference is the enveloped-signature Transform
	 * "http://www.w3.org/2000/09/xmldsig#enveloped-signature" or the equivalent XPath filter.
	 *
	 * @param base64XML The signed XML document.
	 * @return <code>true</code> if an enveloped Transform was found, <code>false</code> otherwise.
	 */
	private static boolean hasEnvelopedTransform(byte[] base64XML)
	{
		try
		{
			DocumentBuilder builder = newSecureDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(base64XML));
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			String expression = "//*[local-name()='Signature']/*[local-name()='SignedInfo']/*[local-name()='Reference'][1]"
					+ "/*[local-name()='Transforms']/*[local-name()='Transform'][1]";
			XPathExpression xPathExpression = xpath.compile(expression);

			NodeList evaluated = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
			// A missing Transforms element throws here instead of returning false, so both the
			// enveloped and detached branches of resolveVariant need a first transform.
			if (evaluated.getLength() == 0)
			{
				throw new IllegalArgumentException(Formatter.format("No referenced transform step found."));
			} else if (evaluated.getLength() > 1)
			{
				throw new IllegalArgumentException(Formatter.format("Multiple referenced transform steps found."));
			} else
			{
				String algoritm = evaluated.item(0).getAttributes().getNamedItem("Algorithm").getTextContent();
				log.debug("First transformation step definition is {}", algoritm);
				if (Transforms.TRANSFORM_ENVELOPED_SIGNATURE.equals(algoritm))
				{
					return true;
				} else if (StringUtils.equals(Transforms.TRANSFORM_XPATH, algoritm))
				{
					// The XPath filter counts only when the Transform element's entire text
					// content equals this expression exactly. Surrounding whitespace or a
					// different prefix gives false.
					if (StringUtils.equals("not(ancestor-or-self::ds:Signature)",
							evaluated.item(0).getTextContent()))
					{
						return true;
					}
				}
			}
		} catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException e)
		{
			throw new IllegalArgumentException(Formatter.format("Error while checking Signature in signResponse.", e));
		}

		return false;
	}

	/**
	 * A new builder is created on each call, so each helper parses the document afresh.
	 */
	private static DocumentBuilder newSecureDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Secure processing makes the parser apply its processing limits, and the next two
		// features turn off external general and parameter entities.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder();
	}

	/**
	 * With Java operator precedence this reads as: no OptionalOutputs, or no
	 * DocumentWithSignature, or (Base64XML null or empty and Base64Data null or empty). A document
	 * holding only Base64Data therefore counts as non-empty.
	 */
	private static boolean isDocumentWithSignatureEmpty(final SignResponse signResponse)
	{
		return signResponse.getOptionalOutputs() == null
				|| signResponse.getOptionalOutputs().getDocumentWithSignature() == null
				|| (signResponse.getOptionalOutputs().getDocumentWithSignature().getBase64XML() == null
				|| signResponse.getOptionalOutputs().getDocumentWithSignature().getBase64XML().length == 0)
				&& (signResponse.getOptionalOutputs().getDocumentWithSignature().getBase64Data() == null
				|| signResponse.getOptionalOutputs().getDocumentWithSignature().getBase64Data().getValue() == null
				|| signResponse.getOptionalOutputs().getDocumentWithSignature().getBase64Data().getValue().length == 0);
	}
}
