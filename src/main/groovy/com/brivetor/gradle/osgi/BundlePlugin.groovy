/*
 * Applies the bnd and manifest plugins to a project, reads the bundle constraints for it and turns
 * them into configuration actions created by a lazily built ActionFactory. The bundle extension
 * action waits for the bnd plugin. The repository, dependency and deployment actions wait for the
 * plugin id returned by getPluginId, which subclasses override. A constraints section that is null
 * gets no action, and a deployments section also pulls in the SSH plugin.
 */
package com.brivetor.gradle.osgi

import com.brivetor.gradle.osgi.actions.ActionFactory
import com.brivetor.gradle.osgi.constraints.ConstraintsReader
import com.brivetor.gradle.osgi.constraints.model.BundleConstraints
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * BundlePlugin is a plugin of the gradle build tool and applies the bnd plugin <br>
 * It checks the constraints of the configured OSGI bundles <br>
 * and set the dependencies and settings for the bundle correctly <br>
 *
 * @see ConstraintsReader to understand how the constraints for every project are read
 *
 * Applying this plugin also applies the manifest plugin to the project
 */
class BundlePlugin implements Plugin<Project> {
    private ActionFactory actionFactory

    /**
     * Configures the project with the closure of {@link #applyPlugin()}, which applies the bnd and manifest plugins
     * and sets up the actions for the read constraints
     */
    @Override
    void apply(Project projectToApply) {
        // The closure from applyPlugin receives the project as its argument, so subclasses can
        // change the whole setup by overriding applyPlugin.
        projectToApply.configure(projectToApply, this.applyPlugin())
    }

    protected Closure applyPlugin() {
        return { project ->
            project.getPlugins().apply Plugins.BND_PLUGIN_ID
            project.getPlugins().apply Plugins.MANIFEST_PLUGIN_ID
            // Constraints are read after bnd and manifest are applied, so those plugins are in the
            // class list given to the reader; an empty result registers nothing further.
            this.getConstraints(project).ifPresent { constraints ->
                project.getPlugins().withId(Plugins.BND_PLUGIN_ID, getActionFactory().createBundleExtensionAction(project, constraints))

                if (constraints.getRepositories() != null) {
                    // withId runs the action once a plugin with this id is present, so the id
                    // chosen by getPluginId decides which plugin triggers it.
                    project.getPlugins().withId(getPluginId(), getActionFactory().createRepositoriesAction(project, constraints.getRepositories()))
                }

                if (constraints.getDependencies() != null) {
                    project.getPlugins().withId(getPluginId(), getActionFactory().createDependenciesAction(project, constraints.getDependencies()))
                }
                if (constraints.getDeployments() != null) {
                    // The SSH plugin is applied before the dev task action is registered, so it is
                    // already in the project when that action is set up.
                    project.getPlugins().apply Plugins.SSH_PLUGIN_ID
                    project.getPlugins().withId(getPluginId(), getActionFactory().createDevTaskAction(project, constraints.getDeployments()))
                }
            }
        }
    }

    String getPluginId() {
        return Plugins.BUNDLE_PLUGIN_ID
    }

    protected Optional<BundleConstraints> getConstraints(Project project) {
        // The reader gets the project properties, the runtime class of this plugin (a subclass
        // when one is applied) and the classes of every plugin applied so far.
        return ConstraintsReader.newInstance(project.getProperties()).readConstraints(getClass(), project.getPlugins().stream().map({ plugin -> plugin.class }).toList())
    }

    protected ActionFactory getActionFactory() {
        // Created on first use, so every action registered by this instance shares one factory.
        if (actionFactory == null) {
            actionFactory = ActionFactory.newInstance()
        }
        return actionFactory
    }
}
