/*
 * Static stream helpers in an enum with no constants, so the type can never be instantiated.
 */
package de.prinotor.commons.lang.io;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
@UtilityClass
public enum StreamUtils {
    ;

    /**
     * Copies all bytes from the input stream to the output stream. Neither stream is closed.
     *
     * @param in  the source
     * @param out the target
     * @return the number of bytes copied
     * @throws IOException if reading or writing fails
     */
    public static long copy(final @NonNull InputStream in, final @NonNull OutputStream out) throws IOException {
        // transferTo reads until end of stream and writes each chunk as it is read; on failure,
        // some bytes may already have been written.
        return in.transferTo(out);
    }
}
