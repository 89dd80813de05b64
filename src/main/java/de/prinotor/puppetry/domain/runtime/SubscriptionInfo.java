/*
 * Holds the two values a subscriber gets back in fields set once; Subscription leaves this object
 * out of its equality, so a repeated equal request can be answered with the stored id and time.
 */
package de.prinotor.puppetry.domain.runtime;

import java.util.Date;

/**
 * Id and termination time of an event subscription, as they are handed back to the subscriber.
 */
public class SubscriptionInfo {

    private final String subscriptionID;

    private final Date terminationTime;

    public SubscriptionInfo(String subscriptionID, Date terminationTime) {
        this.subscriptionID = subscriptionID;
        this.terminationTime = terminationTime;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public Date getTerminationTime() {
        return terminationTime;
    }
}
