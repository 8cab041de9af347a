/*
 * When run as a plugin action, adds the dependencies from a DependencyConstraints model to a
 * Gradle project, and by default pins each one in every configuration's resolution strategy.
 * Project and constraints are captured through newInstance, and nothing changes until execute
 * runs.
 */
package com.brivetor.gradle.osgi.actions

import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class ConfigureDependenciesAction implements Action<Plugin> {
    /**
     * Read through Groovy's String.toBoolean, so values such as "true", "y" or "1" keep forcing on
     * and others turn it off.
     */
    private static final String GRADLE_PROPERTIES_DEPENDENCY_FORCE = "flows.dependency.force"
    private Project project
    private DependencyConstraints dependencyConstraints

    private ConfigureDependenciesAction() {
    }

    private ConfigureDependenciesAction(Project project, DependencyConstraints dependencyConstraints) {
        this.project = project
        this.dependencyConstraints = dependencyConstraints
    }

    @Override
    void execute(Plugin plugin) {

        // Dependencies are forced unless the project property says otherwise
        def forceDependencies = project.hasProperty(GRADLE_PROPERTIES_DEPENDENCY_FORCE) ? project.properties[GRADLE_PROPERTIES_DEPENDENCY_FORCE].toBoolean() : true

        // Maps configuration name to dependency notations; an entry for implementation with two
        // notations adds both to implementation.
        dependencyConstraints.getConfigurations().entrySet().forEach { entry ->
            entry.getValue().forEach { val ->
                project.getDependencies().add(entry.key, val)
                // configurations.all also runs for configurations created later, so each forced
                // notation registers one callback that reaches them too.
                if(forceDependencies) project.getConfigurations().all { conf ->
                    conf.resolutionStrategy.force(val)
                }
            }
        }
    }

    static Action<Plugin> newInstance(Project project, DependencyConstraints dependencyConstraints) {
        new ConfigureDependenciesAction(project, dependencyConstraints)
    }
}
