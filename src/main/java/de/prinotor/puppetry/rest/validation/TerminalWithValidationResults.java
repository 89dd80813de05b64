/*
 * Extends Terminal so the response carries the terminal's properties at top level beside its
 * validation result and, for a running terminal, its connection state; both constructors fill the
 * inherited part through Terminal's constructor that takes a terminal.
 */
package de.prinotor.puppetry.rest.validation;

import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;
import de.prinotor.puppetry.domain.validation.ValidationResult;

/**
 * A terminal as the REST interface returns it: the terminal's configuration together with the
 * warnings of its validation and, for a terminal of the runtime, whether it is connected.
 */
public class TerminalWithValidationResults extends Terminal {

    private final ValidationResult validationResult;

    /**
     * Null for a configured terminal, set for a terminal of the runtime.
     */
    private final Boolean connected;

    public TerminalWithValidationResults(Terminal terminal, ValidationResult validationResult) {
        super(terminal);
        this.validationResult = validationResult;
        // A configured terminal has no runtime state, so connected stays null.
        this.connected = null;
    }

    public TerminalWithValidationResults(RuntimeTerminal terminal, ValidationResult validationResult) {
        super(terminal.getTerminalConfig());
        this.validationResult = validationResult;
        // The runtime terminal's configuration fills the inherited fields, and its runtime config
        // supplies connected; neither may be null.
        this.connected = terminal.getRuntimeConfig().isConnected();
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public Boolean getConnected() {
        return connected;
    }
}
