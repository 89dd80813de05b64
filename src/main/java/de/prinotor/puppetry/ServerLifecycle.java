/*
 * Start and stop contract of the server parts that ServiceManager controls.
 */
package de.prinotor.puppetry;

/**
 * A server part that ServiceManager starts and stops: the REST server, the connector and the
 * service directory servers.
 */
public interface ServerLifecycle {

    void start();

    void stop();
}
