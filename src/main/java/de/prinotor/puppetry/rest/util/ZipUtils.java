/*
 * Packs every regular file below a directory, at any depth, into a zip archive written to a file
 * or returned as a byte array. Both public methods share one recursive walk that names each entry
 * by its path relative to the directory. Directories get no entries of their own, so empty
 * subdirectories are missing from the archive.
 */
package de.prinotor.puppetry.rest.util;

import de.prinotor.commons.lang.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the contents of a directory into a zip archive.
 */
public class ZipUtils {

    public static void zipDirectoryToFile(final File dirToZip, final File resultTargetFile) throws IOException {
        // The FileOutputStream is closed when the ZipOutputStream wrapping it is closed.
        zipDirectoryToStream(dirToZip, new FileOutputStream(resultTargetFile));
    }

    public static byte[] zipDirectoryToBytes(final File dirToZip) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        zipDirectoryToStream(dirToZip, baos);
        return baos.toByteArray();
    }

    private static void zipDirectoryToStream(final File dirToZip, final OutputStream os) throws IOException {
        try (final ZipOutputStream zos = new ZipOutputStream(os)) {
            // The +1 also removes the separator. For example, with "out/conf" (length 8) the strip
            // length is 9, so "out/conf/sub/a.xml" becomes the entry "sub/a.xml".
            addFilesToZip(dirToZip, zos, dirToZip.getPath().length() + 1);
        }
    }

    private static void addFilesToZip(final File dir, final ZipOutputStream zos, final int stripLength) throws IOException {
        // dir must be a readable directory; otherwise listFiles returns null and the loop throws
        // NullPointerException. The order of the returned files is not specified.
        for (final File f : dir.listFiles()) {
            if (f.isFile()) {
                zos.putNextEntry(new ZipEntry(f.getPath().substring(stripLength)));
                try (final FileInputStream fis = new FileInputStream(f)) {
                    StreamUtils.copy(fis, zos);
                }
                zos.closeEntry();
            }
            else if (f.isDirectory()) {
                addFilesToZip(f, zos, stripLength);
            }
        }
    }
}
