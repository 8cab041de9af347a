/*
 * Holds a dotted major.minor.patch version as strings and orders versions by comparing each part
 * as a number. valueOf splits the text on dots, compareTo compares major, then minor, then patch,
 * and the isSmaller/isGreater helpers only test the sign of that result. Range reads an OSGi
 * version range such as [1.2,2) or (1.2,2].
 */
package com.brivetor.gradle.osgi.utils

class Version implements Comparable<Version> {

    private final static int MAJOR = 0
    private final static int MINOR = 1
    private final static int PATCH = 2

    private String major
    private String minor
    private String patch

    Version(String major, String minor, String patch) {
        this.major = major
        this.minor = minor
        this.patch = patch
    }

    String getMajor() {
        return major
    }

    String getMinor() {
        return minor
    }

    String getPatch() {
        return patch
    }

    int compareTo(Version o) {
        def maj = compare(this.major, o.major)
        if (maj != 0) {
            return maj
        }
        def min = compare(this.minor, o.minor)
        if (min != 0) {
            return min
        }

        return compare(this.patch, o.patch)
    }

    boolean isSmallerThanEqual(Version v) {
        return compareTo(v) <= 0
    }

    boolean isSmallerThan(Version v) {
        return compareTo(v) < 0
    }

    boolean isGreaterThanEqual(Version v) {
        return compareTo(v) >= 0
    }

    boolean isGreaterThan(Version v) {
        return compareTo(v) > 0
    }

    /**
     * Null or non-numeric parts count as 0, so "2.1" and "2.1.0" compare equal, and "1.10" is
     * greater than "1.9" because the parts are compared as numbers.
     */
    private int compare(String s1, String s2) {
        def n1 = parseInt(s1).orElse(0)
        def n2 = parseInt(s2).orElse(0)

        return n1.compareTo(n2)
    }

    private static Optional<Integer> parseInt(String n) {
        try {
            return Optional.of(Integer.parseInt(n))
        } catch (NumberFormatException e) {
            return Optional.empty()
        }
    }

    static Version valueOf(String version) {
        def parts = version.split("\\.")

        // Major defaults to "1" only when split yields no parts, as for "." alone, while a missing
        // minor or patch stays null.
        def major = parts.length > MAJOR ? parts[MAJOR] : "1"
        def minor = parts.length > MINOR ? parts[MINOR] : null
        def patch = parts.length > PATCH ? parts[PATCH] : null

        return new Version(major, minor, patch)
    }

    /**
     * The parts as they were given, joined by dots, so "1.2" stays "1.2".
     */
    String toRawString() {
        return [major, minor, patch].findAll { it != null }.join(".")
    }

    static class Range {

        private final static String RANGE_REGEX = "[\\[(]([^,]*),([^,]*)[\\])]"

        private final Version min

        private Range(Version min) {
            this.min = min
        }

        Version minVersion() {
            return min
        }

        static boolean isVersionRange(String version) {
            return version != null && version.trim() ==~ RANGE_REGEX
        }

        static Range valueOf(String range) {
            def matcher = range.trim() =~ RANGE_REGEX
            matcher.matches()
            return new Range(Version.valueOf(matcher.group(1).trim()))
        }
    }

}
