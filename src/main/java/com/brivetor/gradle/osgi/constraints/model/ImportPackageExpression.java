/*
 * Represents one import-package entry and splits a comma-separated import string into such
 * entries. An entry is split on ';'. The first part is the package name used as a merge key. The
 * second part, if present, is checked against a version pattern that accepts a quoted single
 * version or a bracketed range.
 */
package com.brivetor.gradle.osgi.constraints.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class ImportPackageExpression {

    private static final String SEPARATOR = ";";
    private static final Pattern VERSION_SPECIFIER_VALIDATOR = Pattern.compile(
        "(" +
            "version=\"" +
                "(" +
                    "(?<lower>[\\[\\(])" +
                    "(?<min>" +
                        "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.([^.]+))?(?:\\.([^.]+))?" +
                    ")?, *" +
                    "(?<max>" +
                        "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.([^.]+))?(?:\\.([^.]+))?" +
                    ")" +
                    "(?<upper>[\\]\\)])" +
                    "|" +
                    "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.([^.]+))?(?:\\.([^.]+))?" +
                ")" +
            "\"" +
        ")"
    );

    private final String expression;

    public ImportPackageExpression(final String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Returns the text before the first ';', or the whole entry when there is none:
     * "a.b;version=1" gives "a.b".
     */
    public String getConstraint() {
        return Optional.ofNullable(expression)
            .map(s -> s.split(SEPARATOR)[0])
            .orElse(null);
    }

    /**
     * Only the part between the first and second ';' is returned, and a blank part counts as
     * absent; for a;version="1";resolution:=optional the result is version="1".
     */
    public Optional<String> getSpecifier() {
        return Optional.ofNullable(expression)
            .filter(Predicate.not(String::isBlank))
            .filter(s -> s.contains(SEPARATOR))
            .map(s -> s.split(SEPARATOR, -1)[1])
            .filter(Predicate.not(String::isBlank));
    }

    /**
     * Spaces are removed before matching, so version="[1.0, 2)" is accepted. An entry with no
     * specifier counts as valid.
     */
    public boolean hasValidSpecifier() {
        return getSpecifier()
            .map(spec -> spec.replace(" ", ""))
            .map(spec -> VERSION_SPECIFIER_VALIDATOR.matcher(spec).matches())
            .orElse(true);
    }

    /**
     * A double quote toggles quoted mode, so a;version="[1,2)",b splits into two entries. Entries
     * are not trimmed: "a, b" gives " b". A trailing comma adds nothing, while "a,,b" gives an
     * empty middle entry.
     */
    public static List<ImportPackageExpression> parse(final String raw) {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            final ArrayList<ImportPackageExpression> parsed = new ArrayList<>();

            // commas inside quotes do not separate expressions
            boolean quoted = false;
            int start = 0;

            for (int i = 0; i < raw.length(); ++i) {
                char c = raw.charAt(i);

                if (c == '\"') {
                    quoted = !quoted;
                }

                if (c == ',' && !quoted) {
                    parsed.add(new ImportPackageExpression(raw.substring(start, i)));
                    start = i + 1;
                }
            }

            if (start < raw.length()) {
                parsed.add(new ImportPackageExpression(raw.substring(start)));
            }

            return parsed;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse import package expression: " + raw, e);
        }
    }
}
