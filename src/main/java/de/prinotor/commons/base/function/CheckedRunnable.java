/*
 * Lets a lambda that throws checked exceptions stand wherever a Runnable is expected: run() calls
 * checkedRun and rethrows through Lombok's SneakyThrows without wrapping.
 */
package de.prinotor.commons.base.function;

import lombok.SneakyThrows;

/**
 * A runnable whose work may throw checked exceptions. As a {@link Runnable} it rethrows them
 * unchanged.
 */
@FunctionalInterface
public interface CheckedRunnable extends Runnable {

    /**
     * Does the work.
     *
     * @throws Exception if the work fails
     */
    void checkedRun() throws Exception;

    /**
     * Runs {@link #checkedRun()} and rethrows any exception unchanged (checked ones undeclared).
     */
    @Override
    @SneakyThrows
    default void run() {
        // Callers of run() can receive checked exceptions that are not declared, so catching one
        // specific checked type around run() does not compile; catch Exception instead.
        checkedRun();
    }
}
