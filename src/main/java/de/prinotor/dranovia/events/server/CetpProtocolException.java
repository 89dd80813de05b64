/*
 * Checked IOException for received CETP frames that break the wire format, so it takes the same
 * paths as other I/O errors. The two constructors differ only in whether they carry a cause.
 */
package de.prinotor.dranovia.events.server;

import java.io.IOException;

/**
 * A received CETP frame breaks the wire format: wrong header, negative or short length, or a body
 * that is no event.
 */
public class CetpProtocolException extends IOException {

    private static final long serialVersionUID = -3125604479335213727L;

    public CetpProtocolException(final String message) {
        super(message);
    }

    public CetpProtocolException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
