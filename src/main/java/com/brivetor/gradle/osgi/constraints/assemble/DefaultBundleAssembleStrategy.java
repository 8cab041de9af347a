/*
 * Merges two BundleConstraints section by section and folds a constraint set's import packages
 * into a BundleExtension. assemble pairs the extension, dependency, repository and deployment
 * sections of both inputs and treats a missing input or section as empty. It returns a new
 * BundleConstraints that carries this strategy, so the result can be assembled or accumulated
 * again. List sections keep first-seen order without repeats, with the first argument's entries
 * first, and dependency configurations are unioned per name. accumulate combines the constraint
 * imports with the bundle's own import string, lets the bundle win per package, and writes them
 * back sorted with the wildcard last.
 */
package com.brivetor.gradle.osgi.constraints.assemble;

import com.brivetor.gradle.osgi.constraints.model.BundleConstraints;
import com.brivetor.gradle.osgi.constraints.model.BundleExtensionConstraints;
import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints;
import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints;
import com.brivetor.gradle.osgi.constraints.model.ImportPackageExpression;
import com.brivetor.gradle.osgi.constraints.model.RepositoryConstraints;
import com.brivetor.gradle.osgi.extensions.BundleExtension;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultBundleAssembleStrategy implements AssembleStrategy<BundleConstraints, BundleExtension> {

    /**
     * An import expression equal to this string is sorted after all others in accumulate.
     */
    private static final String IMPORT_WILDCARD = "*";

    /**
     * Either argument may be null. Each section goes through its merge method, which returns null
     * only when both sides lack that section. BundleConstraints.assemble passes the other
     * constraints as the first argument and itself as the second.
     */
    @Override
    public BundleConstraints assemble(final BundleConstraints constraint1, final BundleConstraints constraint2) {
        final Optional<BundleConstraints> c1 = Optional.ofNullable(constraint1);
        final Optional<BundleConstraints> c2 = Optional.ofNullable(constraint2);

        final BundleExtensionConstraints extension = mergeExtension(
            c1.map(BundleConstraints::getExtension).orElse(null),
            c2.map(BundleConstraints::getExtension).orElse(null)
        );

        final DependencyConstraints dependencies = mergeDependencies(
            c1.map(BundleConstraints::getDependencies).orElse(null),
            c2.map(BundleConstraints::getDependencies).orElse(null)
        );

        final RepositoryConstraints repositories = mergeRepositories(
            c1.map(BundleConstraints::getRepositories).orElse(null),
            c2.map(BundleConstraints::getRepositories).orElse(null)
        );

        final DeploymentConstraints deployments = mergeDeployments(
            c1.map(BundleConstraints::getDeployments).orElse(null),
            c2.map(BundleConstraints::getDeployments).orElse(null)
        );

        final BundleConstraints result = new BundleConstraints(extension, dependencies, repositories, deployments);
        // Attaching this strategy lets the result's own assemble and accumulate calls work without
        // setting a strategy again.
        result.setAssembleStrategy(this);

        return result;
    }

    /**
     * Returns be unchanged when it is null or when c has no extension section. Otherwise it
     * returns a BundleExtension made by BundleExtension.of(be), whose import packages are set to
     * the merged, sorted list.
     */
    @Override
    public BundleExtension accumulate(final BundleExtension be, final BundleConstraints c) {
        if (be == null || c == null || c.getExtension() == null) {
            return be;
        }

        List<ImportPackageExpression> bundleExtensionImportPackages = Collections.emptyList();

        // A parse failure is printed to standard error, and the bundle's own imports are then
        // treated as empty, so only the constraint imports reach the result.
        try {
            bundleExtensionImportPackages = ImportPackageExpression.parse(be.getImportPackages());
        } catch (IllegalArgumentException e) {
            System.err.println(e);
        }

        // Keyed by package name, the text before the first ';'. The bundle's own entries are put
        // last and replace constraint entries for the same package. For example, "a.b;version=1"
        // from constraints and "a.b;version=2" from the bundle give "a.b;version=2". Within the
        // constraint imports, the later entry for a package wins, so an extending file's version
        // replaces the one it extends. The bundle's own package names must be unique, because
        // toMap throws IllegalStateException on a repeat.
        final HashMap<String, String> mergedImportPackages = new HashMap<>(
            c.getExtension().getImportPackages().stream()
                .map(ImportPackageExpression::new)
                .collect(Collectors.toMap(
                    ImportPackageExpression::getConstraint,
                    ImportPackageExpression::getExpression,
                    (earlier, later) -> later
                ))
        );
        mergedImportPackages.putAll(
            bundleExtensionImportPackages.stream()
                .collect(Collectors.toMap(
                    ImportPackageExpression::getConstraint,
                    ImportPackageExpression::getExpression
                ))
        );

        final BundleExtension accumulatedBe = BundleExtension.of(be);

        // the wildcard import always goes last
        accumulatedBe.setImportPackages(
            mergedImportPackages.values().stream()
                .filter(Objects::nonNull)
                .sorted((s1, s2) -> {
                    if (IMPORT_WILDCARD.equals(s1)) {
                        return 1;
                    } else if (IMPORT_WILDCARD.equals(s2)) {
                        return -1;
                    }

                    // All other values compare as whole strings, so the full expression decides
                    // the order and not only the package name: "b.c", "*" and "a.b;version=1" join
                    // to "a.b;version=1,b.c,*".
                    return s1.compareTo(s2);
                })
                .collect(Collectors.joining(","))
        );

        return accumulatedBe;
    }

    /**
     * Returns null only when neither side has an extension; a missing side counts as empty lists.
     * Declarative services and import packages are each merged with ec1's entries first, and
     * BundleExtensionConstraints.of then drops any import entry equal to "!*".
     */
    private BundleExtensionConstraints mergeExtension(final BundleExtensionConstraints ec1,
                                                      final BundleExtensionConstraints ec2) {
        if (ec1 == null && ec2 == null) {
            return null;
        }

        final List<String> declarativeServices1 = ec1 != null
            ? ec1.getDeclarativeServices()
            : Collections.emptyList();

        final List<String> declarativeServices2 = ec2 != null
            ? ec2.getDeclarativeServices()
            : Collections.emptyList();

        final Set<String> mergedDeclarativeServices = mergeLists(declarativeServices1, declarativeServices2);

        final List<String> importPackages1 = ec1 != null
            ? ec1.getImportPackages()
            : Collections.emptyList();

        final List<String> importPackages2 = ec2 != null
            ? ec2.getImportPackages()
            : Collections.emptyList();

        final Set<String> mergedImportPackages = mergeLists(importPackages1, importPackages2);

        return BundleExtensionConstraints.of(
            mergedDeclarativeServices,
            mergedImportPackages
        );
    }

    /**
     * A configuration name on only one side passes through as it is. A name on both sides gets a
     * new LinkedHashSet with dc1's values first, then dc2's values not already present:
     * {compile:[a]} and {compile:[b], runtime:[c]} give {compile:[a, b], runtime:[c]}. toMap gives
     * no guarantee of key order.
     */
    private DependencyConstraints mergeDependencies(DependencyConstraints dc1, DependencyConstraints dc2) {
        if (dc1 == null && dc2 == null) {
            return null;
        }

        final Map<String, Set<String>> configurations1 = dc1 != null
            ? dc1.getConfigurations()
            : Collections.emptyMap();

        final Map<String, Set<String>> configurations2 = dc2 != null
            ? dc2.getConfigurations()
            : Collections.emptyMap();

        final Map<String, Set<String>> mergedConfigurations =
            Stream.concat(configurations1.entrySet().stream(), configurations2.entrySet().stream())
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    Map.Entry::getValue,
                    (v1, v2) -> {
                        final Set<String> mergedSet = new LinkedHashSet<>(v1);
                        mergedSet.addAll(v2);
                        return mergedSet;
                    }
                ));

        return DependencyConstraints.of(mergedConfigurations);
    }

    /**
     * Returns null only when both sides are null. Otherwise repositories keep the order in which
     * they first appear, rc1's first, and repeats are dropped.
     */
    private RepositoryConstraints mergeRepositories(RepositoryConstraints rc1, RepositoryConstraints rc2) {
        if (rc1 == null && rc2 == null) {
            return null;
        }

        final List<String> repositories1 = rc1 != null
            ? rc1.getRepositories()
            : Collections.emptyList();

        final List<String> repositories2 = rc2 != null
            ? rc2.getRepositories()
            : Collections.emptyList();

        final Set<String> mergedRepositories = mergeLists(repositories1, repositories2);

        return RepositoryConstraints.of(mergedRepositories);
    }

    /**
     * Repeats are decided by Deployment's equals and hashCode. The result keeps dpc1's deployments
     * first, then the ones from dpc2 not already present.
     */
    private DeploymentConstraints mergeDeployments(DeploymentConstraints dpc1, DeploymentConstraints dpc2) {
        if (dpc1 == null && dpc2 == null) {
            return null;
        }

        final List<DeploymentConstraints.Deployment> deployments1 = dpc1 != null
            ? dpc1.getSshDeployments()
            : Collections.emptyList();

        final List<DeploymentConstraints.Deployment> deployments2 = dpc2 != null
            ? dpc2.getSshDeployments()
            : Collections.emptyList();

        final Set<DeploymentConstraints.Deployment> mergedSshDeployments = mergeLists(deployments1, deployments2);

        return DeploymentConstraints.of(mergedSshDeployments);
    }

    /**
     * A LinkedHashSet keeps first-seen order and drops later repeats: [a, b] and [b, c] give [a,
     * b, c]. Neither list may be null, which is why callers substitute empty lists.
     */
    private static <T> Set<T> mergeLists(final List<T> l1, final List<T> l2) {
        Set<T> result = new LinkedHashSet<>(l1);
        result.addAll(l2);

        return result;
    }
}
