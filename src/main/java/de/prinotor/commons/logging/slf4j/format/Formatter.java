/*
 * Builds strings with slf4j's placeholder rules without logging anything, as
 * Licence.checkExperation does for its expiry message.
 */
package de.prinotor.commons.logging.slf4j.format;

import de.prinotor.commons.lang.annotation.UtilityClass;

import org.slf4j.helpers.MessageFormatter;

/**
 * Formats messages with slf4j's <code>{}</code> placeholders outside of logging calls.
 */
@UtilityClass
public enum Formatter {
    ;

    /**
     * Replaces each <code>{}</code> of the pattern by the next argument, as slf4j does.
     *
     * @param pattern   the message pattern
     * @param arguments the arguments
     * @return the formatted message
     */
    public static String format(final String pattern, final Object... arguments) {
        // Placeholders are filled from left to right; a {} left without an argument stays as
        // written.
        return MessageFormatter.arrayFormat(pattern, arguments).getMessage();
    }
}
