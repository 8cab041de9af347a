/*
 * Adds the dependencies declared in the constraints to their named configurations once the
 * plugin's own id is applied. When the project property asks for it, each dependency's version is
 * also forced across every configuration.
 */
package com.brivetor.gradle.osgi.actions;

import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class ConfigureDependenciesAction implements Action<Plugin> {

    private static final String GRADLE_PROPERTIES_DEPENDENCY_FORCE = "flows.dependency.force";

    private Project project;
    private DependencyConstraints dependencyConstraints;
    
    private ConfigureDependenciesAction() {}

    private ConfigureDependenciesAction(Project project, DependencyConstraints dependencyConstraints) {
        this.project = project;
        this.dependencyConstraints = dependencyConstraints;
    }

    @Override
    public void execute(Plugin plugin) {
        // The property counts as true only for the string true in any letter case; when the
        // property is absent, parseBoolean receives null and yields false.
        var forceDependencies = Boolean.parseBoolean((String) project.getProperties().get(GRADLE_PROPERTIES_DEPENDENCY_FORCE));

        dependencyConstraints
                .getConfigurations()
                .entrySet()
                .forEach(entry -> entry.getValue().forEach(val -> {
                    // Each map key is a configuration name, and each value is a list of dependency
                    // notations added to it.
                    project.getDependencies().add(entry.getKey(), val);
                    if(forceDependencies) {
                        // all also covers configurations created later, so every configuration's
                        // resolution strategy forces this notation.
                        project
                                .getConfigurations()
                                .all(conf -> conf.getResolutionStrategy().force(val));
                    }
                }));

    }

    public static ConfigureDependenciesAction newInstance(Project project, DependencyConstraints dependencyConstraints) {
        return new ConfigureDependenciesAction(project, dependencyConstraints);
    }
}
