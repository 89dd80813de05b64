package de.dranovia.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.tel.error.v2.Error;
import de.dranovia.ws.tel.error.v2.ObjectFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * Status with its tel:Error and the call Context go through JAXB under the namespaces the code names.
 */
class SharedSchemaJaxbTest {

	private static String marshal(JAXBContext context, Object element) throws Exception {
		Marshaller marshaller = context.createMarshaller();
		StringWriter out = new StringWriter();
		marshaller.marshal(element, out);
		return out.toString();
	}

	@Test
	void statusWithErrorRoundTrips() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		Error.Trace trace = factory.createErrorTrace();
		trace.setCode(BigInteger.valueOf(4047));
		trace.setErrorText("Karte nicht vorhanden");
		Error.Trace.Detail detail = factory.createErrorTraceDetail();
		detail.setEncoding("UTF-8");
		detail.setValue("handle 7");
		trace.setDetail(detail);
		Error error = new Error();
		error.setMessageID("m-1");
		error.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-01-02T03:04:05Z"));
		error.setTrace(new java.util.ArrayList<>(java.util.List.of(trace)));

		JAXBContext context = JAXBContext.newInstance(Status.class);
		String xml = marshal(context, new Status("Warning", error));
		assertTrue(xml.contains("\"http://ws.dranovia.de/conn/ConnectorCommon/v5.0\""), xml);
		assertTrue(xml.contains("\"http://ws.dranovia.de/tel/error/v2.0\""), xml);

		Status read = (Status) context.createUnmarshaller().unmarshal(new StringReader(xml));
		assertEquals("Warning", read.getResult());
		Error.Trace readTrace = read.getError().getTrace().get(0);
		assertEquals(BigInteger.valueOf(4047), readTrace.getCode());
		assertEquals("handle 7", readTrace.getDetail().getValue());
		assertEquals("UTF-8", readTrace.getDetail().getEncoding());
		// the error context is built from the package name, as ErrorStatusFactory does
		JAXBContext byPackage = JAXBContext.newInstance(Error.class.getPackage().getName(), Error.class.getClassLoader());
		Error again = (Error) byPackage.createUnmarshaller().unmarshal(new StringReader(marshal(byPackage, read.getError())));
		assertEquals("m-1", again.getMessageID());
	}

	@Test
	void contextRoundTrips() throws Exception {
		JAXBContext context = JAXBContext.newInstance(de.dranovia.ws.conn.connectorcontext.v2.ObjectFactory.class);
		JAXBElement<ContextType> element = new de.dranovia.ws.conn.connectorcontext.v2.ObjectFactory()
				.createContext(new ContextType("m1", "cs1", "wp1", null));
		String xml = marshal(context, element);
		assertTrue(xml.contains("Context xmlns=\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\"")
				|| xml.contains(":Context xmlns:") && xml.contains("\"http://ws.dranovia.de/conn/ConnectorContext/v2.0\""), xml);

		ContextType read = context.createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), ContextType.class).getValue();
		assertEquals("m1", read.getMandantId());
		assertEquals("cs1", read.getClientSystemId());
		assertEquals("wp1", read.getWorkplaceId());
		assertEquals(null, read.getUserId());
	}
}
