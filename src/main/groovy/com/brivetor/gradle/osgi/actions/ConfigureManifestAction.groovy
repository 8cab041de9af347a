/*
 * When run as a plugin action, writes build provenance into a named task's manifest: user,
 * timestamp, JDK, operating system and Gradle version. The task is configured lazily through
 * tasks.named, so values are gathered when the task is realized.
 */
package com.brivetor.gradle.osgi.actions

import java.text.SimpleDateFormat
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class ConfigureManifestAction implements  Action<Plugin> {
    private Project project
    private String taskId

    private ConfigureManifestAction() {
    }

    private ConfigureManifestAction(Project project, String taskId) {
        this.project = project
        this.taskId = taskId
    }

    @Override
    void execute(Plugin plugin) {
        project.tasks.named(taskId).configure { task ->
            def project = task.getProject()
            manifest {
                // All values come from the JVM running Gradle; the timestamp includes milliseconds
                // and a numeric zone offset such as +0100.
                attributes("Built-By": System.properties["user.name"],
                        "Build-Timestamp": new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()),
                        "Build-Jdk": "${System.properties["java.version"]} (${System.properties["java.vendor"]} ${System.properties["java.vm.version"]})",
                        "Build-OS": "${System.properties["os.name"]} ${System.properties["os.arch"]} ${System.properties["os.version"]}",
                        "Created-By": "Gradle $project.gradle.gradleVersion")
            }
        }
    }

    static ConfigureManifestAction newInstance(Project project, String taskId) {
        new ConfigureManifestAction(project, taskId)
    }

}
