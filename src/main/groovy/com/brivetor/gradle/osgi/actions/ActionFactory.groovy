/*
 * Gives plugin setup one place to build its configuration actions, each bound to a Gradle project
 * and to the constraints it applies. Every create method passes its arguments unchanged to the
 * matching action class's static newInstance, so callers hold a factory instead of touching the
 * action constructors.
 */
package com.brivetor.gradle.osgi.actions

import com.brivetor.gradle.osgi.Plugins
import com.brivetor.gradle.osgi.constraints.model.BundleConstraints
import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints
import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints
import com.brivetor.gradle.osgi.constraints.model.RepositoryConstraints
import org.gradle.api.Project

class ActionFactory {
    /**
     * Private, so instances come only from newInstance.
     */
    private ActionFactory() {
    }

    ConfigureBundleExtensionAction createBundleExtensionAction(Project project, BundleConstraints constraints) {
        ConfigureBundleExtensionAction.newInstance(project, constraints)
    }

    ConfigureDependenciesAction createDependenciesAction(Project project, DependencyConstraints constraints) {
        ConfigureDependenciesAction.newInstance(project, constraints)
    }

    ConfigureRepositoriesAction createRepositoriesAction(Project project, RepositoryConstraints constraints) {
        ConfigureRepositoriesAction.newInstance(project, constraints)
    }

    ConfigureDevTaskAction createDevTaskAction(Project project, DeploymentConstraints constraints) {
        ConfigureDevTaskAction.newInstance(project, constraints)
    }

    /**
     * Without an explicit task id, the manifest action targets the task named by
     * Plugins.Tasks.JAR_TASK_ID.
     */
    ConfigureManifestAction createManifestAction(Project project, String taskId = Plugins.Tasks.JAR_TASK_ID){
        ConfigureManifestAction.newInstance(project, taskId)
    }



    static ActionFactory newInstance(){
        new ActionFactory()
    }

}
