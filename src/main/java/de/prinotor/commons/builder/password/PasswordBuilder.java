package de.prinotor.commons.builder.password;

/**
 * The last step of a builder whose product needs a password.
 *
 * @param <T> the type of the product
 */
@FunctionalInterface
public interface PasswordBuilder<T> {

    /**
     * @param password the password
     * @return the built product
     */
    T build(char[] password);
}
