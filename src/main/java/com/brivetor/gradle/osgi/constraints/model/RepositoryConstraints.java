/*
 * Holds the ordered repository entries of a constraint set, built from a configuration value or a
 * collection.
 */
package com.brivetor.gradle.osgi.constraints.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RepositoryConstraints {

    private List<String> repositories;

    private RepositoryConstraints(final List<String> repositories) {
        this.repositories = repositories;
    }

    public List<String> getRepositories() {
        if (repositories == null) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(repositories);
    }

    /**
     * A null collection stays null, so the getter reports it as empty.
     */
    public static RepositoryConstraints of(final Collection<String> repositories) {
        return new RepositoryConstraints(repositories != null ? new ArrayList<>(repositories) : null);
    }

    /**
     * null gives an instance whose getter returns an empty list. A Collection is copied in order
     * with repeats kept. Any other value throws IllegalArgumentException naming that value.
     */
    @SuppressWarnings("unchecked")
    public static RepositoryConstraints ofConfig(final Object config) {
        if (config == null) {
            return new RepositoryConstraints(null);
        } else if (config instanceof Collection) {
            return RepositoryConstraints.of((Collection<String>)config);
        }

        throw new IllegalArgumentException("Unsupported repository configuration: " + config);
    }
}
