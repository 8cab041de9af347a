/*
 * Resolves a ${name} or ${name:default} placeholder in a string from a property map, and uses the
 * default text when the map gives no usable value.
 */
package com.brivetor.gradle.osgi.utils

import java.util.regex.Matcher

class VariableReplacer {

    private final static String SPLIT_BY_COLON = ":"
    private final static String VARIABLE_REGEX = "(?:\\\$\\{)([^:]+:?[^:]+)(?:\\})"
    private final static int VARIABLE_GROUP_IDX = 1
    private final static int VARIABLE_DEFAULT_IDX = 1

    private VariableReplacer() {
    }

    static String replaceVariable (String value, Map<String, String> properties) {
        def result = value

        Matcher matcher = value =~ VARIABLE_REGEX
        // Only the first placeholder found is resolved, and any other placeholders stay as
        // written.
        if (matcher.find() && matcher[0].size() > 1 ) {
            def variable = matcher[0][VARIABLE_GROUP_IDX]
            def splittedVariable = variable.split(SPLIT_BY_COLON)
            def propertyName = splittedVariable[0]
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
            result = result.replaceAll('\\$\\{'+variable+'\\}', variableValue)
        }
        return result
    }

}
