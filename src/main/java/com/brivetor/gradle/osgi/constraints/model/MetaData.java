/*
 * Reads the optional "$meta" map of a configuration into three strings: type, extendsFrom and
 * assembleStrategy.
 */
package com.brivetor.gradle.osgi.constraints.model;

import java.util.Map;
import java.util.Optional;

public class MetaData {

    private static final String META_KEY = "$meta";

    private String type;
    private String extendsFrom;
    private String assembleStrategy;

    @SuppressWarnings("unused")
    private MetaData() {
    }

    private MetaData(final String type, final String extendsFrom, final String assembleStrategy) {
        this.type = type;
        this.extendsFrom = extendsFrom;
        this.assembleStrategy = assembleStrategy;
    }

    /**
     * A null map leaves every value null, and an absent key gives null for that value.
     */
    private MetaData(final Map<String, String> config) {
        this(
            Optional.ofNullable(config).map(cfg -> cfg.get("type")).orElse(null),
            Optional.ofNullable(config).map(cfg -> cfg.get("extendsFrom")).orElse(null),
            Optional.ofNullable(config).map(cfg -> cfg.get("assembleStrategy")).orElse(null)
        );
    }

    public String getType() {
        return type;
    }

    public String getExtendsFrom() {
        return extendsFrom;
    }

    public String getAssembleStrategy() {
        return assembleStrategy;
    }

    public static MetaData of(final String type, final String extendsFrom, final String assembleStrategy) {
        return new MetaData(type, extendsFrom, assembleStrategy);
    }

    @SuppressWarnings("unchecked")
    public static MetaData ofConfig(final Object config) {
        // A config that is not a Map, or that lacks "$meta", yields an instance whose three values
        // are all null; a "$meta" entry mapped to null gives the same. A non-null "$meta" value
        // must be a Map, otherwise the cast throws ClassCastException.
        if (config instanceof Map<?, ?> cfg && cfg.containsKey(META_KEY)) {
            return new MetaData((Map<String, String>)cfg.get(META_KEY));
        }

        return new MetaData(null);
    }
}
