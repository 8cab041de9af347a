/*
 * Holds the SSH deployment targets of a build. ofConfig turns each entry of a config's ssh
 * collection into a Deployment, replacing variables from the given properties, while of wraps a
 * collection of Deployments that is already built. getSshDeployments hands out a read-only view.
 */
package com.brivetor.gradle.osgi.constraints.model

import com.brivetor.gradle.osgi.utils.VariableReplacer

/**
 * SSH deployment targets read from the build configuration.
 */
class DeploymentConstraints {

    private List<Deployment> sshDeployments

    private DeploymentConstraints() {}

    private DeploymentConstraints(List<Deployment> sshDeployments) {
        this.sshDeployments = sshDeployments
    }

    List<Deployment> getSshDeployments() {
        // A null list, which of yields for null input, reads as empty. Otherwise callers get an
        // unmodifiable view and cannot change the stored list.
        return sshDeployments == null ? Collections.emptyList() : Collections.unmodifiableList(sshDeployments)
    }

    static DeploymentConstraints of(Collection<Deployment> sshDeployments) {
        // Copies the input so that later changes to the caller's collection do not reach this
        // object.
        return new DeploymentConstraints(sshDeployments != null ? new ArrayList<>(sshDeployments) : null)
    }

    static DeploymentConstraints ofConfig(def deploymentConfig, Map<String, String> properties) {
        List sshDeployments = Collections.emptyList()
        // Groovy truth skips a null config and a missing or empty ssh entry, which leaves the
        // empty list.
        if (deploymentConfig?.ssh) {
            sshDeployments = new ArrayList(deploymentConfig.ssh)
                .stream().map { dp -> Deployment.ofConfig(dp, properties) }.toList()
        }
        return new DeploymentConstraints(sshDeployments)
    }

    static class Deployment {
        private String host
        private String port
        private String user
        private String pwd

        private Deployment(){}

        private Deployment(String host, String port, String user, String pwd) {
            this.host = host
            this.port = port
            this.user = user
            this.pwd = pwd
        }

        /**
         * Joins host and port, so host srv and port 22 give srv@22. User and password take no
         * part.
         */
        String getId() { "${host}@${port}" }

        String getHost() { host }

        String getPort() { port }

        String getUser() { user }

        String getPwd() { pwd }

        @Override
        boolean equals(Object o) {
            if (this.is(o)) return true
            if (getClass() != o.class) return false

            Deployment that = (Deployment) o

            // Only host and port decide equality, so two entries for the same endpoint with
            // different credentials are equal.
            if (host != that.host) return false
            if (port != that.port) return false

            return true
        }

        @Override
        int hashCode() {
            int result = 0
            // Uses the same two fields as equals. A null field counts as 0, so a host and port
            // that are both null give 0.
            result = (host != null ? host.hashCode() : 0)
            result = 31 * result + (port != null ? port.hashCode() : 0)
            return result
        }

        /**
         * Each of the four values goes through VariableReplacer with the same properties map. A
         * null config passes null for every field.
         */
        static Deployment ofConfig(def config, Map<String, String> properties) {
            return new Deployment(
                VariableReplacer.replaceVariable(config?.host, properties),
                VariableReplacer.replaceVariable(config?.port, properties),
                VariableReplacer.replaceVariable(config?.user, properties),
                VariableReplacer.replaceVariable(config?.pwd, properties)
            )
        }

        static Deployment of(String host, String port, String user, String pwd) {
            return new Deployment(host, port, user, pwd)
        }
    }
}
