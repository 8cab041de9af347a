/*
 * Merges two bundle constraint models section by section, and folds a model's import packages into
 * a bundle extension. assemble runs one merge for each section (extension, dependencies,
 * repositories, deployments) and gives the new BundleConstraints this strategy. Each merge returns
 * null when both sides are null, and otherwise treats a missing side as empty. List sections are
 * joined through mergeLists, which keeps first-seen order and drops duplicates; dependency
 * configurations are joined per key. accumulate returns the given extension unchanged when
 * anything it needs is null.
 */
package com.brivetor.gradle.osgi.constraints.assemble

import com.brivetor.gradle.osgi.constraints.model.BundleConstraints
import com.brivetor.gradle.osgi.constraints.model.BundleExtensionConstraints
import com.brivetor.gradle.osgi.constraints.model.DependencyConstraints
import com.brivetor.gradle.osgi.constraints.model.DeploymentConstraints
import com.brivetor.gradle.osgi.constraints.model.RepositoryConstraints
import com.brivetor.gradle.osgi.extensions.BundleExtension

import java.util.stream.Collectors
import java.util.stream.Stream

class DefaultBundleAssembleStrategy implements AssembleStrategy<BundleConstraints, BundleExtension> {

    @Override
    BundleConstraints assemble(BundleConstraints c1, BundleConstraints c2) {
        // The ?. operators let either whole model be null; its sections then count as absent.
        final BundleExtensionConstraints extension = mergeExtension(c1?.extension, c2?.extension)

        final DependencyConstraints dependencies = mergeDependencies(c1?.dependencies, c2?.dependencies)

        final RepositoryConstraints repositories = mergeRepositories(c1?.repositories, c2?.repositories)

        final DeploymentConstraints deployments = mergeDeployments(c1?.deployments, c2?.deployments)

        final BundleConstraints result = new BundleConstraints(extension, dependencies, repositories, deployments)
        // The result carries this strategy so that later merges of it follow the same rules.
        result.setAssembleStrategy(this)

        return result
    }

    @Override
    BundleExtension accumulate(BundleExtension be, BundleConstraints c) {
        //in case bundle extension has not been provided
        if (be == null || c==null || c.extension == null){
            //simply return bundle extension not updating it in any way(default behavior)
            return be
        }

        //perform custom merge of import packages
        final List bundleExtensionImportPackages = be.importPackages ? be.importPackages.split(',') : [] //collection
        // Constraint packages come first: constraints [b, c] with extension "a,b" give b, c, a.
        final Set  mergedImportPackages = mergeLists( c.extension.importPackages, bundleExtensionImportPackages)

        // The merged string is set on the object returned by BundleExtension.of, not on be itself.
        BundleExtension accumulatedBe = BundleExtension.of(be)
        accumulatedBe.importPackages = mergedImportPackages.join(',')

        return accumulatedBe
    }

    private BundleExtensionConstraints mergeExtension(BundleExtensionConstraints ec1, BundleExtensionConstraints ec2){

        // Returning null here keeps the section absent in the merged model rather than empty.
        if (ec1 == null && ec2 == null) {
            return null
        }

        final List declarativeServices1 = ec1 != null ? ec1.declarativeServices : Collections.emptyList()
        final List declarativeServices2 = ec2 != null ? ec2.declarativeServices : Collections.emptyList()
        final Set  mergedDeclarativeServices = mergeLists(declarativeServices1,declarativeServices2)

        final List importPackages1 = ec1 != null ? ec1.importPackages : Collections.emptyList()
        final List importPackages2 = ec2 != null ? ec2.importPackages : Collections.emptyList()
        final Set  mergedImportPackages = mergeLists( importPackages1, importPackages2)

        return BundleExtensionConstraints.of(mergedDeclarativeServices,mergedImportPackages)
    }

    private DependencyConstraints mergeDependencies(DependencyConstraints dc1, DependencyConstraints dc2){

        if (dc1 == null && dc2 == null) {
            return null
        }

        final Map configurations1 = dc1 != null ? dc1.configurations : Collections.emptyMap()
        final Map configurations2 = dc2 != null ? dc2.configurations : Collections.emptyMap()

        // When a key is in both maps, the merge function joins the two value collections in order,
        // e.g. [a] and [a, b] give [a, b]; a key found in only one map keeps that map's value as
        // is. toMap builds a HashMap, so key order is not kept, and a null value makes it throw.
        final Map mergedConfigurations = Stream.concat(configurations1.entrySet().stream(), configurations2.entrySet().stream())
                                                .collect(Collectors.toMap(Map.Entry.&getKey, Map.Entry.&getValue) { v1, v2 ->
                                                    final Set mergedSet = new LinkedHashSet(v1)
                                                    mergedSet.addAll(v2)
                                                    return mergedSet
                                                })

        return DependencyConstraints.of(mergedConfigurations)
    }

    private RepositoryConstraints mergeRepositories(RepositoryConstraints rc1, RepositoryConstraints rc2){

        if (rc1 == null && rc2 == null) {
            return null
        }

        final List repositories1 = rc1 != null ? rc1.repositories : Collections.emptyList()
        final List repositories2 = rc2 != null ? rc2.repositories : Collections.emptyList()
        final Set  mergedRepositories = mergeLists( repositories1, repositories2)

        return RepositoryConstraints.of(  mergedRepositories)
    }

    private DeploymentConstraints mergeDeployments(DeploymentConstraints dpc1, DeploymentConstraints dpc2){

        if (dpc1 == null && dpc2 == null) {
            return null
        }

        final List deployments1 = dpc1 != null ? dpc1.sshDeployments : Collections.emptyList()
        final List deployments2 = dpc2 != null ? dpc2.sshDeployments : Collections.emptyList()
        final Set  mergedSshDeployments = mergeLists(deployments1, deployments2)

        return DeploymentConstraints.of(mergedSshDeployments)
    }

    /**
     * Order-keeping union: l1 in its order, then the unseen items of l2, so [x, y] and [y, z] give
     * [x, y, z]; a null list throws a NullPointerException.
     */
    private static Set<String> mergeLists(List<String> l1, List<String> l2) {
        final Set result = new LinkedHashSet(l1)
        result.addAll(l2)
        return result
    }

}
