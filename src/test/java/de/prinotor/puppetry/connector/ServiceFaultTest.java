package de.prinotor.puppetry.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKService;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType;
import de.dranovia.ws.tel.error.v2.Error;

import java.math.BigInteger;
import java.net.ServerSocket;

import javax.jws.WebService;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

/**
 * The service WSDLs declare the tel:Error fault, so an endpoint's FaultMessage reaches the
 * generated client with its error code (the FaultMessage of an undeclared fault would arrive
 * without its detail).
 */
class ServiceFaultTest {

	/** Answers every call with the error an unknown card handle gives. */
	@WebService(endpointInterface = "de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType")
	public static class UnknownCardHandle implements KVKServicePortType {
		@Override
		public byte[] readKVK(String cardHandle, ContextType context) throws FaultMessage {
			Error error = new Error();
			error.setMessageID("1");
			Error.Trace trace = new Error.Trace();
			trace.setCode(BigInteger.valueOf(4047));
			trace.setErrorText("Ung\u00fcltiges Kartenhandle");
			error.getTrace().add(trace);
			throw new FaultMessage("Ung\u00fcltiges Kartenhandle", error);
		}
	}

	@Test
	void faultOfTheKvkServiceArrivesWithItsErrorCode() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String address = "http://127.0.0.1:" + port + "/kvkservice";
		Endpoint endpoint = Endpoint.publish(address, new UnknownCardHandle());
		try {
			KVKServicePortType client = new KVKService().getKVKServicePort();
			((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
			FaultMessage fault = assertThrows(FaultMessage.class,
					() -> client.readKVK("unknown", new ContextType("m1", "cs1", "wp1", null)));
			assertEquals(4047, fault.getFaultInfo().getTrace().get(0).getCode().intValue());
		} finally {
			endpoint.stop();
		}
	}
}
