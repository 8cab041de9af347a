/*
 * Configures the jar manifest when the java plugin is present and the war manifest when the war
 * plugin is present. Both use ActionFactory-built actions that Gradle runs once each plugin id is
 * applied, whether that happens now or later.
 */
package com.brivetor.gradle.osgi;

import com.brivetor.gradle.osgi.actions.ActionFactory;

import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * This plugin takes care of configuring the manifests of both jar and war tasks.
 */
public class ManifestPlugin implements Plugin<Project> {

    private ActionFactory actionFactory;

    @Override
    public void apply(Project projectToApply) {
        projectToApply.configure(List.of(projectToApply), this::applyPlugin);
    }

    protected void applyPlugin(Project project) {
        // A null task id makes the factory fall back to the jar task.
        project.getPlugins().withId("java", getActionFactory().createManifestAction(project, null));
        project.getPlugins().withId("war", getActionFactory().createManifestAction(project, "war"));
    }

    protected ActionFactory getActionFactory() {
        if (actionFactory == null) {
            actionFactory = ActionFactory.newInstance();
        }
        return actionFactory;
    }

}
