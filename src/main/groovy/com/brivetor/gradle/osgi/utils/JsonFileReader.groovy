/*
 * Loads JSON documents from the classpath by looking up <rootPath>/<name>.json and parsing it with
 * JsonSlurper into maps and lists.
 */
package com.brivetor.gradle.osgi.utils

import groovy.json.JsonSlurper

class JsonFileReader {

    private String rootPath

    private JsonFileReader(String rootPath) {
        // A null root falls back to '.'.
        this.rootPath = rootPath != null ? rootPath : '.'
    }

    Optional<Object> readFile(String filename) {
        String filePath = getFilePath(filename)
        // A missing resource gives Optional.empty() instead of an error. For example, root
        // "config" and name "bundles" resolve "config/bundles.json".
        if (JsonFileReader.getClassLoader().getResource(filePath) == null) {
            return Optional.empty()
        }
        JsonFileReader.getClassLoader().getResourceAsStream(filePath).withCloseable { Optional.of(new JsonSlurper().parse((InputStream) it)) }
    }

    private String getFilePath(String fileName) {
        "${rootPath}/${fileName}.json"
    }

    static JsonFileReader newInstance(String rootPath) {
        new JsonFileReader(rootPath)
    }
}
