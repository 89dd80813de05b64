/*
 * Reads whole files into memory and reports failure as an empty Optional instead of an exception.
 */
package de.prinotor.commons.util.io;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.lang.annotation.UtilityClass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers.
 */
@UtilityClass
public enum JFileUtils {
    ;

    private static final Logger LOG = LoggerFactory.getLogger(JFileUtils.class);

    /**
     * Reads the whole content of a file.
     *
     * @param fileName the file's name
     * @return the content, empty if the file is no readable regular file or cannot be read
     */
    public static Optional<byte[]> readBytes(final @NonNull String fileName) {
        final Path path = Paths.get(fileName);
        // A missing file, a directory or an unreadable file returns empty here without logging;
        // only failures after this check are logged.
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            return Optional.empty();
        }
        try {
            // The file can still vanish or fail to read between the check and the read, which the
            // catch below covers.
            return Optional.of(Files.readAllBytes(path));
        } catch (final IOException e) {
            // Logged at warn level together with the exception, then turned into an empty result
            // like the cases above.
            LOG.warn("Unable to read file [{}]", fileName, e);
            return Optional.empty();
        }
    }
}
