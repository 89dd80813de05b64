/*
 * Lists the connection modes, each with a German display label and a flag for whether a client
 * certificate is required. Connector uses this enum both for the client systems' connections and
 * for CETP event delivery.
 */
package de.prinotor.puppetry.domain.config.auth;

/**
 * How a client system connects to the connector (and the connector to the CETP receivers).
 */
public enum AuthenticationMechanism {
	/** plain HTTP, no authentication */
	NONE("Keine", false),
	/** TLS with user name and password */
	BASIC_AUTH("TLS mit Basic-Authentisierung", false),
	/** TLS with a client certificate */
	CLIENT_AUTH("TLS mit Client-Zertifikat", true),
	/** TLS without client authentication */
	WITHOUT_CLIENT_AUTH("TLS ohne Client-Authentisierung", false);

	private final String label;
	private final boolean clientAutMandatory;

	AuthenticationMechanism(String label, boolean clientAutMandatory) {
		this.label = label;
		this.clientAutMandatory = clientAutMandatory;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Whether the client must authenticate with a certificate, as the service directory reports.
	 */
	public boolean isClientAutMandatory() {
		// True only for CLIENT_AUTH; basic authentication and the other modes report false.
		return clientAutMandatory;
	}
}
