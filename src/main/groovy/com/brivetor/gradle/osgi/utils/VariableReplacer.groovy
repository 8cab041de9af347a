/*
 * Resolves a ${name} or ${name:default} placeholder in a string from a property map, and uses the
 * default text when the map gives no usable value. A registered function is applied to the
 * resolved value with ${function@name} or ${function@name:default}, for example
 * ${versionRangeMin@lib.version}. A property that holds a Gradle provider gives its value.
 */
package com.brivetor.gradle.osgi.utils

import java.util.function.Function
import java.util.regex.Matcher
import org.gradle.api.provider.Provider

class VariableReplacer {

    private final static String SPLIT_BY_COLON = ":"
    private final static String VARIABLE_REGEX = "(?:\\\$\\{)([^:}]+(?::[^:}]+)?)(?:\\})"
    private final static int VARIABLE_GROUP_IDX = 1
    private final static int VARIABLE_DEFAULT_IDX = 1
    private final static String FUNCTION_SEPARATOR = "@"
    private final static Map<String, Function<String, String>> FUNCTIONS = [:]

    private VariableReplacer() {
    }

    static String replaceVariable (String value, Map<String, ?> properties) {
        def result = value

        Matcher matcher = value =~ VARIABLE_REGEX
        // Only the first placeholder found is resolved, and any other placeholders stay as
        // written.
        if (matcher.find() && matcher[0].size() > 1 ) {
            def variable = matcher[0][VARIABLE_GROUP_IDX]
            def splittedVariable = variable.split(SPLIT_BY_COLON)
            def propertyName = splittedVariable[0]
            def function = FUNCTIONS[propertyName.split(FUNCTION_SEPARATOR, 2)[0]]
            if (function != null) {
                propertyName = propertyName.split(FUNCTION_SEPARATOR, 2)[1]
            }
            def propertyDefault = null
            if (splittedVariable.length > VARIABLE_DEFAULT_IDX) {
                propertyDefault = splittedVariable[VARIABLE_DEFAULT_IDX]
            }

            // By Groovy truth an empty property value also falls back to the default:
            // "lib-${ver:1.0}" without a ver property gives "lib-1.0", and with no default either,
            // the input comes back unchanged.
            def variableValue = properties != null && properties[propertyName] ? properties[propertyName] : propertyDefault
            if (variableValue == null) {
                return value
            }
            variableValue = variableValue instanceof Provider ? variableValue.get() : variableValue
            variableValue = function != null ? function.apply(variableValue as String) : variableValue
            result = result.replace('${'+variable+'}', variableValue as String)
        }
        return result
    }

    static void registerFunction(String name, Function<String, String> function) {
        FUNCTIONS[name] = function
    }

}
