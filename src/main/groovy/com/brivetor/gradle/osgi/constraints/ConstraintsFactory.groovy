/*
 * Builds constraint objects by reflection from metadata read from a configuration. createMetadata
 * parses the config, and createAssemblableConstraints then loads the class named by the metadata
 * type, constructs it with the config and properties, and attaches an assemble strategy when the
 * metadata names one. Reflective or cast failures are rethrown as IllegalArgumentException naming
 * the unsupported type.
 */
package com.brivetor.gradle.osgi.constraints

import com.brivetor.gradle.osgi.constraints.assemble.AssemblableConstraints
import com.brivetor.gradle.osgi.constraints.assemble.AssembleStrategy
import com.brivetor.gradle.osgi.constraints.model.MetaData

class ConstraintsFactory {

    private ConstraintsFactory() {
    }

    MetaData createMetadata(config) {
        return MetaData.ofConfig(config)
    }

    AssemblableConstraints createAssemblableConstraints(MetaData metaData, Object config, Map<String, String> properties) {
        try {
            AssembleStrategy strategy = null

            // With no strategy name the strategy stays null, and that null is still passed to
            // setAssembleStrategy.
            if (null != metaData.getAssembleStrategy()) {
                strategy = this.createAssembleStrategy(metaData.getAssembleStrategy())
            }

            // The named class must declare a constructor taking exactly (Object, Map) and must be
            // an AssemblableConstraints, or the cast fails.
            AssemblableConstraints constraints = AssemblableConstraints.cast(
                Class.forName(metaData.getType()).getDeclaredConstructor(Object.class, Map.class).newInstance(config, properties)
            )

            constraints.setAssembleStrategy(strategy)
            return constraints
        } catch (ClassCastException | ReflectiveOperationException ex) {
            throw new IllegalArgumentException(
                "Constraints object of type ${metaData.getType()} is not supported",
                ex
            )
        }
    }

    def createAssembleStrategy(String type) {
        try {
            // The strategy class needs a no-argument constructor.
            return AssembleStrategy.cast(
                Class.forName(type).getDeclaredConstructor().newInstance()
            )
        } catch (ClassCastException | ReflectiveOperationException ex) {
            throw new IllegalArgumentException(
                "AssembleStrategy of type ${type} is not supported",
                ex
            )
        }
    }

    static ConstraintsFactory newInstance() {
        return new ConstraintsFactory()
    }
}
