/*
 * Fills a buffer from a stream, tolerating socket read timeouts and empty reads up to a limit.
 */
package de.prinotor.commons.base.io;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Input stream helpers.
 */
@UtilityClass
public enum InputStreams {
    ;

    /**
     * Reads until the buffer is full or the stream ends. A read that times out (on a socket with
     * a read timeout) or returns no bytes counts as a failed attempt; reading stops after
     * <code>maxAttempts</code> failed attempts.
     *
     * @param in          the stream
     * @param buffer      the buffer to fill
     * @param maxAttempts the number of failed reads allowed
     * @return the number of bytes read, less than the buffer's length if the stream ended or the
     *         attempts ran out
     * @throws IOException if reading fails otherwise
     */
    public static int readFully(final @NonNull InputStream in, final byte @NonNull [] buffer, final int maxAttempts)
            throws IOException {
        int total = 0;
        int failed = 0;
        // An empty buffer or a maxAttempts of zero or less returns 0 without reading; the failure
        // count covers the whole call and is never reset by a successful read.
        while (total < buffer.length && failed < maxAttempts) {
            final int read;
            try {
                // Each read fills from the current offset, so data arrives in order across partial
                // reads.
                read = in.read(buffer, total, buffer.length - total);
            } catch (final SocketTimeoutException e) {
                // A timeout consumed nothing, so the next attempt retries at the same offset.
                failed++;
                continue;
            }
            if (read < 0) {
                // End of stream returns what was read so far, which may be fewer bytes than the
                // buffer's length.
                break;
            }
            // Example with a 10-byte buffer and maxAttempts 2: reads of 4, a timeout, then 6
            // return 10; reads of 4 followed by two timeouts return 4.
            if (read == 0) {
                failed++;
            }
            total += read;
        }
        return total;
    }
}
