/*
 * Gradle action, run once the bnd builder plugin is applied, that wires a project's bundle
 * extension and embedded libraries into the jar task. It reuses or creates the "bundle" extension
 * and the "embedded" configuration, then configures the jar task lazily. That configuration merges
 * the constraints into the extension, builds the manifest and passes bnd instructions that embed
 * each embedded file under OSGI-INF/lib. Declarative services declared in the constraints are
 * added by rewriting the finished jar; otherwise a Bundle-Activator may be written directly into
 * the manifest.
 */
package com.brivetor.gradle.osgi.actions;

import aQute.bnd.gradle.BundleTaskExtension;

import com.brivetor.gradle.osgi.constraints.model.BundleConstraints;
import com.brivetor.gradle.osgi.extensions.BundleExtension;
import com.brivetor.gradle.osgi.utils.JarBuilder;
import com.brivetor.gradle.osgi.utils.ManifestBuilder;
import com.brivetor.gradle.osgi.utils.VariableReplacer;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.tasks.bundling.Jar;

public class ConfigureBundleExtensionAction implements Action<Plugin> {

    private static final String BUNDLE_EXTENSION_NAME = "bundle";
    /**
     * Configuration whose resolved files are copied into the bundle and listed on its class path.
     */
    static final String EMBEDDED_CONFIGURATION_NAME = "embedded";
    static final String API_CONFIGURATION_NAME = "api";

    private Project project;
    private BundleConstraints constraints;
    private JarBuilder jarBuilder;

    private ConfigureBundleExtensionAction() {}

    private ConfigureBundleExtensionAction(Project project, BundleConstraints constraints) {
        this(project, constraints, JarBuilder.newInstance());
    }

    /**
     * Takes a JarBuilder so the jar-rewriting step can be supplied from outside; the two-argument
     * form uses JarBuilder.newInstance.
     */
    private ConfigureBundleExtensionAction(Project project, BundleConstraints constraints, JarBuilder jarBuilder) {
        this.project = project;
        this.constraints = constraints;
        this.jarBuilder = jarBuilder;
    }

    @Override
    public void execute(Plugin plugin) {
        var bundleExtension = createBundleExtension(project);
        // Make sure the embedded configuration is created always
        var embeddedCfg = getConfigs().maybeCreate(EMBEDDED_CONFIGURATION_NAME);

        // Check if the 'api' configuration exists before extending from it
        var api = getConfigs().findByName(API_CONFIGURATION_NAME);
        // When an api configuration exists it extends embedded, so every embedded dependency also
        // becomes an api dependency; projects without an api configuration are left unchanged.
        if (api != null) {
            getConfigs()
                    .getByName(API_CONFIGURATION_NAME)
                    .extendsFrom(embeddedCfg);
        }

        // named(...).configure defers this block until the jar task is realised, rather than
        // running it while the plugin is applied.
        project.getTasks().named("jar", Jar.class).configure(jarTask -> {
            var accumulatedExt = constraints.accumulate(bundleExtension);

            jarTask.manifest(m ->
                    ManifestBuilder
                    .of(m)
                    .withProject(project)
                    .withBundle(accumulatedExt)
                    .build());

            // Both instructions are wrapped in providers so the embedded configuration is resolved
            // only when bnd reads them.
            jarTask.getExtensions().getByType(BundleTaskExtension.class).bnd(project.provider(this::getBundleClassPathInstruction));
            jarTask.getExtensions().getByType(BundleTaskExtension.class).bnd(project.provider(this::getIncludeResourceInstruction));

            // Bundle symbolic name from the accumulated extension
            jarTask.getExtensions().getByType(BundleTaskExtension.class).bnd(
                    accumulatedExt.getBundleSymbolicName().map(bsn -> "Bundle-SymbolicName=%s".formatted(bsn)));

            // Set fix directives here
            jarTask.getExtensions().getByType(BundleTaskExtension.class).bnd(
                    Map.of("-fixupmessages", "^Classes found in the wrong directory: \\\\{META-INF/versions*")
            );

            var declarativeServices = constraints.getExtension().getDeclarativeServices();
            if (!declarativeServices.isEmpty()) {
                // The jar is rewritten only after it was actually built; when the task did no
                // work, for example because it was up to date, the existing archive is left
                // untouched.
                jarTask.doLast(t -> {
                    if (t.getDidWork()) {
                        jarTask.getOutputs().getFiles().forEach(output -> {
                            // Each declarative-service entry has its project-property variables
                            // replaced before JarBuilder writes a new jar, and Ant's move then
                            // puts that jar in place of the original output.
                            var newJar = jarBuilder.addDeclarativeServices(output, declarativeServices.stream().map(dc ->  VariableReplacer.replaceVariable(dc, project.getProperties())).toList());
                            project.getAnt().invokeMethod("move", Map.of("file", newJar, "toFile", output));
                        });
                    }
                });
            }
            else if (accumulatedExt.getBundleActivator() != null) {
                // Reached only when no declarative services are declared, so the activator header
                // and the declarative-services rewrite are never applied together.
                jarTask.getManifest().getAttributes().put("Bundle-Activator", accumulatedExt.getBundleActivator());
            }
        });
    }

    private ConfigurationContainer getConfigs() {
        return project.getConfigurations();
    }

    /**
     * With embedded files a.jar and b.jar this yields
     * Bundle-ClassPath=.,OSGI-INF/lib/a.jar,OSGI-INF/lib/b.jar; the leading dot keeps the bundle
     * root on the class path, and with nothing embedded the value is just the dot.
     */
    private String getBundleClassPathInstruction() {
        var list = new ArrayList<String>();
        list.add(".");
        getConfigs().getByName(EMBEDDED_CONFIGURATION_NAME).forEach(file -> list.add("OSGI-INF/lib/" + file.getName()));
        // embedded libs
        return "Bundle-ClassPath=" + list.stream().collect(Collectors.joining(","));
    }

    /**
     * Maps each embedded file to its OSGI-INF/lib target, so C:\libs\a.jar becomes
     * OSGI-INF/lib/a.jar=C:/libs/a.jar with backslashes turned into slashes; an empty
     * configuration leaves the value empty.
     */
    private String getIncludeResourceInstruction() {
        // Embedded files must be included in bundle.
        return "Include-Resource=" + StreamSupport.stream(getConfigs().getByName(EMBEDDED_CONFIGURATION_NAME).spliterator(), false)
                .map(file -> "OSGI-INF/lib/" + file.getName() + "=" + file.getPath().replace("\\", "/"))
                .collect(Collectors.joining(","));
    }

    /**
     * Returns the bundle extension if one is already registered, because creating a second
     * extension under the same name would fail.
     */
    private static BundleExtension createBundleExtension(Project project) {
        if(project.getExtensions().findByName(BUNDLE_EXTENSION_NAME) != null) {
			return (BundleExtension) project.getExtensions().getByName(BUNDLE_EXTENSION_NAME);
		}
        return project.getExtensions().create(BUNDLE_EXTENSION_NAME, BundleExtension.class);

    }

    public static ConfigureBundleExtensionAction newInstance(Project project, BundleConstraints constraints) {
        return new ConfigureBundleExtensionAction(project, constraints);
    }

    public static ConfigureBundleExtensionAction newInstance(Project project, BundleConstraints constraints, JarBuilder jarBuilder) {
        return new ConfigureBundleExtensionAction(project, constraints, jarBuilder);
    }

}
