/*
 * Holds the declarative services and import package entries of a constraint extension section.
 * ofConfig reads them from a configuration map and runs each import entry through VariableReplacer
 * with the given properties, while of copies the given collections. Both go through the
 * constructor, which drops import entries equal to "!*". The getters return read-only views and
 * turn an absent list into an empty one.
 */
package com.brivetor.gradle.osgi.constraints.model;

import com.brivetor.gradle.osgi.utils.VariableReplacer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class BundleExtensionConstraints {

    private List<String> declarativeServices;
    private List<String> importPackages;

    /**
     * Keeps every entry except the exact string "!*"; entries such as "!*;x" or " !*" stay.
     */
    private static final Predicate<String> FILTER_NOT_WILDCARD = v -> !"!*".equals(v);

    private BundleExtensionConstraints(final Collection<String> declarativeServices,
                                       final Collection<String> importPackages) {
        // null stays null so that the getters can report an absent list as empty. Import entries
        // end up in an unmodifiable list from Stream.toList.
        this.declarativeServices = declarativeServices != null
            ? new ArrayList<>(declarativeServices)
            : null;
        this.importPackages = importPackages != null
            ? importPackages.stream().filter(FILTER_NOT_WILDCARD).toList()
            : null;
    }

    public List<String> getDeclarativeServices() {
        if (declarativeServices == null) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(declarativeServices);
    }

    public List<String> getImportPackages() {
        if (importPackages == null) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(importPackages);
    }

    public static BundleExtensionConstraints of(final Collection<String> declarativeServices,
                                                final Collection<String> importPackages) {
        return new BundleExtensionConstraints(
            declarativeServices != null ? new ArrayList<>(declarativeServices) : null,
            importPackages != null ? new ArrayList<>(importPackages) : null
        );
    }

    @SuppressWarnings("unchecked")
    public static BundleExtensionConstraints ofConfig(final Object extensionConfig,
                                                      final Map<String, String> properties) {
        Collection<String> declarativeServices = null;
        Collection<String> importPackages = null;

        // A config that is not a Map leaves both lists null. Declarative services are taken as
        // given, while each import entry must be a String and may be rewritten using the
        // properties.
        if (extensionConfig instanceof Map<?, ?> cfg) {
            declarativeServices = (Collection<String>) Optional.ofNullable(cfg.get("declarativeServices"))
                .map(Collection.class::cast)
                .orElse(null);

            importPackages = (Collection<String>) Optional.ofNullable(cfg.get("importPackages"))
                .map(entry -> ((Collection<?>) entry).stream()
                    .map(item -> VariableReplacer.replaceVariable((String)item, properties))
                    .toList()
                )
                .orElse(null);
        }

        return new BundleExtensionConstraints(declarativeServices, importPackages);
    }
}
