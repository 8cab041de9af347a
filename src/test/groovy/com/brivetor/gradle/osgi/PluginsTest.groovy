/*
 * Applies each plugin by id to a small in-process project made by Example.createProject, runs the
 * same task actions Example runs, and checks the jar task's manifest, the built jar, the
 * dependencies and the remotes that result. Each test gets a fresh temporary folder through
 * @TempDir. The dev tests start a local SftpServer, so deployment is checked against a real folder
 * on disk.
 */
package com.brivetor.gradle.osgi

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

import com.brivetor.gradle.osgi.constraints.assemble.DefaultBundleAssembleStrategy
import com.brivetor.gradle.osgi.constraints.model.BundleConstraints
import com.brivetor.gradle.osgi.constraints.model.BundleExtensionConstraints
import com.brivetor.gradle.osgi.extensions.BundleExtension
import com.brivetor.gradle.osgi.utils.VariableReplacer
import example.Example
import java.util.jar.JarFile
import org.gradle.api.Project
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.SftpServer

class PluginsTest {

    @TempDir
    File dir

    /**
     * The project folder is dir/name, so a test that builds several projects passes distinct names
     * to keep them apart; the plugin is applied before java, in the order Example uses.
     */
    private Project apply(String id, Map<String, String> properties, String name = 'project') {
        def project = Example.createProject(new File(dir, name), properties)
        project.pluginManager.apply(id)
        project.pluginManager.apply('java')
        project
    }

    /**
     * Returns the jar's main manifest attributes keyed by their string names, plus an 'entries'
     * key that joins every entry name with commas, so callers test entries with contains.
     */
    private static Map<String, String> build(Project project, List<String> tasks = Example.BUILD_TASKS) {
        Example.runTasks(project, tasks)
        new JarFile(project.tasks.jar.archiveFile.get().asFile).withCloseable { jar ->
            jar.manifest.mainAttributes.collectEntries { name, value -> [(name as String): value] } +
                    [entries: jar.entries()*.name.join(',')]
        }
    }

    @Test
    void bundlePluginBuildsABundleFromTheBundleExtension() {
        def project = apply('com.brivetor.osgi.bundle', [:])
        project.version = '1.2.0'
        project.bundle.bundleSymbolicName.set('com.example.hello')
        project.bundle.bundleName = 'Hello'
        project.bundle.exportPackages = 'example'

        def manifest = build(project)

        assertEquals('com.example.hello', manifest['Bundle-SymbolicName'])
        assertEquals('Hello', manifest['Bundle-Name'])
        assertEquals('1.2.0', manifest['Bundle-Version'])
        assertTrue(manifest['Export-Package'].startsWith('example;version="1.2.0"'))
        // This reads the jar task's own manifest attributes, not those of the built jar.
        assertEquals('*', project.tasks.jar.manifest.attributes['Import-Package'])
    }

    @Test
    void bundleImportsKeepTheBundlesOwnEntryForAPackageAndTheWildcardLast() {
        def project = apply('com.brivetor.flows', ['flows.version': '[23.3,24)'])
        project.bundle.importPackages = 'org.b;version="[1,2)",com.brivetor.flows.*;version="[24,25)"'

        // The flows plugin would import com.brivetor.flows.* with the flows.version range; the
        // bundle's own [24,25) entry replaces it, comes first, and the wildcard stays last.
        assertEquals('com.brivetor.flows.*;version="[24,25)",org.b;version="[1,2)",*',
                project.tasks.jar.manifest.attributes['Import-Package'])
    }

    @Test
    void anExtendingConstraintsImportReplacesTheImportOfThePackageItExtends() {
        def strategy = new DefaultBundleAssembleStrategy()
        // The second constraints extend the first, so for org.b only the [2,3) import should
        // remain.
        def constraints = strategy.assemble(
                new BundleConstraints(BundleExtensionConstraints.of([], ['org.b;version="[1,2)"']), null, null, null),
                new BundleConstraints(BundleExtensionConstraints.of([], ['org.b;version="[2,3)"']), null, null, null))

        def extension = constraints.accumulate(new BundleExtension(Example.createProject(dir, [:])))

        assertEquals('org.b;version="[2,3)"', extension.importPackages)
    }

