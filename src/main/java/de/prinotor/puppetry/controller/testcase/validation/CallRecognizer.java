/*
 * Decides whether the system under test made an expected call by polling the call log every 100 ms
 * until a timeout runs out. TYPE chooses the check. CALL_SDS needs only a CALL_SDS entry logged
 * since START. CALL_REQUEST and CALL_RESPONSE take calls to METHOD (or to any method) since START
 * and run XPath assertions on each finished call's SOAP message, and optionally on a
 * Base64-encoded XML document inside it. validate reads all step parameters into a ParameterHolder
 * once, and every polled call reuses it. Failed assertions are written to the live log through
 * appendErrorToLivelog.
 */
package de.prinotor.puppetry.controller.testcase.validation;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.commons.xml.XmlBinding;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ParameterValueResolver;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.livelog.LogEntryType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CallRecognizer extends TestCaseStepValidator {
	private static final Logger LOG = LoggerFactory.getLogger(CallRecognizer.class);

	private static final String PARAM_METHOD = "METHOD";

	private static final String PARAM_METHOD_ANY = "ANY";

	private static final String PARAM_TYPE = "TYPE";

	private static final String PARAM_TIMEOUT = "TIMEOUT";

	private static final String PARAM_VALIDATE_SUCCESS = "VALIDATE_SUCCESS";

	/**
	 * Prefixes and URIs are paired by their common suffix: VALIDATE_PARAM_NAMESPACE_PREFIX_1 = "s"
	 * and VALIDATE_PARAM_NAMESPACE_URI_1 = "urn:x" declare prefix "s" for "urn:x".
	 */
	private static final String PARAM_VALIDATE_PARAM_NAMESPACE_PREFIX = "VALIDATE_PARAM_NAMESPACE_PREFIX_";
	private static final String PARAM_VALIDATE_PARAM_NAMESPACE_URI = "VALIDATE_PARAM_NAMESPACE_URI_";
	/**
	 * This prefix has no trailing underscore, so the key VALIDATE_PARAM_PATH_a leaves the suffix
	 * "_a" and its expected value is read from VALIDATE_PARAM_VALUE_a.
	 */
	private static final String PARAM_VALIDATE_PARAM_PATH = "VALIDATE_PARAM_PATH";
	private static final String PARAM_VALIDATE_PARAM_VALUE = "VALIDATE_PARAM_VALUE";

	private static final String PARAM_VALIDATE_PARAM_BASE64_DOCUMENT = "VALIDATE_PARAM_BASE64_DOCUMENT";
	/**
	 * Unlike the plain path prefix, this one ends in an underscore, so
	 * VALIDATE_PARAM_BASE64_PATH_a pairs with VALIDATE_PARAM_BASE64_VALUE_a.
	 */
	private static final String PARAM_VALIDATE_PARAM_BASE64_PATH = "VALIDATE_PARAM_BASE64_PATH_";
	private static final String PARAM_VALIDATE_PARAM_BASE64_VALUE = "VALIDATE_PARAM_BASE64_VALUE_";

	/**
	 * In milliseconds. Both polling loops count only their 100 ms sleeps toward this value.
	 */
	private static final int DEFAULT_TIMEOUT = 20000;

	private static final boolean DEFAULT_VALIDATE_SUCCESS = false;

	@Override
	public ValidationResult validate() {
		//
		// Read parameters.
		//
		String type = getParameterAsString(PARAM_TYPE);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(type, "Parameter TYPE is required!");

		int timeout = DEFAULT_TIMEOUT;
		String timeoutParam = getParameterAsString(PARAM_TIMEOUT);
		// Only an all-digit string replaces the default. A null, "-1" or "2.5" keeps 20000 ms.
		if (StringUtils.isNumeric(timeoutParam)) {
			timeout = Integer.parseInt(timeoutParam);
		}

		boolean validateSuccess = DEFAULT_VALIDATE_SUCCESS;
		String validateSuccessParam = getParameterAsString(PARAM_VALIDATE_SUCCESS);
		if (StringUtils.isNotEmpty(validateSuccessParam)) {
			// A non-empty value other than "true" (in any letter case) turns success checking off.
			validateSuccess = Boolean.parseBoolean(validateSuccessParam);
		}

		// The holder is filled once and shared by every call checked in the polling loop.
		ParameterHolder holder = new ParameterHolder();
		holder.setParameterToBeValidated(getXMLAssertionsToBeValidated(PARAM_VALIDATE_PARAM_PATH, PARAM_VALIDATE_PARAM_VALUE));
		List<XMLAssertion> base64Parameter = getXMLAssertionsToBeValidated(PARAM_VALIDATE_PARAM_BASE64_PATH,
				PARAM_VALIDATE_PARAM_BASE64_VALUE);
		holder.setBase64Path(getParameterAsString(PARAM_VALIDATE_PARAM_BASE64_DOCUMENT));
		holder.setBase64Parameter(base64Parameter);
		holder.setNamespaces(getNamespaceMap());

		//
		// Analyze parameters.
		//
		LogEntryType logEntryType;
		try {
			// An unknown name makes valueOf throw. This is turned into a failing result instead of
			// being passed on.
			logEntryType = LogEntryType.valueOf(type);
		}
		catch (IllegalArgumentException exception) {
			LOG.error(Formatter.format("Unable to resolve LogEntryType for parameter '{}'.", type));
			return new ValidationResult(false, Formatter.format("Der Testfall enthält den ungültigen Wert '{}' für den Parameter '{}'.", type,
					PARAM_TYPE));
		}

		// START must be stored as a Date object. Any other type reads as null here.
		Date start = getParameterAsDate("START");
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(start, "Parameter START is required!");

		switch (logEntryType) {
			case CALL_REQUEST:
			case CALL_RESPONSE:
				String method = getParameterAsString(PARAM_METHOD);
				// METHOD=ANY and a missing METHOD both reach validateCall as null, and its messages
				// treat that as "any method".
				if (PARAM_METHOD_ANY.equals(method)) {
					method = null;
				}
				return validateCall(method, start, timeout, validateSuccess, holder);
			case CALL_SDS:
				return validateCallSds(start, timeout);
			// Every other LogEntryType constant ends up here.
			default:
				if (LOG.isErrorEnabled()) {
					LOG.error(Formatter.format("LogEntryType '{}' is not supported by the validatior.", type));
				}
				return new ValidationResult(false, Formatter.format("Der Testfall enthält den nicht unterstützten Wert '{}' für Parameter '{}'.",
						type, PARAM_TYPE));
		}
	}

	/**
	 * extrahiert alle Assertions von XPaths gegen die Soapnachricht, deren Parameterschlüssel mit einem bestimmten Präfix beginnt
	 */
	private List<XMLAssertion> getXMLAssertionsToBeValidated(String startCondition, String expectedValuePrefix) {
		List<XMLAssertion> assertions = new ArrayList<>();

		for (String key : getParameters().keySet()) {
			if (key.startsWith(startCondition)) {
				// Check name and value for assertion.
				String name = key.substring(startCondition.length());
				String xpath = getParameterAsString(key);
				String expectedValue = getParameterAsString(expectedValuePrefix + name);
				// The assertion's name is the full parameter key, not the suffix. The expected
				// value is null if no matching value key exists.
				assertions.add(new XMLAssertion().setName(key).setExpectedValue(expectedValue).setPath(xpath));
			}
		}
		return assertions;
	}

	private Map<String, String> getNamespaceMap() {
		Map<String, String> map = new HashMap<>();
		for (String key : getParameters().keySet()) {
			if (key.startsWith(PARAM_VALIDATE_PARAM_NAMESPACE_PREFIX)) {
				// Check prefix and uri for namespace.
				String name = key.substring(PARAM_VALIDATE_PARAM_NAMESPACE_PREFIX.length());
				// The map is keyed by the prefix's value. The URI is null if no URI key has the
				// same suffix.
				map.put(getParameterAsString(key), getParameterAsString(PARAM_VALIDATE_PARAM_NAMESPACE_URI + name));
			}
		}
		return map;
	}

	private ValidationResult validateCallSds(Date start, int timeout) {
		LOG.debug("Expecting call to SDS within {}ms.", timeout);

		int elapsed = 0;
		// The do-while queries the log at least once, even when timeout is 0.
		do {
			Collection<CallContext> call = getController().getCallLogController().findCalls(LogEntryType.CALL_SDS, start);
			if (!call.isEmpty()) {
				LOG.info("Recognized call to SDS within {}ms.", timeout);
				return new ValidationResult(true, "Der Dienstverzeichnisdienst wurde wie erwartet durch das Primärsystem aufgerufen.");
			}

			try {
				Thread.sleep(100);
				elapsed += 100;
			}
			catch (InterruptedException exception) {
				LOG.debug("Sleeping thread as been interrupted.", exception);
				// The interrupt flag is set again and polling stops, so the step fails with the
				// timeout message.
				Thread.currentThread().interrupt();
				break;
			}

		}
		while (elapsed < timeout);
		if (LOG.isErrorEnabled()) {
			LOG.error(Formatter.format("Unable to recognized call to SDS within {}ms.", timeout));
		}
		// Integer division: 1500 ms shows as "1 Sekunden".
		return new ValidationResult(false, "Der Dienstverzeichnisdienst wurde nicht innerhalb des erwarteten Zeitintervalls von "
				+ (timeout / 1000) + " Sekunden durch das Primärsystem aufgerufen.");
	}

	private ValidationResult validateCall(String methodName, Date start, int timeout, boolean validateSuccess, ParameterHolder holder) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Expecting call to method {} after {} within {}ms.", methodName == null ? "an arbitrary method" : methodName, start,
					timeout);
		}

		int callCount = 0;
		int elapsed = 0;
		// Holds the ids of calls whose checks have already run, so later rounds do not check or
		// count them again.
		List<Long> processedIds = new ArrayList<>();
		do {
			Collection<CallContext> call = getController().getCallLogController().findCalls(methodName, start);
			call.removeIf(context -> processedIds.contains(context.getId()));
			if (!call.isEmpty()) {
				for (CallContext callContext : call) {
					String name = callContext.getMethod().getName();

					if ((callContext.getSoapMessage() == null)) {
						LOG.trace(
								"Still processing method '{}'. Therefore no further parameter validation can be performed. Wait till method is processed.",
								callContext.getMethod());
						// The call is still being processed. It is not marked as processed, so a
						// later round picks it up again.
						continue;
					}

					if (validateSuccess && (callContext.getResult() == null)) {
						// With success checking on, a call that has no result yet is also left for
						// a later round.
						continue;
					}

					// The call is marked before the checks run, so whatever the outcome it is
					// evaluated only once.
					processedIds.add(callContext.getId());

					if (validateSuccess && !callContext.isSuccessful()) {
						LOG.info("Recognized call to interface method '{}' within {}ms. But call was not successful.", name, timeout);
						// An unsuccessful call counts as a call "with other parameters" in the
						// timeout message.
						callCount++;
						continue;
					}

					ValidationResult result = checkCallContext(methodName, timeout, holder, callContext, name);
					// A null result means the assertions failed, so the search goes on with the
					// next call.
					if (result != null) {
						return result;
					}

					callCount++;
				}
			}

			try {
				Thread.sleep(100);
				elapsed += 100;
			}
			catch (InterruptedException exception) {
				// The interrupt is only logged. elapsed does not grow for that round, and polling
				// continues.
				LOG.debug("Sleeping thread as been interrupted.", exception);
			}

		}
		while (elapsed < timeout);

		return returnTimeout(methodName, timeout, callCount);
	}

	/**
	 * Builds the failure message. For example, with methodName "foo", 20000 ms and callCount 3 it
	 * reports 20 seconds and "3 mal mit anderen Parametern aufgerufen". With callCount 0 it
	 * reports "keinmal".
	 */
	protected ValidationResult returnTimeout(String methodName, int timeout, int callCount) {
		if (LOG.isErrorEnabled()) {
			LOG.error(Formatter.format("Unable to recognize call to arbitrary method within {}ms.", timeout));
		}
		if (methodName != null) {
			StrBuilder builder = new StrBuilder();
			builder.append("Erwartet wird ein Aufruf der Methode '" + methodName + "' durch das Primärsystem. ");
			builder.append("Innerhalb der letzten " + (timeout / 1000) + " Sekunden wurde die Methode ");
			builder.append(callCount > 0 ? (callCount + " mal mit anderen Parametern aufgerufen (s. Live-Protokoll).") : "keinmal aufgerufen.");
			return new ValidationResult(false, builder.toString());
		}
		else {
			return new ValidationResult(false,
					"Das Primärsystem hat innerhalb der letzten " + (timeout / 1000) + " Sekunden keine Methode der Konnektor-Schnittstelle aufgerufen.");
		}
	}

	/**
	 * Returns a success result when both assertion sets pass, and null otherwise. The caller then
	 * keeps searching.
	 */
	protected ValidationResult checkCallContext(String methodName, int timeout, ParameterHolder holder, CallContext callContext, String name) {
		boolean parameterAreValid = parameterAreValid(holder, callContext);
		// Both checks are computed before they are combined, so mismatches from both lists reach
		// the live log.
		boolean base64parameterAreValid = base64parameterAreValid(holder, callContext);
		if (parameterAreValid && base64parameterAreValid) {
			LOG.info("Recognized call to interface method '{}' within {}ms.", name, timeout);
			if (methodName != null) {
				return new ValidationResult(true, "Die Methode '" + methodName + "' wurde wie erwartet durch das Primärsystem aufgerufen.");
			}
			else {
				return new ValidationResult(true,
						"Das Primärsystem hat eine beliebige Methode (in diesem Fall '" + name + "') der Konnektor-Schnittstelle aufgerufen.");
			}
		}
		else {
			if (base64parameterAreValid) {
				// Reaching this branch with valid Base64 parameters means the plain parameter
				// assertions failed.
				LOG.debug("Recognized call to interface method '{}' but without valid parameters [{}].", name, holder.getParameterToBeValidated());
			}
			else {
				LOG.debug("Recognized call to interface method '{}' but without valid base64 parameters [{}].", name, holder.getBase64Parameter());
			}
		}
		return null;
	}

	public boolean parameterAreValid(ParameterHolder holder, CallContext callContext) {
		List<XMLAssertion> parameterToBeValidated = holder.getParameterToBeValidated();
		// With no assertions the call passes without the message being parsed.
		if (parameterToBeValidated.isEmpty()) {
			return true;
		}
		return parameterAreValid(parameterToBeValidated, callContext.getParameters(), callContext.getSoapMessage(), holder);
	}

	public boolean base64parameterAreValid(ParameterHolder holder, CallContext callContext) {
		List<XMLAssertion> base64Parameter = holder.getBase64Parameter();
		if (base64Parameter.isEmpty()) {
			return true;
		}

		try {
			if ((callContext.getSoapMessage() == null)) {
				LOG.trace(
						"Still processing method '{}'. Therefore no further parameter validation can be performed. Wait till method is processed.",
						callContext.getMethod());
				return false;
			}

			String base64Path = holder.getBase64Path();
			// The document path is evaluated with the JDK XPath and without the holder's
			// namespaces. Those namespaces are used only in the Saxon evaluation.
			String contentBase64 = getBase64ForPath(base64Path, callContext.getSoapMessage());

			if (contentBase64 == null) {
				LOG.error("Es konnte kein Content zu dem XPath '{}' ermittelt werden", base64Path);
				return false;
			}

			// Accepts only bytes from the Base64 alphabet or whitespace.
			if (!Base64.isBase64(contentBase64.getBytes())) {
				LOG.error("Der Content '{}' zu dem XPath '{}' ist kein gültiges Base64-Format", contentBase64, base64Path);
				return false;
			}

			byte[] decodeBase64Content = Base64.decodeBase64(contentBase64.getBytes());
			// The decoded bytes are read as ISO-8859-15 text, which is then parsed as XML for the
			// assertions.
			String decodeBase64ContentString = new String(decodeBase64Content, "ISO-8859-15");

			return parameterAreValid(base64Parameter, callContext.getParameters(), decodeBase64ContentString, holder);
		}
		catch (Exception e) {
			LOG.error("ERROR in Base64-Validation", e);
		}

		return false;
	}

	private static String getBase64ForPath(String path, String xml) throws XPathExpressionException {
		Document document = parseXML(xml);
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
		if (node != null) {
			// Returns the text of the first node the path selects.
			return node.getTextContent();
		}
		return null;
	}

	private boolean parameterAreValid(List<XMLAssertion> parameterToBeValidated, Object[] parameters, String soapXml, ParameterHolder holder) {
		Processor processor = new Processor(false);

		StreamSource stream = new StreamSource(new StringReader(soapXml));
		XdmNode source;
		try {
			source = processor.newDocumentBuilder().build(new SAXSource(XmlBinding.newXmlReader(), SAXSource.sourceToInputSource(stream)));
		}
		catch (SaxonApiException | ParserConfigurationException | SAXException exception) {
			// This is not caught in this method. On the plain SOAP path it propagates out of
			// validate.
			throw new IllegalArgumentException("Der Soap-Request ist kein gültiges XML", exception);
		}

		boolean result = true;
		for (XMLAssertion assertion : parameterToBeValidated) {
			String xpath = assertion.getPath();
			String expectedValue = assertion.getExpectedValue();

			String actualValue = null;
			try {
				// A new compiler is built for each assertion, and every configured namespace is
				// declared on it.
				XPathCompiler xPathCompiler = processor.newXPathCompiler();
				for (Entry<String, String> namespcae : holder.getNamespaces().entrySet()) {
					xPathCompiler.declareNamespace(namespcae.getKey(), namespcae.getValue());
				}

				XPathExecutable xPathExecutable = xPathCompiler.compile(xpath);
				XPathSelector selector = xPathExecutable.load();
				selector.setContextItem(source);
				// Only the first selected item is used. An empty selection leaves actualValue
				// null.
				XdmItem item = selector.evaluateSingle();
				if (item != null) {
					actualValue = item.getStringValue();
				}
			}
			catch (SaxonApiException exception) {
				LOG.warn("Could not find parameter value for xPath [{}]", xpath, exception);
			}

			if (actualValue == null) {
				try {
					// As a fallback, the path is resolved against the call's parameter objects
					// instead of the XML.
					actualValue = ParameterValueResolver.resolve(xpath, parameters).toString();
				}
				catch (IllegalArgumentException exception) {
					LOG.warn("Could not find parameter value for path [{}]", xpath, exception);
					result = false;
				}
			}

			// A mismatch does not stop the loop, so every failing assertion is logged and sent to
			// the live log.
			if (actualValue == null || !expectedValue.equals(actualValue)) {
				String message = new StrBuilder().append("Das Parameter '").append(xpath).append("' hat den Wert '").append(actualValue)
						.append("' erwartet wurde '").append(expectedValue).append("'").toString();
				LOG.debug(message);
				appendErrorToLivelog(message);
				result = false;
			}
		}
		return result;
	}

	protected void appendErrorToLivelog(String message) {
		this.getController().getCallLogController().addMessage(message);
	}

	private static Document parseXML(String xml) {
		// Returns null both for a null input and for any parse failure.
		if (xml == null) {
			return null;
		}

		try {
			StringReader reader = new StringReader(xml);
			InputSource source = new InputSource(reader);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Disable DTDs and restrict access to external resources.
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			return factory.newDocumentBuilder().parse(source);
		}
		catch (ParserConfigurationException | SAXException | IOException exception) {
			LOG.error("Could not parse XML [{}]", xml, exception);
			return null;
		}
	}
}
