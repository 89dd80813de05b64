/*
 * Abstract base for event-client connectors that passes the URI, socket factory and timeout
 * through and offers a byte-range copy helper.
 */
package de.prinotor.puppetry.controller.errors;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.events.client.EventClient;

import java.net.URI;

import javax.net.SocketFactory;

public abstract class BaseConnector extends EventClient {

	public BaseConnector(URI uri, SocketFactory socketFactory, int timeout) {
		super(uri, socketFactory, timeout);
	}

	/**
	 * Copies length bytes starting at offset into a new array; for example, offset 2 and length 3
	 * copy indices 2 to 4. Length 0 returns an empty array without touching the source.
	 */
	protected byte[] copyRange(@NonNull byte[] bytes, int offset, int length) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(bytes);
		byte[] dest = new byte[length];
		
		if (length > 0) {
			System.arraycopy(bytes, offset, dest, 0, length);
		}
		return dest;
	}
}
