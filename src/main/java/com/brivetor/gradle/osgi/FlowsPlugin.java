/*
 * Extends BundlePlugin under its own id, com.brivetor.flows. Before the shared setup runs, it
 * publishes a lazily computed activator class name as the extra property flows.activator. After
 * the shared setup, it registers a locales source-set action that runs once the plugin with that
 * id is applied. The activator choice depends on the version of the first compileClasspath
 * artifact in the com.brivetor.flows group.
 */
package com.brivetor.gradle.osgi;

import com.brivetor.gradle.osgi.utils.Version;

import org.gradle.api.Project;

public class FlowsPlugin extends BundlePlugin {

    private static final String FLOWS_ACTIVATOR_PROP = "flows.activator";
    private static final String FLOWS_NAMESPACE = "com.brivetor.flows";

    private static final Version VERSION_23_03 = Version.valueOf("23.3");

    @Override
    public void apply(Project projectToApply) {
        // Provides the flows activator class name lazily as an extra property
        var extProps = projectToApply.getExtensions().getExtraProperties();
        // Wrapped in a provider so compileClasspath is resolved only when the property is read,
        // not while the plugin is applied.
        extProps.set(FLOWS_ACTIVATOR_PROP, projectToApply.provider(() -> getFlowsActivator(projectToApply)));
        super.apply(projectToApply);
        projectToApply.getPlugins().withId(FLOWS_NAMESPACE,
                getActionFactory().createLocalesSourceSetAction(projectToApply));
    }

    @Override
    public String getPluginId() {
        return FLOWS_NAMESPACE;
    }

    private String getFlowsActivator(Project project) {
        // Versions below 23.3 get FlowComponentActivator (23.2, for example), while 23.3 and later
        // get FlowComponentScrActivator.
        return getResolvedFlowVersion(project).isSmallerThan(VERSION_23_03)
                ? "FlowComponentActivator"
                : "FlowComponentScrActivator";
    }

    /**
     * Uses only the first resolved artifact whose group equals the namespace; when there is none,
     * the result is null.
     */
    private Version getResolvedFlowVersion(Project project) {
        return project
                .getConfigurations()
                .getByName("compileClasspath")
                .getResolvedConfiguration()
                .getResolvedArtifacts()
                .stream()
                .filter(artifact -> artifact
                        .getModuleVersion()
                        .getId()
                        .getGroup()
                        .equals(FLOWS_NAMESPACE))
                .findFirst()
                .map(artifact -> artifact
                        .getModuleVersion()
                        .getId()
                        .getVersion())
                .map(Version::valueOf)
                .orElse(null);
    }
}
