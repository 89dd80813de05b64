/*
 * Pairs a PIN with the status it starts in and the MRPIN on/off flag. All fields are final and set
 * by the only constructor, so an instance never changes after creation.
 */
package de.prinotor.puppetry.domain.config.card;

/**
 * The state a PIN of a card starts with: its status and whether it is switched on (MRPINs can be
 * switched off).
 */
public class InitialPinStatus {

	private final PINRef pinRef;
	private final PINStatus pinStatus;
	private final boolean mrpinActive;

	public InitialPinStatus(PINRef pinRef, PINStatus pinStatus, boolean mrpinActive) {
		this.pinRef = pinRef;
		this.pinStatus = pinStatus;
		this.mrpinActive = mrpinActive;
	}

	public PINRef getPinRef() {
		return pinRef;
	}

	public PINStatus getPinStatus() {
		return pinStatus;
	}

	public boolean isMrpinActive() {
		return mrpinActive;
	}
}
