/*
 * Stand-in for the Gradle SSH plugin (id org.hidetake.ssh), which is not served. It registers the
 * two extensions the dev task uses, backed by the groovy-ssh library: 'ssh', a Service that runs
 * sessions, and 'remotes', a container of Remote hosts.
 */
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.hidetake.groovy.ssh.Ssh
import org.hidetake.groovy.ssh.core.Remote
import org.hidetake.groovy.ssh.core.Service

class SshPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.add(Service, 'ssh', Ssh.newService())
        project.extensions.add('remotes', project.container(Remote))
    }
}
