/*
 * Runs the BundlePlugin flow with its deferred actions keyed to the id com.brivetor.dss.
 */
package com.brivetor.gradle.osgi;

public class DirectServicesPlugin extends BundlePlugin {

    @Override
    public String getPluginId() {
        return "com.brivetor.dss";
    }
}
