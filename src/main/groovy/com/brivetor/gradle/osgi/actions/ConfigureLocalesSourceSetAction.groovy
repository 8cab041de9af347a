/*
 * Adds the locales folder src/main/locales to the resources of the main source set, so the locale
 * files of a flows project are packed into its bundle.
 */
package com.brivetor.gradle.osgi.actions

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer

class ConfigureLocalesSourceSetAction implements Action<Plugin> {

    private static final String LOCALES_DIR = 'src/main/locales'

    private Project project

    private ConfigureLocalesSourceSetAction(Project project) {
        this.project = project
    }

    @Override
    void execute(Plugin plugin) {
        project.extensions.getByType(SourceSetContainer).getByName('main').resources.srcDir(LOCALES_DIR)
    }

    static ConfigureLocalesSourceSetAction newInstance(Project project) {
        new ConfigureLocalesSourceSetAction(project)
    }
}
