package de.prinotor.puppetry.controller.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.xml.security.Init;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class to sign configurations with a private key and to parse hex
 * encoded RSA keys.
 *
 */
public class ConfigResigner {

	private static final Logger log = LoggerFactory.getLogger(ConfigResigner.class);

	private static final String DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	private static final String EXC_C14N_ALGORITHM = "http://www.w3.org/2001/10/xml-exc-c14n#";

	private static final String ENVELOPED_SIGNATURE_TRANSFORM = DSIG_NAMESPACE + "enveloped-signature";

	private static final String SHA256_DIGEST_METHOD = "http://www.w3.org/2001/04/xmlenc#sha256";

	private static final String RSA_MGF1_SHA256_SIGNATURE_METHOD = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";

	private static final String PROVIDER_NAME = "ApacheXMLDSig";

	private final PrivateKey privateKey;

	public ConfigResigner(PrivateKey privateKey) {
		super();
		this.privateKey = privateKey;
		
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
	 * Never throws for bad XML or signing errors. It logs them and returns the original bytes
	 * unchanged, so callers cannot tell a failure from the returned value.
	 */
	public byte[] resign(byte[] configContent) throws IOException {
		try {
			// Instantiate the document to be signed
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Enable namespaces
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);

			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);

			// Create the DocumentBuilder
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new ByteArrayInputStream(configContent));

			// The old signature is removed first, so the result holds exactly one Signature
			// element. ConfigSignatureValidator rejects documents with more than one.
			removeSignature(document);
			return sign(document);
		} catch (ParserConfigurationException | SAXException | XPathExpressionException | GeneralSecurityException
				| MarshalException | XMLSignatureException | TransformerException e) {
			log.error("Could not resign config", e);
			return configContent;
		}
	}

	/**
	 * Removes the old signatures from the config.
	 * 
	 * @param document
	 * @throws XPathExpressionException
	 */
	public void removeSignature(Document document) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodeList = (NodeList) xpath.evaluate("//*[local-name()='Signature']", document.getDocumentElement(),
				XPathConstants.NODESET);
		if (nodeList != null && nodeList.getLength() > 0) {
			document.getDocumentElement().removeChild(nodeList.item(0));
		}
	}

	/**
	 * Signs the given document and returns the signed content as byte array.
	 * 
	 * @param document
	 * @return
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws MarshalException
	 * @throws XMLSignatureException
	 * @throws TransformerException
	 */
	public byte[] sign(Document document) throws IOException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException, MarshalException, XMLSignatureException,
			TransformerException {
		// Create the XMLSignatureFactory that will be used to generate the
		// enveloped signature
		XMLSignatureFactory xmlSigFactory = XMLSignatureFactory.getInstance("DOM", PROVIDER_NAME);

		// Create the transforms.
		List<Transform> transforms = new ArrayList<>(2);
		transforms.add(xmlSigFactory.newTransform(ENVELOPED_SIGNATURE_TRANSFORM, (TransformParameterSpec) null));
		transforms.add(xmlSigFactory.newTransform(EXC_C14N_ALGORITHM, (TransformParameterSpec) null));

		// Create the reference to the whole document (apart from the
		// enveloped signatures)
		Reference ref = xmlSigFactory.newReference("",
				xmlSigFactory.newDigestMethod(SHA256_DIGEST_METHOD, (DigestMethodParameterSpec) null), transforms, null,
				"Ref-" + System.currentTimeMillis());

		// Instantiate the XML Signature's DOM structure representation
		DOMSignContext domSignContext = new DOMSignContext(privateKey, document.getDocumentElement());
		// At least the parent namespace need to be set with the exact same
		// prefix
		// as it is used within the XML during verification
		domSignContext.putNamespacePrefix(DSIG_NAMESPACE, "ds");

		// Create the signatures DOM structure object
		XMLSignature xmlSignature = xmlSigFactory.newXMLSignature(
				xmlSigFactory.newSignedInfo(xmlSigFactory.newCanonicalizationMethod(EXC_C14N_ALGORITHM,
						(C14NMethodParameterSpec) null), xmlSigFactory.newSignatureMethod(
								RSA_MGF1_SHA256_SIGNATURE_METHOD, (SignatureMethodParameterSpec) null),
						Arrays.asList(ref)),
				null);

		// Adds the signature to the XML document
		xmlSignature.sign(domSignContext);
		return serialize(domSignContext);
	}

	/**
	 * Serializes the signed document of the given signature context and returns
	 * it as byte array.
	 * 
	 * @param domSignContext
	 * @return
	 * @throws IOException
	 * @throws TransformerException
	 */
	private byte[] serialize(DOMSignContext domSignContext) throws IOException, TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		try (StringWriter stringWriter = new StringWriter();) {
			Node parent = domSignContext.getParent();
			DOMSource source = new DOMSource(parent);
			StreamResult sr = new StreamResult(stringWriter);
			transformer.transform(source, sr);
			StringBuffer stringBuffer = stringWriter.getBuffer();
			String serializedUnformattedXml = stringBuffer.toString();
			// Remove line breaks within the signature
			int indexSignature = serializedUnformattedXml.indexOf("ds:Signature");
			String unameLinebreakedXml = serializedUnformattedXml.substring(0, indexSignature)
					+ serializedUnformattedXml.substring(indexSignature).replaceAll("\n|\r", "");
			return unameLinebreakedXml.getBytes("UTF-8");
		}
	}

	/**
	 * Parses a private key from a string of hex letters
	 * 
	 * @param hexEncodedPrivateKey
	 * @return
	 */
	public static PrivateKey parsePrivateKey(String hexEncodedPrivateKey) throws ConfigurationException {
		try {
			byte[] data = Hex.decode(hexEncodedPrivateKey);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec encoded = new PKCS8EncodedKeySpec(data);
			return factory.generatePrivate(encoded);
		} catch (RuntimeException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			log.error("Could not parse private key.", e);
			throw new ConfigurationException("Could not parse private key!", e);
		}
	}

	/**
	 * Parses a public key from a string of hex letters
	 * 
	 * @param hexEncodedPublicKey
	 * @return
	 */
	public static PublicKey parsePublicKey(String hexEncodedPublicKey) throws ConfigurationException {
		try {
			byte[] data = Hex.decode(hexEncodedPublicKey);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec encoded = new X509EncodedKeySpec(data);
			return factory.generatePublic(encoded);
		} catch (RuntimeException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			log.error("Could not parse public key [{}].", hexEncodedPublicKey, e);
			throw new ConfigurationException("Could not parse public key!", e);
		}
	}

}
