/*
 * Writes the OSGi headers of a bundle extension into a jar task's manifest: the bundle name, the
 * project's version and the package, bundle and contract settings. Empty settings are left out, so
 * bnd keeps its own defaults for them.
 */
package com.brivetor.gradle.osgi.utils

import com.brivetor.gradle.osgi.extensions.BundleExtension
import org.gradle.api.Project
import org.gradle.api.java.archives.Manifest

class ManifestBuilder {

    private Manifest manifest
    private Project project
    private BundleExtension bundle

    private ManifestBuilder(Manifest manifest) {
        this.manifest = manifest
    }

    ManifestBuilder withProject(Project project) {
        this.project = project
        this
    }

    ManifestBuilder withBundle(BundleExtension bundle) {
        this.bundle = bundle
        this
    }

    Manifest build() {
        def version = project.version != Project.DEFAULT_VERSION ? project.version.toString() : null
        def headers = [
                'Bundle-Name'   : bundle.bundleName,
                'Bundle-Version': version,
                'Import-Package': bundle.importPackages,
                'Export-Package': bundle.exportPackages,
                'Require-Bundle': bundle.requireBundle,
                '-contract'     : bundle.contracts,
                '-sources'      : bundle.includeSources
        ]
        manifest.attributes(headers.findAll { name, value -> value })
    }

    static ManifestBuilder of(Manifest manifest) {
        new ManifestBuilder(manifest)
    }
}
