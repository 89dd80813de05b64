/*
 * Holds one subscription in fields set once: the URI events go to, the id and termination time
 * handed back, the context it was made in, and optional topic and XPath filters. equals and
 * hashCode use the same four fields, so a hash-based collection finds the stored subscription for
 * an equal new one.
 */
package de.prinotor.puppetry.domain.runtime;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * An event subscription: where events go, for which context, topic and XPath filter. Two
 * subscriptions are equal when all of these are, whatever their id and termination time, so a
 * repeated subscribe call gets the existing one back.
 */
public class Subscription {

    private final URI endpoint;

    private final SubscriptionInfo info;

    private final ContextFilter contextFilter;

    private final Optional<String> topicFilter;

    private final Optional<String> xPathFilter;

    public Subscription(URI endpoint, SubscriptionInfo info, ContextFilter contextFilter,
            Optional<String> topicFilter, Optional<String> xPathFilter) {
        this.endpoint = endpoint;
        this.info = info;
        this.contextFilter = contextFilter;
        this.topicFilter = topicFilter;
        this.xPathFilter = xPathFilter;
    }

    public URI getEndpoint() {
        return endpoint;
    }

    public SubscriptionInfo getInfo() {
        return info;
    }

    public ContextFilter getContextFilter() {
        return contextFilter;
    }

    public Optional<String> getTopicFilter() {
        return topicFilter;
    }

    public Optional<String> getxPathFilter() {
        return xPathFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Subscription)) {
            return false;
        }
        Subscription that = (Subscription) o;
        // Context filters compare by value through ContextFilter.equals; an absent topic or XPath
        // filter matches only another absent one.
        return Objects.equals(endpoint, that.endpoint)
                && Objects.equals(contextFilter, that.contextFilter)
                && Objects.equals(topicFilter, that.topicFilter)
                && Objects.equals(xPathFilter, that.xPathFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint, contextFilter, topicFilter, xPathFilter);
    }
}
