/*
 * Registers an SSH remote for each constrained deployment that the remotes extension does not yet
 * know, makes sure a dev task exists that depends on the jar task, and sets that task up to print
 * and upload the built jar. The list of newly registered ids is shared between the registration
 * loop and the task actions, which read it only when the task runs.
 */
package com.brivetor.gradle.osgi.actions

import com.brivetor.gradle.osgi.Plugins
import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class ConfigureDevTaskAction implements Action<Plugin> {

    /**
     * Both the lookup and the creation go through getByName, which throws if the project has no
     * extension of this name.
     */
    private static final REMOTES_EXTENSION_NAME = 'remotes'
    private Project project
    private DeploymentConstraints deploymentConstraints

    private ConfigureDevTaskAction() {
    }

    private ConfigureDevTaskAction(Project project, DeploymentConstraints deploymentConstraints) {
        this.project = project
        this.deploymentConstraints = deploymentConstraints
    }

    void execute(Plugin plugin) {

        project.with {

            // Holds only the ids created in this call; with deployments 'a' (already a remote) and
            // 'b', only 'b' is announced and uploaded.
            List deploymentIds = new ArrayList()
            for (int i = 0; i < deploymentConstraints.sshDeployments.size(); i++) {
                DeploymentConstraints.Deployment dep = deploymentConstraints.sshDeployments.get(i)
                String depId = dep.id
                // An existing remote is left untouched, and the container's create would reject a
                // duplicate name.
                if ((project.extensions.getByName(REMOTES_EXTENSION_NAME).findByName(depId)) == null) {
                    project.extensions.getByName(REMOTES_EXTENSION_NAME).create(depId) { remote ->
                        remote.host = dep.host
                        // falls back to the default port when none is configured
                        remote.port = Integer.valueOf(!dep.port.isBlank() ? dep.port : 8101)
                        remote.user = dep.user
                        remote.password = dep.pwd
                    }
                    deploymentIds.add(depId)
                }
            }

            // The task is created only if it is absent, so a dev task that already exists keeps
            // its own dependencies.
            if (project.tasks.findByName(Plugins.Tasks.DEV_TASK_ID) == null) {
                project.tasks.create(Plugins.Tasks.DEV_TASK_ID) { task ->
                    task.dependsOn Plugins.Tasks.JAR_TASK_ID
                }
            }

            // Inside project.with, the names jar, remotes and ssh in these closures resolve
            // against the project when the task runs.
            project.tasks.named('dev') { task ->
                doFirst {
                    deploymentIds.forEach { id ->
                        println("Starting deployment $id")
                        println("Deploying $jar.archiveName to ${remotes[id].host}")
                    }
                }
                doLast {
                    // A single ssh run opens one session per new remote and copies the jar archive
                    // to /deploy/ under its own file name.
                    ssh.run {
                        deploymentIds.each { id ->
                            session(remotes[id]) {
                                put from: jar.archivePath.path, into: "/deploy/${jar.archiveName}"
                            }
                        }
                    }
                }
            }
        }
    }

    static Action<Plugin> newInstance(Project project) {
        return new ConfigureDevTaskAction(project)
    }
}
