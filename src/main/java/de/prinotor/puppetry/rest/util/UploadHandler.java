/*
 * Reads an uploaded certificate or keystore fully into memory, checks it according to its file
 * extension, and passes a file name and bytes to the caller's UploadAcceptor. Certificate files
 * (.cer, .crt, .der) are wrapped into a newly created truststore and passed on under the same base
 * name with .p12. A .p12 file is first loaded and built with AuthenticationData.STORE_PASS as a
 * check and is then passed on unchanged. Failures leave as WebApplicationException: 400 for
 * rejected content, unsupported extensions or bad parameters, and 500 for other errors.
 */
package de.prinotor.puppetry.rest.util;

import de.prinotor.commons.builder.password.PasswordBuilder;
import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.commons.crypt.keystore.KeyStoreLoaders;
import de.prinotor.commons.crypt.keystore.loader.KeyStoreLoader;
import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler für das Hochladen von Zertifikaten und Truststores.
 */
public enum UploadHandler {
    /**
     * Has no constants, so the enum only holds static members and can never be instantiated.
     */
    ;

    private static final Logger LOG = LoggerFactory.getLogger(UploadHandler.class);

    /**
     * Receives the target file name first and the bytes second. save calls it at most once, and
     * only after the content has passed its check.
     */
    public interface UploadAcceptor<K, V> {

        void accept(K k, V v);
    }

    /**
     * Funktion für das Speichern der Dateien.
     *
     * @param input Die Datei
     * @param fileDetail Der Header der Datei
     * @param consumer der Callback
     */
    public static void save(final InputStream input, FormDataContentDisposition fileDetail, final UploadAcceptor<String, byte[]> consumer) {

        // The whole upload is buffered before the extension is checked; the input stream itself is
        // not closed here.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copyStream(input, out);

            // A null file name makes toLowerCase throw NullPointerException, which the outer
            // RuntimeException handler turns into a 500.
            final String filename = fileDetail.getFileName();

            // The extension check ignores case, so "root.CER" is handled as a certificate.
            if (filename.toLowerCase().endsWith(".cer") || filename.toLowerCase().endsWith(".crt") || filename.toLowerCase().endsWith(".der")) {
                try {
                    byte[] data = KeyStoreUtils.createTruststore(CertificateWrapper.fromBytes(out.toByteArray()));
                    // Only the last extension is replaced: "ca.v2.CER" is passed on as
                    // "ca.v2.p12".
                    consumer.accept(filename.substring(0, filename.lastIndexOf('.')) + ".p12", data);
                }
                catch (RuntimeException | KeyStoreException | CertificateException | IOException e) {
                    final String message = Formatter.format("Das Zertifikat [{}] konnte nicht übernommen werden.", filename);
                    LOG.error(message, e);
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
                }
            }
            else if (filename.toLowerCase().endsWith(".p12")) {
                final byte[] data = out.toByteArray();
                // wir testen das schnell
                try {
                    // KeyStoreLoaders chooses a loader from the bytes. Only RuntimeException is
                    // caught, so a failed cast, load or build with the store password ends in the
                    // 400 below and the acceptor is never called.
                    KeyStoreLoader keyStoreLoader = (KeyStoreLoader) KeyStoreLoaders.instance().load(data);
                    ((PasswordBuilder) keyStoreLoader.builder()).build(AuthenticationData.STORE_PASS);
                    consumer.accept(filename, data);
                }
                catch (RuntimeException e) {
                    final String message = Formatter.format("Der Truststore [{}] kann nicht verwendet werden. Bitte Prüfen sie die Datei bzw. das Passwort "
                            + "(Pflichtwert = 123456)", filename);
                    LOG.error(message, e);
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
                }
            }
            else {
                // Any other extension is rejected with a 400 before the acceptor is called.
                final String message = Formatter.format(
                        "Das Dateiformat der Datei [" + filename + "] wird nicht unterstützt. Unterstützte Dateiformate sind (.jks und .cer)", filename);
                LOG.error(message);
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
            }
        }
        catch (WebApplicationException e) {
            throw e;
        }
        catch (IllegalArgumentException e) {
            LOG.error("Error in the file parameter", e);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
        catch (RuntimeException | IOException e) {
            LOG.error("Error saving file", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    private static void copyStream(final InputStream input, final ByteArrayOutputStream out) throws IOException {
        // read returns how many bytes it actually filled, and only that many are written. A
        // 2500-byte upload is copied as 1024, 1024 and 452 bytes before read returns -1.
        int read = 0;
        final byte[] bytes = new byte[1024];

        while ((read = input.read(bytes, 0, bytes.length)) != -1) {
            out.write(bytes, 0, read);
        }
        out.flush();
    }
}
