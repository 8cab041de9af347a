/*
 * Holds one bundle constraint set in four optional sections (extension, dependencies, repositories
 * and deployments), plus the strategy used to merge and apply it. The map constructor reads each
 * section from its key in a parsed configuration and hands it to that section's ofConfig, passing
 * the properties to all sections except repositories. assemble merges another constraint set into
 * this one in place, and accumulate applies this set to a BundleExtension. Without a strategy,
 * neither call changes anything.
 */
package com.brivetor.gradle.osgi.constraints.model;

import com.brivetor.gradle.osgi.constraints.assemble.AssemblableConstraints;
import com.brivetor.gradle.osgi.constraints.assemble.AssembleStrategy;
import com.brivetor.gradle.osgi.extensions.BundleExtension;

import java.util.Map;
import java.util.Optional;

public class BundleConstraints implements AssemblableConstraints<BundleConstraints, BundleExtension> {

    private BundleExtensionConstraints extension;
    private DependencyConstraints dependencies;
    private RepositoryConstraints repositories;
    private DeploymentConstraints deployments;
    /**
     * Stays null until it is set or until assemble borrows the argument's strategy. While it is
     * null, assemble and accumulate leave their inputs unchanged.
     */
    private AssembleStrategy<BundleConstraints, BundleExtension> assembleStrategy;

    @SuppressWarnings("unused")
    private BundleConstraints() {
    }

    /**
     * config must be null or a Map, because any other value fails the Map cast. A null config or a
     * missing key hands that section's ofConfig a null input; for example, a config without
     * "repositories" yields repository constraints whose getter returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public BundleConstraints(final Object config, final Map<String, String> properties) {
        this(
            BundleExtensionConstraints.ofConfig(
                Optional.ofNullable(config)
                    .map(Map.class::cast)
                    .map(cfg -> cfg.get("extension"))
                    .orElse(null),
                properties
            ),
            DependencyConstraints.ofConfig(
                Optional.ofNullable(config)
                    .map(Map.class::cast)
                    .map(cfg -> cfg.get("dependencies"))
                    .orElse(null),
                properties
            ),
            RepositoryConstraints.ofConfig(
                Optional.ofNullable(config)
                    .map(Map.class::cast)
                    .map(cfg -> cfg.get("repositories"))
                    .orElse(null)
            ),
            DeploymentConstraints.ofConfig(
                Optional.ofNullable(config)
                    .map(Map.class::cast)
                    .map(cfg -> cfg.get("deployments"))
                    .orElse(null),
                properties
            )
        );
    }

    public BundleConstraints(final BundleExtensionConstraints extension, final DependencyConstraints dependencies,
                             final RepositoryConstraints repositories, final DeploymentConstraints deployments) {
        this.extension = extension;
        this.dependencies = dependencies;
        this.repositories = repositories;
        this.deployments = deployments;
    }

    public void setExtension(final BundleExtensionConstraints extension) {
        this.extension = extension;
    }

    public BundleExtensionConstraints getExtension() {
        return extension;
    }

    public void setDependencies(final DependencyConstraints dependencies) {
        this.dependencies = dependencies;
    }

    public DependencyConstraints getDependencies() {
        return dependencies;
    }

    public void setRepositories(final RepositoryConstraints repositories) {
        this.repositories = repositories;
    }

    public RepositoryConstraints getRepositories() {
        return repositories;
    }

    public void setDeployments(DeploymentConstraints deployments) {
        this.deployments = deployments;
    }

    public DeploymentConstraints getDeployments() {
        return deployments;
    }

    @Override
    public void setAssembleStrategy(final AssembleStrategy<BundleConstraints, BundleExtension> assembleStrategy) {
        this.assembleStrategy = assembleStrategy;
    }

    @Override
    public BundleExtension accumulate(final BundleExtension bundleExtension) {
        if (assembleStrategy == null) {
            return bundleExtension;
        }

        return assembleStrategy.accumulate(bundleExtension, this);
    }

    /**
     * If this set has no strategy it takes the argument's, so constraints must then be non-null.
     * The strategy receives constraints as the first argument and this as the second, so with
     * DefaultBundleAssembleStrategy the argument's list entries come first. The result's four
     * sections then replace this set's sections, while this set keeps its strategy field.
     */
    @Override
    public void assemble(final BundleConstraints constraints) {
        assembleStrategy = assembleStrategy != null
            ? assembleStrategy
            : constraints.assembleStrategy;

        if (assembleStrategy == null) {
            return;
        }

        final BundleConstraints assembledConstraints = assembleStrategy.assemble(constraints, this);

        this.extension = assembledConstraints.getExtension();
        this.dependencies = assembledConstraints.getDependencies();
        this.repositories = assembledConstraints.getRepositories();
        this.deployments = assembledConstraints.getDeployments();
    }
}
