/*
 * Registers Maven Central and then one Maven repository per URL listed in the repository
 * constraints on the captured project whenever the action runs; the plugin argument itself is not
 * used. Instances are built only through newInstance, which supplies the project and constraints.
 */
package com.brivetor.gradle.osgi.actions

import com.brivetor.gradle.osgi.constraints.model.RepositoryConstraints

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class ConfigureRepositoriesAction implements Action<Plugin> {

    private Project project
    private RepositoryConstraints repositoryConstraints

    private ConfigureRepositoriesAction() {
    }

    private ConfigureRepositoriesAction(Project project, RepositoryConstraints repositoryConstraints) {
        this.project = project
        this.repositoryConstraints = repositoryConstraints
    }

    @Override
    void execute(Plugin plugin) {
        project.repositories({
            mavenCentral()
        })
        // Runs after Maven Central is added, so these repositories come later in declaration
        // order; each entry becomes the url of its own maven repository.
        repositoryConstraints.getRepositories().each({ entry ->
            project.repositories.maven {
                url = entry
            }
        })
    }

    static ConfigureRepositoriesAction newInstance(Project project, RepositoryConstraints repositoryConstraints) {
        return new ConfigureRepositoriesAction(project, repositoryConstraints)
    }
}
