/*
 * Holds dependency entries per configuration name for a constraint set. ofConfig reads them from
 * the "configurations" map of a dependencies section, and of wraps an already built map.
 */
package com.brivetor.gradle.osgi.constraints.model;

import com.brivetor.gradle.osgi.utils.VariableReplacer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyConstraints {

    private static final String CONFIGURATIONS_KEY = "configurations";

    private Map<String, Set<String>> configurations;

    private DependencyConstraints(final Map<String, Set<String>> configurations) {
        this.configurations = configurations;
    }

    /**
     * A null map reads as empty. Otherwise callers get a read-only view of the stored map, which
     * of keeps without copying.
     */
    public Map<String, Set<String>> getConfigurations() {
        if (configurations == null) {
            return Collections.emptyMap();
        }

        return Collections.unmodifiableMap(configurations);
    }

    public static DependencyConstraints of(final Map<String, Set<String>> configurations) {
        return new DependencyConstraints(configurations);
    }

    @SuppressWarnings("unchecked")
    public static DependencyConstraints ofConfig(final Object dependencyConfig,
                                                 final Map<String, String> properties) {
        // Any input other than a Map holding a Map under "configurations" gives an empty map. Each
        // key must be a String and each value a collection of strings. The values are run through
        // VariableReplacer and gathered into a set, so repeats collapse and order is lost.
        if (dependencyConfig instanceof Map<?, ?> cfg && cfg.containsKey(CONFIGURATIONS_KEY)
            && (cfg.get(CONFIGURATIONS_KEY) instanceof Map<?, ?> configurations)) {
            return new DependencyConstraints(
                configurations.entrySet().stream()
                  .collect(Collectors.toMap(
                      entry -> (String)entry.getKey(),
                      entry -> ((Collection<String>)entry.getValue()).stream()
                          .map(v -> VariableReplacer.replaceVariable(v, properties))
                          .collect(Collectors.toSet())
                  ))
            );
        }

        return new DependencyConstraints(Collections.emptyMap());
    }
}
