package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.domain.config.Application;

/**
 * Base of the card configuration endpoints. Each endpoint serves the cards of one application
 * (null for the plain SMC-B/HBA cards) and lists, creates and files cards under it.
 */
public abstract class AbstractCardConfigEndpoint {

    /**
     * The application whose cards this endpoint serves.
     */
    abstract Application getApplication();
}
