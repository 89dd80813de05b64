/*
 * Declares a single callback, restart, which takes no arguments and returns nothing.
 */
package de.prinotor.puppetry.controller;

/**
 * Restarts all services, e.g. after a backup was restored.
 */
public interface BackupController {

    void restart();
}
