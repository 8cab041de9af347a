/*
 * Gradle plugin that applies the bnd builder, registers two template functions with
 * VariableReplacer, reads bundle constraints for the project and turns each present constraints
 * section into a deferred configuration action. The bundle-extension action waits for the bnd
 * builder plugin. The repository, dependency and dev-task actions wait for the plugin whose id
 * getPluginId returns, and subclasses override that id to attach the same flow to their own
 * plugin. All actions come from one lazily created ActionFactory.
 */
package com.brivetor.gradle.osgi;

import com.brivetor.gradle.osgi.actions.ActionFactory;
import com.brivetor.gradle.osgi.constraints.ConstraintsReader;
import com.brivetor.gradle.osgi.constraints.model.BundleConstraints;
import com.brivetor.gradle.osgi.utils.VariableReplacer;
import com.brivetor.gradle.osgi.utils.Version;

import java.util.List;
import java.util.Optional;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class BundlePlugin implements Plugin<Project> {

    private ActionFactory actionFactory;

    @Override
    public void apply(Project projectToApply) {
        // Project.configure with a one-element list just runs applyPlugin against this project.
        projectToApply.configure(List.of(projectToApply), this::applyPlugin);
    }

    protected void applyPlugin(Project project) {
        // Applied before getConstraints so that the bnd builder's plugin class is among the plugin
        // classes handed to the constraints reader.
        project.getPlugins().apply("biz.aQute.bnd.builder");
        registerBundleTemplatingPlugin();

        getConstraints(project).ifPresent(constraints -> {
            // Configure Bundle Extension
            project.getPlugins().withId(
                    "biz.aQute.bnd.builder",
                    getActionFactory().createBundleExtensionAction(project, constraints)
            );

            // Configure Repositories
            if(constraints.getRepositories() != null) {
                project.getPlugins().withId(
                        getPluginId(),
                        getActionFactory().createRepositoriesAction(project, constraints.getRepositories())
                );
            }

            // Configuration Dependencies
            if(constraints.getDependencies() != null) {
                project.getPlugins().withId(
                        getPluginId(),
                        getActionFactory().createDependenciesAction(project, constraints.getDependencies())
                );
            }

            // Configuration Dev Tasks
            if(constraints.getDeployments() != null) {
                // The ssh plugin is applied here because the dev-task action configures its "ssh"
                // and "remotes" extensions.
                project.getPlugins().apply("org.hidetake.ssh");
                project.getPlugins().withId(
                        getPluginId(),
                        getActionFactory().createDevTaskAction(project, constraints.getDeployments())
                );
            }
        });
    }

    public String getPluginId() {
        return "com.brivetor.osgi.bundle";
    }

    protected Optional<BundleConstraints> getConstraints(Project project) {
        List<Class<? extends Plugin>> plugins = project
                .getPlugins()
                .stream()
                .map(Plugin::getClass)
                .toList();

        // The reader gets the project properties, the classes of all plugins applied so far and
        // this plugin's runtime class, so a subclass can get different constraints; an empty
        // Optional skips all the configuration above.
        return ConstraintsReader.newInstance(project.getProperties()).readConstraints(this.getClass(), plugins);
    }

    protected ActionFactory getActionFactory() {
        if (actionFactory == null) {
            actionFactory = ActionFactory.newInstance();
        }
        return actionFactory;
    }

    public void registerBundleTemplatingPlugin() {
        VariableReplacer.registerFunction("versionRangeMin", BundlePlugin::versionRangeMin);
        VariableReplacer.registerFunction("versionSpecifier", BundlePlugin::versionSpecifier);
    }

    /**
     * Returns the raw minimum version when Version.Range recognises the input as a range, and the
     * input unchanged otherwise.
     */
    static final String versionRangeMin(String version) {
        if (Version.Range.isVersionRange(version)) {
            var range = Version.Range.valueOf(version);
            return range.minVersion().toRawString();
        } else {
            return version;
        }
    }

    /**
     * Builds a bnd-style version attribute for ranges only: a string recognised as a range, such
     * as [1.0,2.0), gives ;version="[1.0,2.0)", while a plain version gives an empty string.
     */
    static final String versionSpecifier(String version) {
        if (Version.Range.isVersionRange(version)) {
            return ";version=\"%s\"".formatted(version);
        } else {
            return "";
        }
    }

}
