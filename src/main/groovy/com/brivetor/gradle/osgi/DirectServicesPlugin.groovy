/*
 * Keeps all of BundlePlugin's behaviour but ties its constraint actions to the direct services
 * plugin id.
 */
package com.brivetor.gradle.osgi

/**
 * Inherits from {@link BundlePlugin} <br>
 * and registers the actions under the direct services plugin id
 *
 * @see BundlePlugin for more information
 */
class DirectServicesPlugin extends BundlePlugin {
    @Override
    String getPluginId() {
        return Plugins.DIRECT_SERVICES_PLUGIN_ID
    }
}
