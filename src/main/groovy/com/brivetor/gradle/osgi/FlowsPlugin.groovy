/*
 * Adds version-dependent activator selection to BundlePlugin. After the project is evaluated, it
 * finds the first resolved compileClasspath artifact in the flows group. It stores an activator
 * class name in the extra property flows.activator, chosen by comparing that artifact's version
 * with 23.3.
 */
package com.brivetor.gradle.osgi

import com.brivetor.gradle.osgi.utils.Version
import org.gradle.api.Project

/**
 * Inherits from {@link BundlePlugin} <br>
 * This plugin currently only handles the setting of a different activator (there are two possibilities)
 * depending on the version of the resolved flows artifact
 */
class FlowsPlugin extends BundlePlugin {
    private static final String FLOWS_NAMESPACE = "com.brivetor.flows"
    private static final Version VERSION_23_03 = Version.valueOf("23.3")

    /**
     * Applies the bundle plugin but adds also the action which sets the correct activator depending on the flows version
     * The lookup of this version happens after the evaluation phase
     */
    @Override
    void apply(Project projectToApply) {
        // Deferred to afterEvaluate because resolving compileClasspath needs the dependencies the
        // build script declares; it is registered before super.apply runs the bundle setup.
        projectToApply.afterEvaluate(this.&setVersionDependentActivator)
        super.apply(projectToApply)
    }

    @Override
    String getPluginId() {
        return Plugins.FLOWS_PLUGIN_ID
    }

    private static Version getResolvedFlowVersion(final Project project) {
        def artifact = project.getConfigurations().compileClasspath.getResolvedConfiguration().getResolvedArtifacts().find { dependency ->
            dependency.getModuleVersion().getId().getGroup() == FLOWS_NAMESPACE
        }
        // Only the first matching artifact counts; its version string is parsed with
        // Version.valueOf.
        return Version.valueOf(artifact.getModuleVersion().getId().getVersion().toString())
    }

    private static void setVersionDependentActivator(Project p) {
        String activator
        // For example, a resolved 23.2 gives FlowComponentActivator, while 23.3 or 24.0 gives
        // FlowComponentScrActivator.
        if (getResolvedFlowVersion(p).isSmallerThan(VERSION_23_03)) {
            activator = "FlowComponentActivator"
        } else {
            activator = "FlowComponentScrActivator"
        }
        p.properties.ext["flows.activator"] = activator
    }
}
