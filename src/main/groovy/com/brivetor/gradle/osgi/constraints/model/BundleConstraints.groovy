/*
 * Holds a bundle's constraints: extension settings plus dependency, repository and deployment
 * sections, built from a loosely typed config object and a property map. The config constructor
 * hands its parsed sections to the four-argument constructor. Another instance is merged in
 * through a pluggable assemble strategy, and the same strategy turns these constraints into a
 * BundleExtension. Until a strategy is set on this instance, or adopted from the argument of
 * assemble, both operations change nothing.
 */
package com.brivetor.gradle.osgi.constraints.model

import com.brivetor.gradle.osgi.constraints.assemble.AssemblableConstraints
import com.brivetor.gradle.osgi.constraints.assemble.AssembleStrategy
import com.brivetor.gradle.osgi.extensions.BundleExtension

class BundleConstraints implements AssemblableConstraints<BundleConstraints, BundleExtension> {

    private BundleExtensionConstraints extension
    private DependencyConstraints dependencies
    RepositoryConstraints repositories
    DeploymentConstraints deployments

    private String inherits

    private AssembleStrategy<BundleConstraints, BundleExtension> assembleStrategy

    private BundleConstraints() {
    }

    BundleConstraints(config, Map<String, String> properties) {
        // The extension is always built, even for a null config. The other three sections stay
        // null when absent or empty, since Groovy truth treats empty maps and lists as false. Only
        // dependencies and deployments receive the properties.
        this(BundleExtensionConstraints.ofConfig(config?.extension),
                config?.dependencies ? DependencyConstraints.ofConfig(config?.dependencies, properties) : null,
                config?.repositories ? RepositoryConstraints.ofConfig(config?.repositories) : null,
                config?.deployments ? DeploymentConstraints.ofConfig(config?.deployments, properties) : null)
    }

    BundleConstraints(BundleExtensionConstraints extension,
                      DependencyConstraints dependencies,
                      RepositoryConstraints repositories,
                      DeploymentConstraints deployments) {
        this.extension = extension
        this.dependencies = dependencies
        this.repositories = repositories
        this.deployments = deployments
    }

    String getExtends() {
        return inherits
    }

    BundleExtensionConstraints getExtension() {
        return extension
    }

    void setExtension(BundleExtensionConstraints extension) {
        this.extension = extension
    }

    DependencyConstraints getDependencies() {
        return dependencies
    }

    void setDependencies(DependencyConstraints dependencies) {
        this.dependencies = dependencies
    }

    @Override
    void setAssembleStrategy(AssembleStrategy<BundleConstraints, BundleExtension> assembleStrategy) {
        this.assembleStrategy = assembleStrategy
    }

    @Override
    BundleExtension accumulate(BundleExtension bundleExtension) {
        // With no strategy, the given extension is returned unchanged.
        if (this.assembleStrategy == null) return bundleExtension
        return assembleStrategy.accumulate(bundleExtension, this)
    }

    @Override
    void assemble(BundleConstraints constraints) {
        // A strategy already set here wins; otherwise the incoming one is adopted and stays for
        // later calls.
        this.assembleStrategy = this.assembleStrategy != null ? this.assembleStrategy : constraints.assembleStrategy
        if (this.assembleStrategy == null) return
        // The strategy gets the other constraints first and this one second. Its result replaces
        // all four sections here.
        BundleConstraints assembledConstraints = this.assembleStrategy.assemble(constraints, this)
        this.extension = assembledConstraints.getExtension()
        this.dependencies = assembledConstraints.getDependencies()
        this.repositories = assembledConstraints.getRepositories()
        this.deployments = assembledConstraints.getDeployments()
    }
}
