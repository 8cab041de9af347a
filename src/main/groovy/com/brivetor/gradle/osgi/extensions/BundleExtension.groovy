/*
 * Holds OSGi bundle header settings, with name and activator starting null and the rest empty or
 * false; of builds a separate copy field by field. The symbolic name defaults to the project name.
 */
package com.brivetor.gradle.osgi.extensions

import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * Bundle-Parameters extension.
 */
class BundleExtension {

  String bundleName = null
  String bundleActivator = null
  String contracts = ''
  String exportPackages = ''
  String importPackages = ''
  boolean includeSources = false
  String requireBundle = ''
  final Property<String> bundleSymbolicName

  @Inject
  BundleExtension(Project project) {
    bundleSymbolicName = project.objects.property(String).convention(project.name)
  }

  /** Copy constructor. */
  private BundleExtension(BundleExtension be) {
    bundleName = be.bundleName
    bundleActivator = be.bundleActivator
    contracts = be.contracts
    exportPackages = be.exportPackages
    importPackages = be.importPackages
    includeSources = be.includeSources
    requireBundle = be.requireBundle
    bundleSymbolicName = be.bundleSymbolicName
  }

  /**
   * A null argument throws when the copy constructor reads its first field.
   */
  static BundleExtension of(BundleExtension be) {
    return new BundleExtension(be)
  }
}
