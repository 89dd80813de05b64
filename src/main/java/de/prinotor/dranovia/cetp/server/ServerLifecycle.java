package de.prinotor.dranovia.cetp.server;

/**
 * Hooks for a CetpServer: start runs after a successful bind, and stop runs whenever close runs.
 */
public interface ServerLifecycle {

    void start();
    void stop();
}