    @Test
    void aPlaceholderWithASingleCharacterNameIsResolvedBesideAnother() {
        assertEquals('1-${b}', VariableReplacer.replaceVariable('${a}-${b}', [a: '1', b: '2']))
    }

    @Test
    void flowsPluginTakesTheFlowsVersionForImportsDependencyAndActivator() {
        // Each row is the flows.version property, the version the repository and dependency get,
        // the expected import specifier, and the activator name. A range such as [23.3,24) gives
        // its lower bound 23.3 and a version specifier, while the plain 23.2 gives no specifier.
        // The dependency version also names the project folder, so the two projects don't share
        // one.
        [['[23.3,24)', '23.3', ';version="[23.3,24)"', 'FlowComponentScrActivator'],
         ['23.2', '23.2', '', 'FlowComponentActivator']].each { version, dependency, specifier, activator ->
            def project = apply('com.brivetor.flows', ['flows.version': version], dependency)
            // src/main/locales is a resources folder, so this file lands at the jar's top level,
            // as the check on messages_en.properties expects.
            def locale = new File(project.projectDir, 'src/main/locales/messages_en.properties')
            locale.parentFile.mkdirs()
            locale.text = 'hello=Hello\n'

            assertEquals("com.brivetor.flows.*$specifier,*" as String,
                    project.tasks.jar.manifest.attributes['Import-Package'])
            assertEquals(["com.brivetor.flows:flows-api:$dependency" as String],
                    project.configurations.compileOnly.dependencies.collect { "$it.group:$it.name:$it.version" as String })

            def manifest = build(project)

            assertEquals("OSGI-INF/${activator}.xml" as String, manifest['Service-Component'])
            assertTrue(manifest.entries.contains("OSGI-INF/${activator}.xml"))
            assertTrue(manifest.entries.contains('messages_en.properties'))
        }
    }

    @Test
    void dssPluginExtendsTheBundleConstraints() {
        def project = apply('com.brivetor.dss', [:])

        assertEquals('*', project.tasks.jar.manifest.attributes['Import-Package'])
        assertEquals(['localhost@8101'], project.remotes*.name)
        assertEquals('hello', build(project)['Bundle-SymbolicName'])
    }

    @Test
    void manifestPluginAddsTheBuildAttributes() {
        def manifest = build(apply('com.brivetor.osgi.manifest', [:]))

        assertTrue(manifest['Build-Jdk'].startsWith(System.getProperty('java.version')))
        assertEquals(System.getProperty('user.name'), manifest['Built-By'])
        assertTrue(manifest['Created-By'].startsWith('Gradle '))
        assertTrue(manifest.containsKey('Build-Timestamp'))
    }

    @Test
    void devTaskPutsTheJarOnTheDeploymentHost() {
        def host = new File(dir, 'host')
        new SftpServer(host, 'deployer', 'secret').withCloseable { server ->
            def project = apply('com.brivetor.osgi.bundle',
                    ['dev.host': '127.0.0.1', 'dev.port': server.port as String, 'dev.user': 'deployer', 'dev.pwd': 'secret'])

            // Without a known hosts file the host key can't be checked, so the dev task throws and
            // nothing reaches deploy/.
            assertThrows(Exception) { build(project, Example.BUILD_TASKS + ['dev']) }
            assertFalse(new File(host, 'deploy/hello.jar').exists())

            project.ssh.settings.knownHosts = server.knownHosts(new File(dir, 'known_hosts'))
            // The jar from the failed run is already built, so only dev runs again.
            build(project, ['dev'])

            assertTrue(new File(host, 'deploy/hello.jar').isFile())
        }
    }

    @Test
    void devDeploymentWithoutAPortTakesTheDefaultPort() {
        def project = apply('com.brivetor.osgi.bundle', ['dev.host': '127.0.0.1'])

        // The remote is named host@port, so a missing dev.port shows up as 8101 in both the name
        // and the port.
        assertEquals(8101, project.remotes.getByName('127.0.0.1@8101').port)
    }
}
