package de.prinotor.puppetry.controller;

/**
 * Listener of ConnectorConfigurator that switches the connector's services on and off.
 */
public interface ConnectorLifecycle {

    /**
     * @param running true starts the connector's services, false stops them
     */
    void setRunning(boolean running);
}
