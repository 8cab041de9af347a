/*
 * Lets a project configure the manifest of its built archive by registering manifest actions from
 * an ActionFactory. There is one action for the java plugin and one for the war plugin, and each
 * runs once its plugin is applied. The war action is given the war task id.
 */
package com.brivetor.gradle.osgi

import com.brivetor.gradle.osgi.actions.ActionFactory
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * ManifestPlugin is a plugin of the gradle build tool
 * and enables a project to configure a manifest for its built jar file<br>
 *
 * It registers the manifest actions for the java and war plugins
 */
class ManifestPlugin implements Plugin<Project> {
    private ActionFactory actionFactory

    /**
     * Applies itself into the projectToApply context
     */
    @Override
    void apply(Project projectToApply) {
        projectToApply.configure(projectToApply, applyPlugin())
    }

    protected Closure applyPlugin() {
        return { project ->
            project.getPlugins().withId("java", getActionFactory().createManifestAction(project))
            // The war plugin also applies java, so a war project gets both actions: the default
            // one and the one for the war task.
            project.getPlugins().withId("war", getActionFactory().createManifestAction(project, Plugins.Tasks.WAR_TASK_ID))
        }
    }

    protected ActionFactory getActionFactory() {
        // Created on first use and reused for both registered actions.
        if (actionFactory == null) {
            actionFactory = ActionFactory.newInstance()
        }
        return actionFactory
    }
}
