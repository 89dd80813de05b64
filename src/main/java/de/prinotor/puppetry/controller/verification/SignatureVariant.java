/*
 * Three signature variants, each marked by whether it needs a document and whether it needs a
 * signature object, with a lookup from those two flags.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.commons.logging.slf4j.format.Formatter;

public enum SignatureVariant {
	DETACHED(true, true),
	ENVELOPED(true, false),
	ENVELOPING(false, true);

	private boolean requiresDocument;
	private boolean requiresSignatureObject;

	SignatureVariant(boolean requiresDocument, boolean requiresSignatureObject) {
		this.requiresDocument = requiresDocument;
		this.requiresSignatureObject = requiresSignatureObject;
	}

	/**
	 * Returns the constant whose flags both match; for example, (true, false) gives ENVELOPED.
	 * (false, false) matches none and throws IllegalArgumentException naming both values.
	 */
	public static SignatureVariant resolve(boolean useDocument, boolean useSignatureObject) {
		for (SignatureVariant variant : SignatureVariant.values()) {
			if (variant.requiresDocument == useDocument && variant.requiresSignatureObject == useSignatureObject) {
				return variant;
			}
		}

		throw new IllegalArgumentException(Formatter.format("Unable to resolve SignatureVariant for parameters [requiresDocument={}, requiresSignatureObject={}]", new Object[]{useDocument, useSignatureObject}));
	}
}
