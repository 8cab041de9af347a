/*
 * Holds the declarative service names and import package entries for a bundle extension. Factories
 * copy the input collections into new lists. The constructor then removes the "!*" entry from the
 * imports, and getters expose read-only views, or empty lists when a value is null.
 */
package com.brivetor.gradle.osgi.constraints.model

import java.util.function.Predicate

class BundleExtensionConstraints {

    private List<String> declarativeServices
    private List<String> importPackages

    private BundleExtensionConstraints(List<String> declarativeServices, List<String> importPackages) {
        this.declarativeServices = declarativeServices
        // For example, imports ["a.*", "!*"] are stored as ["a.*"]; null stays null.
        this.importPackages = importPackages != null ? importPackages.stream().filter(FILTER_NOT_WILDCARD).toList() : null
    }

    List<String> getDeclarativeServices() {
        return this.declarativeServices == null ? Collections.emptyList() : Collections.unmodifiableList(this.declarativeServices)
    }

    List<String> getImportPackages() {
        return this.importPackages == null ? Collections.emptyList() : Collections.unmodifiableList(this.importPackages)
    }

    // Drops the "!*" entry from the import packages
    private final static Predicate<String> FILTER_NOT_WILDCARD = { v -> !"!*".equals(v) }

    static BundleExtensionConstraints of(final Collection<String> declarativeServices,
                                         final Collection<String> importPackages) {
        // Copying keeps later changes to the caller's collections out of this instance.
        return new BundleExtensionConstraints(declarativeServices != null ? new ArrayList<>(declarativeServices) : null,
                importPackages != null ? new ArrayList<>(importPackages) : null)
    }

    /**
     * Creates the constraints from an extension configuration.
     */
    static BundleExtensionConstraints ofConfig(final extensionConfig) {
        // A null config or missing keys yield nulls, which the getters report as empty lists.
        return of(extensionConfig?.declarativeServices, extensionConfig?.importPackages)
    }
}
