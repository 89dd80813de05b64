/*
 * Exposes the static StreamUtils.copy through the single enum constant DEFAULT, so callers can
 * hold the helper as a value. It copies everything through InputStream.transferTo and closes
 * neither stream.
 */
package de.prinotor.commons.io;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helper as an instance ({@link #DEFAULT}); it copies as {@link StreamUtils} does.
 */
public enum StreamUtil {

    DEFAULT;

    /**
     * Copies all bytes from the input stream to the output stream, see
     * {@link StreamUtils#copy(InputStream, OutputStream)}.
     */
    public long copy(final @NonNull InputStream in, final @NonNull OutputStream out) throws IOException {
        return StreamUtils.copy(in, out);
    }
}
