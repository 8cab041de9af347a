/*
 * Holds the type, extendsFrom and assembleStrategy settings of a config. ofConfig reads them from
 * the config's $meta entry, and of takes them directly.
 */
package com.brivetor.gradle.osgi.constraints.model

class MetaData {
    private String type
    private String extendsFrom
    private String assembleStrategy

    private MetaData() {}

    private MetaData(String type, String extendsFrom, String assembleStrategy) {
        this.type = type
        this.extendsFrom = extendsFrom
        this.assembleStrategy = assembleStrategy
    }

    private MetaData(def config) {
        // Safe navigation leaves a field null when the config or its $meta entry is absent.
        this(config?.$meta?.type, config?.$meta?.extendsFrom, config?.$meta?.assembleStrategy)
    }

    String getType() { type }

    String getExtendsFrom() { extendsFrom }

    String getAssembleStrategy() { assembleStrategy }

    static of(String type, String extendsFrom, String assembleStrategy) {
        return new MetaData(type, extendsFrom, assembleStrategy)
    }

    static ofConfig(def config) {
        return new MetaData(config)
    }
}
