/*
 * Maps the signature update type requested in a sign request to an update mode.
 */
package de.prinotor.puppetry.controller.verification;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;

import java.util.Optional;

import oasis.names.tc.dss._1_0.core.schema.ReturnUpdatedSignature;

public enum UpdateMode {
	STANDARD,
	PARALLEL,
	COUNTER_INCLUDED,
	COUNTER_EXCLUDED;

	/**
	 * Any missing link from the request to the ReturnUpdatedSignature type, including a null
	 * request, gives STANDARD. The three known URIs map by exact string match, and any other value
	 * throws E4111 with a German message naming the value.
	 */
	public static UpdateMode fromRequest(SignRequest request) throws ConnectorException {
		// null-safe lookup of OptionalInputs/ReturnUpdatedSignature/@Type
		String updateType = Optional.ofNullable(request)
				.map(SignRequest::getOptionalInputs)
				.map(SignRequest.OptionalInputs::getReturnUpdatedSignature)
				.map(ReturnUpdatedSignature::getType)
				.orElse(null);

		if (updateType == null) {
			return STANDARD;
		}

		// STANDARD is reached only through an absent type, never through a URI.
		switch (updateType) {
			case "http://ws.dranovia.de/conn/sig/sigupdate/counter/documentexcluding":
				return COUNTER_EXCLUDED;
			case "http://ws.dranovia.de/conn/sig/sigupdate/counter/documentincluding":
				return COUNTER_INCLUDED;
			case "http://ws.dranovia.de/conn/sig/sigupdate/parallel":
				return PARALLEL;
			default:
				String message = updateType + " ist kein g\u00fcltiger UpdatedSignatureType";
				throw new ConnectorException(ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT, message);
		}
	}
}
