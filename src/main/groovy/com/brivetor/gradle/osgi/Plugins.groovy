/*
 * Holds string constants for Gradle plugin IDs and, in a nested class, task names, so build code
 * can name them from one place.
 */
package com.brivetor.gradle.osgi

/**
 * Defines used plugins.
 *
 */
class Plugins {
    public final static String SSH_PLUGIN_ID = 'org.hidetake.ssh'
    public final static String BND_PLUGIN_ID = 'biz.aQute.bnd.builder'
    public final static String MANIFEST_PLUGIN_ID = 'com.brivetor.osgi.manifest'
    public final static String BUNDLE_PLUGIN_ID = 'com.brivetor.osgi.bundle'
    public final static String FLOWS_PLUGIN_ID = 'com.brivetor.flows'
    public final static String DIRECT_SERVICES_PLUGIN_ID = 'com.brivetor.dss'

    /**
     * A private constructor stops instances from being created outside the class.
     */
    private Plugins() {
    }

    /**
     * Task names are kept apart from the plugin IDs above and also cannot be instantiated.
     */
    public static class Tasks {
        public final static String JAR_TASK_ID = 'jar'
        public final static String WAR_TASK_ID = 'war'
        public final static String DEV_TASK_ID = 'dev'

        private Tasks() {
        }
    }


}
