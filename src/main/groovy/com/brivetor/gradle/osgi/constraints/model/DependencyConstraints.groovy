/*
 * Maps dependency configuration names to sets of dependency strings. ofConfig replaces variables
 * in every string using the given properties, while of stores the map as given. The getter returns
 * a read-only view, or an empty map.
 */
package com.brivetor.gradle.osgi.constraints.model

import com.brivetor.gradle.osgi.utils.VariableReplacer

import java.util.stream.Collectors

/**
 * Models dependency configurations.
 */
class DependencyConstraints {
    private Map<String, Set<String>> configurations

    private DependencyConstraints(Map<String, Set<String>> configurations) {
        this.configurations = configurations
    }

    Map<String, Set<String>> getConfigurations() {
        return configurations == null ? Collections.emptyMap() : Collections.unmodifiableMap(configurations)
    }

    static DependencyConstraints of(final Map<String, Set<String>> configurations) {
        return new DependencyConstraints(configurations)
    }

    static DependencyConstraints ofConfig(final dependencyConfig, Map<String, String> properties) {
        Map configurations = Collections.emptyMap()
        // A null config, or missing or empty configurations, keeps the empty map. Otherwise each
        // value is streamed, every entry is passed through VariableReplacer, and the results are
        // collected into a new set, so values that become equal after replacement collapse into
        // one.
        if (dependencyConfig?.configurations) {
            configurations = new HashMap<>(dependencyConfig.configurations)
                    .entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry.&getKey,
                            { entry -> entry.getValue().stream()
                                    .map({ v -> VariableReplacer.replaceVariable(v, properties) }).toSet() }))
        }
        return new DependencyConstraints(configurations)
    }
}
