package de.prinotor.commons.builder;

/**
 * The last step of a step builder: builds the product.
 *
 * @param <T> the type of the product
 */
@FunctionalInterface
public interface Builder<T> {

    /**
     * @return the built product
     */
    T build();
}
