/*
 * Holds the ids that scope a subscription and compares them by value. Two filters are equal only
 * when the mandant id and both optional ids match, and an empty Optional matches only another
 * empty one, so a filter with a workplace differs from one without.
 */
package de.prinotor.puppetry.domain.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * The caller context an event subscription was made in: the mandant always, client system and
 * workplace where given.
 */
public class ContextFilter {

    private final String principalId;

    private final Optional<String> clientSystemId;

    private final Optional<String> workplaceId;

    public ContextFilter(String principalId, Optional<String> clientSystemId, Optional<String> workplaceId) {
        this.principalId = principalId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public Optional<String> getClientSystemId() {
        return clientSystemId;
    }

    public Optional<String> getWorkplaceId() {
        return workplaceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContextFilter)) {
            return false;
        }
        ContextFilter that = (ContextFilter) o;
        return Objects.equals(principalId, that.principalId)
                && Objects.equals(clientSystemId, that.clientSystemId)
                && Objects.equals(workplaceId, that.workplaceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal filters give equal hashes;
        // Subscription includes the filter in its own equals and hashCode and relies on this.
        return Objects.hash(principalId, clientSystemId, workplaceId);
    }
}
