/*
 * Keeps the user profile in memory: getInfo loads it lazily from ConfigurationManager on first use
 * and falls back to a new empty UserProfile, and saveProfile stores a profile and caches what the
 * save returns. Both methods synchronize on the controller, so a load and a save cannot
 * interleave.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.puppetry.domain.config.UserProfile;

import org.apache.commons.configuration.ConfigurationException;

/**
 * The profile of the tester and the product under test, kept in the configuration folder and
 * printed on the test reports.
 */
public class ProfileController {

    /**
     * Null until the first getInfo or saveProfile; afterwards it is never reset to null.
     */
    private UserProfile profile;

    /**
     * @return the saved profile, or an empty one when none was saved yet
     */
    public synchronized UserProfile getInfo() {
        if (profile == null) {
            profile = ConfigurationManager.getInstance().load(UserProfile.class, UserProfile.VERSION_CONSTANT);
            if (profile == null) {
                profile = new UserProfile();
            }
        }
        return profile;
    }

    public synchronized UserProfile saveProfile(UserProfile profile) {
        try {
            // The cache holds what save returns, not the argument; a failed save leaves the cached
            // profile unchanged and is rethrown as IllegalStateException.
            this.profile = ConfigurationManager.getInstance().save(profile);
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Could not save the profile: " + e.getMessage(), e);
        }
        return this.profile;
    }
}
