/*
 * Sets up SSH deployment of the built jar through a "dev" task. Inside the ssh extension's
 * configuration, it points known hosts at the user's ~/.ssh/known_hosts and registers a remote for
 * each SSH deployment not already in the remotes container. It also makes sure a dev task exists,
 * creating one that depends on jar when it is missing. When that task runs, it logs each newly
 * registered deployment first, then copies the jar archive to /deploy on each of those remotes
 * within one ssh run.
 */
package com.brivetor.gradle.osgi.actions;

import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints;

import groovy.lang.Closure;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.Jar;
import org.hidetake.groovy.ssh.core.Remote;
import org.hidetake.groovy.ssh.core.RunHandler;
import org.hidetake.groovy.ssh.core.Service;
import org.hidetake.groovy.ssh.core.settings.GlobalSettings;
import org.hidetake.groovy.ssh.session.SessionHandler;

public class ConfigureDevTaskAction implements Action<Plugin> {

    private static final String REMOTES_EXTENSION_NAME = "remotes";
    private Project project;
    private DeploymentConstraints deploymentConstraints;

    private ConfigureDevTaskAction() {}

    private ConfigureDevTaskAction(Project project, DeploymentConstraints deploymentConstraints) {
        this.project = project;
        this.deploymentConstraints = deploymentConstraints;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Plugin plugin) {
        project.getExtensions().configure("ssh", (Service ssh) -> {
            GlobalSettings settings = (GlobalSettings) ssh.getSettings();
            // Host keys are checked against the known_hosts file in the current user's home
            // directory.
            settings.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"));
            // create remotes.<deploymentId> configuration
            var deploymentIds = addDeploymentConstraints(deploymentConstraints);

            // An existing dev task is kept as it is and only receives the extra actions added
            // below.
            if (project.getTasks().findByName("dev") == null) {
                project.getTasks().create("dev", task -> task.dependsOn("jar"));
            }

            project.getTasks().named("dev").configure(task -> configureDevTask(task, deploymentIds, ssh));
        });
    }

    @SuppressWarnings("unchecked")
    private List<String> addDeploymentConstraints(DeploymentConstraints constraints) {
        // Returns only the ids registered in this call; a deployment whose id already exists in
        // remotes is skipped here, so the dev actions added by this call never upload to it.
        return constraints
                .getSshDeployments()
                .stream()
                .filter(Predicate.not(this::isDeploymentRegistered))
                .map(deployment -> {
                    NamedDomainObjectContainer<Remote> remotesExt = ((NamedDomainObjectContainer<Remote>) project
                            .getExtensions()
                            .getByName(REMOTES_EXTENSION_NAME));

                    remotesExt.create(deployment.getId(), remote -> {
                        remote.setHost(deployment.getHost());
                        // A null or blank port falls back to 8101, while "2222" becomes 2222; a
                        // non-numeric port makes Integer.valueOf throw.
                        remote.setPort(Optional.ofNullable(deployment.getPort())
                                .filter(Predicate.not(String::isBlank))
                                .map(Integer::valueOf)
                                .orElse(8101));
                        remote.setUser(deployment.getUser());
                        remote.setPassword(deployment.getPwd());
                    });

                    return deployment.getId();
                })
                .toList();
    }

    @SuppressWarnings("unchecked")
    private boolean isDeploymentRegistered(DeploymentConstraints.Deployment deployment) {
        return ((NamedDomainObjectContainer<Remote>) project
                .getExtensions()
                .getByName(REMOTES_EXTENSION_NAME))
                .findByName(deployment.getId()) != null;
    }

    @SuppressWarnings("unchecked")
    private void configureDevTask(Task task, List<String> deploymentIds, Service ssh) {
        // Logging runs in doFirst and the upload in doLast, both at execution time, so the jar
        // task and remotes are looked up only when dev actually runs.
        task.doFirst(t -> deploymentIds.forEach(id -> logDeployment(task, id)));

        // Groovy invokes doCall by name, and the delegate is cast to RunHandler, which here opens
        // one session per deployment id.
        task.doLast(t -> ssh.run(new Closure<Remote>(null) {
            void doCall() {
                RunHandler delegate = (RunHandler) getDelegate();
                NamedDomainObjectContainer<Remote> remotes =
                        (NamedDomainObjectContainer<Remote>) task.getProject().getExtensions().getByName(REMOTES_EXTENSION_NAME);

                // send the jar file to the servers
                deploymentIds.forEach(id -> delegate.session(remotes.getByName(id), new Closure(null) {
                    void doCall() {
                        var jar = (Jar) project.getTasks().getByName("jar");
                        SessionHandler delegate = (SessionHandler) getDelegate();
                        var map = new HashMap<String, Object>();
                        map.put("from", jar.getArchiveFile().get().getAsFile());
                        // The remote path is /deploy plus the archive file name, so bundle-1.0.jar
                        // goes to /deploy/bundle-1.0.jar.
                        map.put("into","/deploy/" + jar.getArchiveFileName().get());
                        delegate.put(map);
                    }
                }));
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private void logDeployment(Task task, String id) {
        // Looks up the jar task and the remote at execution time to print the archive path and the
        // target host.
        var jar = (Jar) project.getTasks().getByName("jar");
        NamedDomainObjectContainer<Remote> remotes = (NamedDomainObjectContainer<Remote>) task.getProject().getExtensions().getByName(REMOTES_EXTENSION_NAME);

        System.out.println("Starting deployment " + id);
        System.out.println("Deploying " + jar.getArchiveFile().get() + " to " + remotes.getByName(id).getHost());
    }

    public static ConfigureDevTaskAction newInstance(Project project, DeploymentConstraints constraints) {
        return new ConfigureDevTaskAction(project, constraints);
    }
}
