/*
 * Loads WS-Trust security token responses from XML files in the configuration directory and
 * renders them into an HTML sign-in page for a passive client. readToken picks a file through
 * resolveTokenPath based on the requested ConMethod and unmarshals it. buildSignInResponse wraps
 * the SIGN_IN token in a response collection, marshals it and inserts it into a shared HTML
 * template. buildFaultResponse serializes a SOAP fault into the same template instead. Both
 * builders read the template from the folder computed by getBaseFolder on every call, so template
 * edits apply without a restart.
 */
package de.prinotor.puppetry.controller.token;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringEscapeUtils;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassiveClientSignIn {
	private final static Logger LOGGER = LoggerFactory.getLogger(PassiveClientSignIn.class);
	/**
	 * The template must contain the five placeholders below. Each one is substituted literally
	 * with String.replace, so every occurrence is replaced and no regex rules apply.
	 */
	private final static String TEMPLATE_NAME = "passive_client_signin_template.html";
	private final static String PLACEHOLDER_WA = "$WA";
	private final static String PLACEHOLDER_WRESULT = "$WRESULT";
	private final static String PLACEHOLDER_WCTX = "$WCTX";
	private final static String PLACEHOLDER_WTREALM = "$WTREALM";
	private final static String PLACEHOLDER_WTREPLY = "$WTREPLY";

	/**
	 * Supplies the configuration directory, used for both the token files and the template, and
	 * the main folder name inside it.
	 */
	private final ConfigurationManager folderProvider;
	/**
	 * Supplies the per-method token file names, each resolved relative to the configuration
	 * directory.
	 */
	private final TBAuthConfiguration authConfiguration;

	public PassiveClientSignIn(ConfigurationManager folderProvider, TBAuthConfiguration authConfiguration) {
		this.folderProvider = folderProvider;
		this.authConfiguration = authConfiguration;
	}

	/**
	 * Returns the token response stored for the given method. Both missing files and unparsable
	 * XML surface as the E101 connector error.
	 */
	public RequestSecurityTokenResponseType readToken(ConMethod conMethod) throws ConnectorException {
		// The path is resolved outside the try block, so an unsupported method's
		// IllegalArgumentException reaches the caller unwrapped.
		var path = resolveTokenPath(conMethod);
		try(var is = Files.newInputStream(path, StandardOpenOption.READ);){
			var setJc = JAXBContext.newInstance(RequestSecurityTokenResponseType.class);
			var u = setJc.createUnmarshaller();
			JAXBElement<RequestSecurityTokenResponseType> rstrrt = (JAXBElement<RequestSecurityTokenResponseType>) u.unmarshal(is);
			return rstrrt.getValue();
		} catch (IOException | JAXBException e) {
			LOGGER.warn("Failed to access or parse token file [{}]",path,e);
			// The path and cause go only to the log; the caller receives just the error code.
			throw new ConnectorException(ConError.E101_CARD_ERRROR);
		}
	}

	/**
	 * Every argument must be non-null: escapeXml returns null for null input, and String.replace
	 * rejects a null replacement with a NullPointerException.
	 */
	public String buildSignInResponse(String wa, String wreply, String wctx, String wtrealm) throws ConnectorException {
		try {

			RequestSecurityTokenResponseCollectionType rstrct = new RequestSecurityTokenResponseCollectionType();
			// A failure in readToken propagates as its own E101 ConnectorException rather than
			// being turned into E103 by the catch below.
			rstrct.getRequestSecurityTokenResponse().add(readToken(ConMethod.SIGN_IN));

			QName _WAWVersion_QNAME = new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityTokenResponseCollection");
			JAXBElement<RequestSecurityTokenResponseCollectionType> we = new JAXBElement<RequestSecurityTokenResponseCollectionType>(_WAWVersion_QNAME,
				RequestSecurityTokenResponseCollectionType.class, rstrct);

			var setJc = JAXBContext.newInstance(RequestSecurityTokenResponseType.class);
			var w = new StringWriter();
			var m = setJc.createMarshaller();
			// Suppresses the XML declaration so the wresult value is only the collection element.
			// This property name is specific to the JAXB reference implementation.
			m.setProperty("com.sun.xml.bind.xmlDeclaration", Boolean.FALSE);
			m.marshal(we, w);

			// The template path is base folder, then the TBAUTH folder name, then the template
			// file name.
			Path templateFile = Paths.get(this.getBaseFolder() + File.separator + Application.TBAUTH.getFoldername() + File.separator + TEMPLATE_NAME);
			// The bytes are decoded with the platform default charset.
			var templateContent = new String(Files.readAllBytes(templateFile));

			// Every value, including the marshalled token XML, is XML-escaped so that it can sit
			// inside HTML attribute or text content.
			return templateContent.replace(PLACEHOLDER_WA, StringEscapeUtils.escapeXml(wa)).replace(PLACEHOLDER_WCTX, StringEscapeUtils.escapeXml(wctx)).replace(PLACEHOLDER_WRESULT, StringEscapeUtils.escapeXml(w.toString()))
				.replace(PLACEHOLDER_WTREALM, StringEscapeUtils.escapeXml(wtrealm)).replace(PLACEHOLDER_WTREPLY, StringEscapeUtils.escapeXml(wreply));
		} catch (IOException | JAXBException e) {
			// Only the exception message is carried into the connector error.
			throw new ConnectorException(ConError.E103_SOFTWARE_ERROR, e.getMessage());
		}
	}

	/**
	 * Builds the same HTML page as buildSignInResponse, but with the serialized fault as wresult.
	 * Template or transform failures become an unchecked IllegalStateException instead of a
	 * ConnectorException.
	 */
	public String buildFaultResponse(String wa, String wreply, String wctx, String wtrealm, SOAPFault fault) {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory factory = TransformerFactory.newInstance();
			var transformer = factory.newTransformer();
			// An identity transformer copies the fault DOM node as it is. Omitting the declaration
			// keeps wresult a bare element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(fault), new StreamResult(writer));
			Path templateFile = Paths.get(this.getBaseFolder() + File.separator + Application.TBAUTH.getFoldername() + File.separator + TEMPLATE_NAME);
			var templateContent = new String(Files.readAllBytes(templateFile));

			return templateContent.replace(PLACEHOLDER_WA, StringEscapeUtils.escapeXml(wa)).replace(PLACEHOLDER_WCTX, StringEscapeUtils.escapeXml(wctx)).replace(PLACEHOLDER_WRESULT, StringEscapeUtils.escapeXml(writer.toString()))
				.replace(PLACEHOLDER_WTREALM, StringEscapeUtils.escapeXml(wtrealm)).replace(PLACEHOLDER_WTREPLY, StringEscapeUtils.escapeXml(wreply));
		} catch (IOException | TransformerException e) {
			throw new IllegalStateException("Failed to create fault response", e);
		}
	}

	/**
	 * Maps each token-related method to its configured assertion file under the configuration
	 * directory. Any other ConMethod value throws IllegalArgumentException.
	 */
	private Path resolveTokenPath(ConMethod method){
		switch (method) {
			case ISSUE_TOKEN:
				return Paths.get(this.folderProvider
					.getConfigDir()
					.getAbsolutePath() + File.separator + authConfiguration.getIssueIdentityAssertion());
			case RENEW_TOKEN:
				return Paths.get(this.folderProvider
					.getConfigDir()
					.getAbsolutePath() + File.separator + authConfiguration.getRenewIdentityAssertion());
			case CANCEL_TOKEN:
				return Paths.get(this.folderProvider
					.getConfigDir()
					.getAbsolutePath() + File.separator + authConfiguration.getCancelIdentityAssertion());
			case SIGN_IN:
				return Paths.get(this.folderProvider
					.getConfigDir()
					.getAbsolutePath() + File.separator + authConfiguration.getSignInIdentityAssertion());
			case SIGN_TOKEN:
				return Paths.get(this.folderProvider
					.getConfigDir()
					.getAbsolutePath() + File.separator + authConfiguration.getSignTokenIdentityAssertion());
			default:
				throw new IllegalArgumentException(String.format("Illegal method [%s] to obtain token",method));
		}
	}

	/**
	 * Returns the configuration directory joined with the main folder.
	 */
	private String getBaseFolder() {
		var folder = this.folderProvider.getConfigDir().getAbsolutePath();
		String mainFolder = "";
		try {
			mainFolder = this.folderProvider.getMainFolder();

		} catch (ConfigurationException e) {
			// When the main folder cannot be read, the segment stays empty, so the template is
			// looked up directly under the configuration directory.
			LOGGER.warn("Failed to obtain main folder", e);
		}
		return folder + File.separator + mainFolder;
	}
}
