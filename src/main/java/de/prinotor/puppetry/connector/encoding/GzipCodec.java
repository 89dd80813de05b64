/*
 * Compresses and decompresses whole byte arrays in the gzip format in memory. It also recognises
 * gzip data by its two magic bytes, so callers can decide whether gunzip is needed.
 */
package de.prinotor.puppetry.connector.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum GzipCodec {
	;

	private static final Logger logger = LoggerFactory.getLogger(GzipCodec.class);

	/**
	 * entpackt zipped; bei einem Fehler werden die Eingabedaten zurueckgegeben
	 */
	public static byte[] gunzip(byte[] zipped) {
		final int BUFFER = 16384;

		try (GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			try (ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(BUFFER)) {

				int rc;
				byte[] buffer = new byte[BUFFER];

				// Reads until the stream reports its end. Any decompression error, including input
				// that is not gzip, lands in the catch and returns the input unchanged.
				while ((rc = gzipInput.read(buffer)) > 0) {
					byteOutput.write(buffer, 0, rc);
				}

				gzipInput.close();

				return byteOutput.toByteArray();
			}
		} catch (IOException e) {
			logger.error("The data [{}] could not be unzipped.", Hex.toHexString(zipped), e);
			return zipped;
		}
	}

	/**
	 * zippt rawData; null bleibt null
	 */
	@SneakyThrows
	public static byte[] gzip(byte[] rawData) {
		if (rawData == null)
			return null;

		byte[] zippedData = null;

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
				gzos.write(rawData);
				// finish writes the gzip trailer before the buffer is read, so the returned bytes
				// form a complete stream.
				gzos.finish();
				gzos.close();
				baos.close();

				zippedData = baos.toByteArray();
			}
		} catch (IOException e) {
			logger.error("The data [{}] could not be zipped.", Hex.toHexString(rawData), e.getMessage());
			throw e;
		}
		return zippedData;
	}

	public static boolean isGzipped(final byte[] prefix) {
		// GZIP_MAGIC holds the two header bytes as a little-endian value, so its low byte is
		// compared with the first byte.
		return (prefix != null && prefix.length >= 2 && (prefix[0] == (byte) GZIPInputStream.GZIP_MAGIC) && (prefix[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)));
	}

}
