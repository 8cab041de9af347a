/*
 * Holds repository strings created only through static factories; of copies the given collection,
 * and getRepositories hands out a read-only view.
 */
package com.brivetor.gradle.osgi.constraints.model

/**
 * Describes where to retrieve constraints and other information about artifacts from.
 */
class RepositoryConstraints {

    private List<String> repositories

    private RepositoryConstraints(List<String> repositories) {
        this.repositories = repositories
    }

    List<String> getRepositories() {
        // A null list, as from of(null), yields an empty list so callers need no null check.
        if (repositories == null) {
            return Collections.emptyList()
        }
        return Collections.unmodifiableList(repositories)
    }

    static RepositoryConstraints of(Collection<String> repositories) {
        return new RepositoryConstraints(repositories != null ? new ArrayList<>(repositories) : null)
    }

    static RepositoryConstraints ofConfig(Object config) {
        return new RepositoryConstraints(config)
    }
}
