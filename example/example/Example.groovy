/*
 * The start: builds a Gradle project in-process, as Gradle would, applies one of the plugins by id
 * and the java plugin, as a Java project's build script does, and runs the task actions that build
 * its bundle.
 *
 *   args: <plugin id> [dev] [name=value ...] [file.properties ...]
 *
 * name=value pairs and properties files become project properties. With 'dev', the jar is also
 * deployed to a local SFTP server (stubs.SftpServer) that the dev.* properties point at, and whose
 * host key is written to the known hosts file that the ssh settings check.
 */
package example

import java.util.jar.JarFile
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.internal.tasks.InputChangesAwareTaskAction
import org.gradle.api.plugins.UnknownPluginException
import org.gradle.internal.execution.history.changes.InputChangesInternal
import org.gradle.testfixtures.ProjectBuilder
import stubs.FlowsRepository
import stubs.SftpServer

class Example {

    static final List<String> BUILD_TASKS = ['compileJava', 'processResources', 'classes', 'jar']

    static void main(String[] args) {
        def properties = [:]
        args.drop(1).findAll { it && it != 'dev' }.each { arg ->
            if (arg.contains('=')) {
                properties[arg.substring(0, arg.indexOf('='))] = arg.substring(arg.indexOf('=') + 1)
            } else {
                def file = new Properties()
                new File(arg).withInputStream { file.load(it) }
                properties.putAll(file)
            }
        }
        def dir = File.createTempDir()
        SftpServer server = null
        if (args.contains('dev')) {
            properties += ['dev.host': '127.0.0.1', 'dev.user': 'deployer', 'dev.pwd': 'deployer']
            server = new SftpServer(new File(dir, 'host'), properties['dev.user'], properties['dev.pwd'])
            properties['dev.port'] = server.port as String
        }
        try {
            def project = createProject(new File(dir, 'project'), properties)
            try {
                project.pluginManager.apply(args[0])
            } catch (UnknownPluginException e) {
                System.err.println(e.message)
                System.exit(1)
            }
            project.pluginManager.apply('java')
            if (server != null) {
                project.ssh.settings.knownHosts = server.knownHosts(new File(dir, 'known_hosts'))
            }
            runTasks(project, BUILD_TASKS + (server != null ? ['dev'] : []))
            def jar = project.tasks.getByName('jar').archiveFile.get().asFile
            new JarFile(jar).withCloseable { jarFile ->
                println "Manifest of ${jar.name}:"
                jarFile.manifest.mainAttributes.each { name, value -> println "  $name: $value" }
                println "Entries:"
                jarFile.entries().each { println "  ${it.name}" }
            }
            if (server != null) {
                println "dev put the jar at ${new File(dir, "host/deploy/${jar.name}")}"
            }
        } finally {
            server?.close()
        }
        // Gradle's services keep threads running after the build
        System.exit(0)
    }

    /**
     * A project folder with one Java class, and the given project properties. A flows.version
     * property gets a local repository that holds that flows version.
     */
    static Project createProject(File dir, Map<String, String> properties) {
        def source = new File(dir, 'src/main/java/example/Hello.java')
        source.parentFile.mkdirs()
        source.text = 'package example;\n\npublic class Hello {\n    public String greet() {\n        return "Hello";\n    }\n}\n'
        def project = ProjectBuilder.builder().withProjectDir(dir).withName('hello').build()
        properties.each { name, value -> project.extensions.extraProperties.set(name, value) }
        if (properties['flows.version']) {
            def repository = FlowsRepository.create(new File(dir, 'repository'), properties['flows.version'])
            project.repositories.maven { url = repository }
        }
        project
    }

    /**
     * Runs each task's actions in the given order, as a first, non-incremental build. Gradle's Java
     * compiler needs modules of a Gradle install, so compileJava's sources are compiled here, with
     * the task's own classpath and destination.
     */
    static void runTasks(Project project, List<String> taskNames) {
        taskNames.each { name ->
            def task = project.tasks.getByName(name)
            if (name == 'compileJava') {
                def arguments = ['-d', task.destinationDirectory.get().asFile.path, '-cp', task.classpath.asPath]
                ToolProvider.systemJavaCompiler.run(null, null, null, *(arguments + task.source.files*.path))
                return
            }
            task.outputs.previousOutputFiles = project.files()
            task.outputs.files.each { it.parentFile.mkdirs() }
            task.actions.each { action ->
                if (action instanceof InputChangesAwareTaskAction) {
                    action.inputChanges = [isIncremental: { false }, getAllFileChanges: { [] }] as InputChangesInternal
                }
                action.execute(task)
            }
        }
    }
}
