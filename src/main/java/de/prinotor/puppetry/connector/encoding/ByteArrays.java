/*
 * Static byte-array helpers for copying slices, splitting into chunks, concatenating, bitwise XOR
 * and AND, and big-endian counting. copyPrefix and split both go through copyRange, which
 * allocates a fresh array for each result.
 */
package de.prinotor.puppetry.connector.encoding;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.validate.Validator2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ByteArrays {
	;

	private static final Logger logger = LoggerFactory.getLogger(ByteArrays.class);

	/**
	 * ByteArrays XOR-verknuepfung; das laengere Array wird dabei ueberschrieben
	 * und zurueckgegeben.
	 */
	public static byte[] xor(@NonNull byte[] left, @NonNull byte[] right) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(left);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(right);

		// When the lengths are equal, right is the array modified and returned. The caller's
		// longer array loses its old contents.
		byte[] tmp = left.length > right.length ? left : right;
		byte[] filler = left.length > right.length ? right : left;

		for (int i = 0; i < filler.length; i++) {
			tmp[i] ^= filler[i];
		}

		return tmp;
	}

	/**
	 * ByteArrays AND-verknuepfung
	 */
	public static byte[] and(@NonNull byte[] first, @NonNull byte[] second) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(first);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(second);

		byte[] tmp = first.length > second.length ? first : second;
		byte[] filler = first.length > second.length ? second : first;

		// The result has the longer length, and bytes beyond the shorter input stay zero:
		// {FF,FF,FF} and {0F} give {0F,00,00}.
		byte[] output = new byte[tmp.length];

		for (int i = 0; i < filler.length; i++) {
			output[i] = (byte) (tmp[i] & filler[i]);

		}

		return output;
	}

	/**
	 * Liefert eine Kopie der ersten size Elemente des Arrays toCopy.
	 */
	public static byte[] copyPrefix(@NonNull byte[] toCopy, int size) {
		return copyRange(toCopy, 0, size);
	}

	/**
	 * Liefert eine Kopie von size Elementen des Arrays toCopy ab Position start.
	 */
	public static byte[] copyRange(@NonNull byte[] toCopy, int start, int size) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(toCopy);

		// A size of 0 yields an empty array without reading toCopy. A negative size fails at the
		// allocation, and a range past the end fails in System.arraycopy.
		byte[] rand = new byte[size];

		if (size > 0)
			System.arraycopy(toCopy, start, rand, 0, size);

		return rand;
	}

	/**
	 * Splittet ein (langes) ByteArray auf verschiedene Listeneintraege mit
	 * hoechstens maxElementSize Bytes.
	 */
	public static List<byte[]> split(byte[] input, int maxElementSize) {
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(input);
		Validator2.ILLEGAL_ARGUMENT_VALIDATOR.isTrue(maxElementSize > 0);

		List<byte[]> result = new ArrayList<>();

		// Chunks are taken in order, and the last one may be shorter: 10 bytes with maxElementSize
		// 4 give chunks of 4, 4 and 2. An empty input gives an empty list.
		for (int currentPos = 0; currentPos < input.length; currentPos += maxElementSize) {
			byte[] cmdData = ByteArrays.copyRange(input, currentPos, Integer.min(maxElementSize, input.length - currentPos));

			result.add(cmdData);
		}

		return result;
	}

	/**
	 * Concatenates multiple byte arrays into one.
	 *
	 * @param data
	 *            arrays to concatenate
	 * @return concatenated byte array
	 */
	public static byte[] concat(byte[]... data) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			for (byte[] element : data) {
				outputStream.write(element);
			}
			return outputStream.toByteArray();
		} catch (IOException e) {
			// OutputStream.write declares IOException even though ByteArrayOutputStream writes to
			// memory, so the exception is logged and rethrown unchecked.
			logger.error("Could not combine byte array", e);
			throw new RuntimeException("Could not combine byte array", e);
		}
	}

	/**
	 * Erhoeht den Wert des Arrays (big-endian) um eins.
	 */
	public static final void increment(byte[] bwv) {
		int p = bwv.length;

		// Adds one with carry starting from the last byte: {00,FF} becomes {01,00}, and all FF
		// wraps to all zero.
		while (--p >= 0 && ++bwv[p] == 0) {
			continue;
		}
	}

}
