/*
 * Builder step that takes the id of the subscription the event belongs to and returns the next
 * step T.
 */
package de.prinotor.dranovia.connector.builder.steps;

import de.prinotor.commons.lang.annotation.NonNull;

/**
 * Event builder step that sets the id of the subscription the event is sent for.
 *
 * @param <T> the next step
 */
public interface SubscriptionStep<T> {

  @NonNull
  T subscriptionId(@NonNull String subscriptionId);
}
