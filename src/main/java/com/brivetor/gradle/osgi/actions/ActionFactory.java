/*
 * Central factory through which the plugins obtain their configuration actions. Each method
 * forwards the project and the matching constraints section to that action's static newInstance.
 * Instances come only from newInstance, and each plugin object caches one factory.
 */
package com.brivetor.gradle.osgi.actions;

import com.brivetor.gradle.osgi.constraints.model.BundleConstraints;
import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints;
import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints;
import com.brivetor.gradle.osgi.constraints.model.RepositoryConstraints;

import org.gradle.api.Project;

/**
 * Creates actions used by the plugin(s). A new instance of an action is created
 * specifically for each action type.
 */
public class ActionFactory {

    private ActionFactory() {}
    
    public ConfigureBundleExtensionAction createBundleExtensionAction(Project project, BundleConstraints constraints) {
        return ConfigureBundleExtensionAction.newInstance(project, constraints);
    }

    public ConfigureDependenciesAction createDependenciesAction(Project project, DependencyConstraints constraints) {
        return ConfigureDependenciesAction.newInstance(project, constraints);
    }

    public ConfigureRepositoriesAction createRepositoriesAction(Project project, RepositoryConstraints constraints) {
        return ConfigureRepositoriesAction.newInstance(project, constraints);
    }

    public ConfigureDevTaskAction createDevTaskAction(Project project, DeploymentConstraints constraints) {
        return ConfigureDevTaskAction.newInstance(project, constraints);
    }

    public ConfigureManifestAction createManifestAction(Project project, String taskId) {
        // Null selects the default jar task, so ManifestPlugin's java hook configures jar while
        // its war hook passes war explicitly.
        taskId = taskId != null ? taskId : "jar";
        return ConfigureManifestAction.newInstance(project, taskId);
    }

    public ConfigureLocalesSourceSetAction createLocalesSourceSetAction(Project project) {
        return ConfigureLocalesSourceSetAction.newInstance(project);
    }

    public static ActionFactory newInstance() {
        return new ActionFactory();
    }
}
