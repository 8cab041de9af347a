/*
 * Loads a plugin's constraints from a JSON file named after the plugin's class name, turns them
 * into an assemblable constraints object and merges related constraints into it. Each read goes
 * through the file reader; the factory then builds the metadata and the constraints object,
 * passing in the project properties. When the metadata names an 'extendsFrom' file, that file is
 * read the same way and assembled in. The public readConstraints overloads can also assemble the
 * constraints of further plugin classes into the master's. Instances are built only through the
 * static newInstance methods.
 */
package com.brivetor.gradle.osgi.constraints

import com.brivetor.gradle.osgi.constraints.assemble.AssemblableConstraints
import com.brivetor.gradle.osgi.constraints.model.MetaData
import com.brivetor.gradle.osgi.utils.JsonFileReader
import org.gradle.api.Plugin

/**
 * Reads constraints from file, create their instances and finally assemble required plugin constraints.
 *
 * Constraints files are looked up by their plugin's class name inside the {@code constraints} path.
 * {@code projectProperties} are handed to the {@link ConstraintsFactory} when constraints are created.
 */
class ConstraintsReader {

    /**
     * Base path for the default JSON file reader, so lookups by class name happen inside it.
     */
    private static final String DEFAULT_CONSTRAINTS_PATH = "constraints"

    private ConstraintsFactory constraintsFactory
    private JsonFileReader jsonFileReader
    /**
     * May be null; getProjectProperties turns null into an empty map before it reaches the
     * factory.
     */
    private Map<String, String> projectProperties

    private ConstraintsReader() {
        this(new HashMap<>())
    }

    private ConstraintsReader(Map<String, String> properties) {
        this(
                JsonFileReader.newInstance(DEFAULT_CONSTRAINTS_PATH),
                ConstraintsFactory.newInstance(),
                properties
        )
    }

    /**
     * Only the reader and the factory are checked here, because a null properties map is handled
     * later.
     */
    private ConstraintsReader(JsonFileReader jsonFileReader, ConstraintsFactory constraintsFactory, Map<String, String> properties) {
        if (jsonFileReader == null) {
            throw new IllegalArgumentException("jsonFileReader must not be null")
        }
        if (constraintsFactory == null) {
            throw new IllegalArgumentException("constraintsFactory must not be null")
        }

        this.jsonFileReader = jsonFileReader
        this.constraintsFactory = constraintsFactory
        this.projectProperties = properties
    }

    /**
     * @param pluginClass the plugin class which should be read
     * @param <C> the return type
     *
     * @return the required constraints instance, null value safe
     */
    public <C> Optional<C> readConstraints(Class<? extends Plugin> pluginClass) {
        // Passes an empty list, so only the master's file and its 'extendsFrom' chain are read.
        readConstraints(pluginClass, Collections.emptyList())
    }

    /**
     * Reads the required plugin constraints, extends this constraints from all found plugin constraints ({@code pluginClasses}),
     * if possible.
     *
     * @param masterPluginClass the required plugin class
     * @param pluginClasses list of all plugin classes which should be extended into {@code masterPluginClass} plugin
     * @param <C> the return type
     *
     * @return the required constraints instance, null value safe
     */
    public <C> Optional<C> readConstraints(Class<? extends Plugin> masterPluginClass, List<Class<? extends Plugin>> pluginClasses) {
        AssemblableConstraints currentPluginConstraints = readPluginConstraints(masterPluginClass)
        // If the master file is missing, no other file is read and an empty Optional is returned;
        // pluginClasses is dereferenced, so it must not be null.
        if (currentPluginConstraints != null && !pluginClasses.isEmpty()) {
            pluginClasses.stream()
                    .map(this.&readPluginConstraints)
                    .filter(Objects.&nonNull)
                    .filter({ c -> currentPluginConstraints.getClass().isAssignableFrom(c.getClass()) })
                    .forEach({ c -> currentPluginConstraints.assemble(c) })
        }
        return Optional.ofNullable(currentPluginConstraints)
    }

    private AssemblableConstraints readPluginConstraints(Class<?> pluginClass) {
        // A null class yields null, which the nonNull filter in the stream then removes.
        if (pluginClass == null) {
            return null
        }

        readPluginConstraints(pluginClass.getName())
    }

    private AssemblableConstraints readPluginConstraints(String name) {
        // readFile yields an Optional; a missing file becomes null rather than an exception.
        def config = jsonFileReader.readFile(name)
        config.map(this.&createConstraintsOfConfig).orElse(null)
    }

    private AssemblableConstraints createConstraintsOfConfig(config) {
        MetaData metaData = constraintsFactory.createMetadata(config)
        // The safe-navigation call makes a null metadata object and a metadata object with a null
        // type fail the same way.
        if (metaData?.getType() == null) {
            throw new IllegalArgumentException("meta object is missing or has no field 'type'")
        }
        AssemblableConstraints constraints = constraintsFactory.createAssemblableConstraints(metaData, config, getProjectProperties())
        // The parent is read through readPluginConstraints, so it may itself extend another file.
        if (metaData.getExtendsFrom() != null) {
            return extendsConstraintsFrom(constraints, metaData.getExtendsFrom())
        }
        constraints
    }

    /**
     * Unlike the optional plugin list, a missing parent file, or one whose class is not assignable
     * to the child's class, is an error.
     */
    private AssemblableConstraints extendsConstraintsFrom(AssemblableConstraints constraints, String extendsFrom) {
        AssemblableConstraints extendedConstraints = readPluginConstraints(extendsFrom)
        if (extendedConstraints != null && constraints.getClass().isAssignableFrom(extendedConstraints.getClass())) {
            constraints.assemble(extendedConstraints)
            return constraints
        }
        throw new IllegalArgumentException("no constraints to extend found, please check the 'extendsFrom' field")
    }

    /**
     * Returns a read-only view, so the factory cannot change the stored map; later changes to the
     * caller's map are still visible.
     */
    private Map<String, String> getProjectProperties() {
        if (projectProperties == null) {
            return Collections.emptyMap()
        }
        return Collections.unmodifiableMap(projectProperties)
    }

    /**
     * Creates an instance of ConstraintsReader with a default {@link ConstraintsFactory} and some {@code projectProperties}.
     *
     * @param properties some project properties which can be used instead of placeholder
     * @return ConstraintsReader
     */
    static ConstraintsReader newInstance(Map<String, ?> properties) {
        // Uses the default reader rooted at "constraints" and a new default factory.
        return new ConstraintsReader(properties)
    }

    /**
     * Creates an instance of ConstraintsReader with a specific factory and file reader.
     * <ul>
     *     <li>{@code projectProperties} holds the properties, which are handed to the factory when constraints are created.</li>
     *
     *     <li>{@code jsonFileReader} is used to find and read the constraints files.</li>
     * </ul>
     *
     * @param jsonFileReader used for file reading tasks
     * @param constraintsFactory is used to create the fitting constraints
     * @param properties some project properties which can be used instead of a placeholder
     * @return ConstraintsReader
     */
    static ConstraintsReader newInstance(ConstraintsFactory constraintsFactory, JsonFileReader jsonFileReader, Map<String, String> properties) {
        // Takes the factory first, while the constructor takes the reader first.
        return new ConstraintsReader(jsonFileReader, constraintsFactory, properties)
    }
}
