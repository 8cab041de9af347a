/*
 * Rewrites a jar so it declares extra declarative-services XML descriptors. The jar is streamed
 * entry by entry into a same-named file in a fresh temp directory. On the way, the manifest's
 * Service-Component header is merged with the given paths. Each listed XML the jar lacks is then
 * appended from the classpath. The source jar is deleted once copying ends, whether or not it
 * succeeded.
 */
package com.brivetor.gradle.osgi.utils

import java.util.jar.Attributes
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class JarBuilder {

    private static final String MANIFEST_MF_ENTRY = 'META-INF/MANIFEST.MF'
    private static final String SERVICE_COMPONENT_ENTRY = 'Service-Component'

    private JarBuilder() {
    }

    /**
     * Returns the rewritten jar, and the input file is gone afterwards. A jar without
     * META-INF/MANIFEST.MF gets the XML entries but no Service-Component header, because the
     * manifest is only rewritten when the copy meets it.
     */
    File addDeclarativeServices(File jar, List<String> dsXmlPaths) {
        File newJar = new File(File.createTempDir(), jar.name)
        copyJar(
                jar,
                newJar,
                {ZipFile input, ZipOutputStream out, ZipEntry entry ->
                    out.putNextEntry(new ZipEntry(entry.name))
                    if (MANIFEST_MF_ENTRY.equals(entry.name)) {
                        writeDsXmlPathsToManifestEntry(input, out, dsXmlPaths)
                    } else {
                        out.write(input.getInputStream(entry).bytes)
                    }
                },
                {ZipFile input, ZipOutputStream out ->
                    addDsXmls(input, out, dsXmlPaths)
                })
        newJar
    }

    /**
     * Skips paths the jar already holds, since writing a second entry with the same name makes
     * ZipOutputStream fail. Runs only after every original entry has been copied.
     */
    private static def addDsXmls(ZipFile input, ZipOutputStream out, List<String> dsXmlPaths) {
        dsXmlPaths.forEach {xmlPath ->
            if (input.getEntry(xmlPath) == null) {
                out.putNextEntry(new ZipEntry(xmlPath))
                out.write(getXmlContent(xmlPath))
            }
        }
    }

    private static void writeDsXmlPathsToManifestEntry(ZipFile input, ZipOutputStream out, List<String> dsXmlPaths) {
        ZipEntry manifestEntry = input.getEntry(MANIFEST_MF_ENTRY)
        try (InputStream manifestInput = input.getInputStream(manifestEntry)) {
            def manifest = new Manifest(manifestInput)
            def attributes = manifest.getMainAttributes()
            // Existing entries come first and unique() keeps first occurrences, so header
            // "a.xml,b.xml" plus ["b.xml","c.xml"] gives "a.xml,b.xml,c.xml".
            def serviceComponents = (readServiceComponents(attributes) + dsXmlPaths).unique()
            attributes.putValue(SERVICE_COMPONENT_ENTRY, serviceComponents.join(','))
            manifest.write(out)
        }
    }

    // Copies the source jar into the destination and deletes the source afterwards
    private static void copyJar(File source, File destination, Closure copyFunction, Closure appendFunction) {
        // Any failure still deletes the source before rethrowing. If that delete fails, the
        // IllegalStateException replaces the original error.
        try {
            try (ZipOutputStream out = new ZipOutputStream(destination.newOutputStream())) {
                try (ZipFile input = new ZipFile(source)) {
                    input.entries().stream().forEach {entry -> copyFunction.call(input, out, entry)}
                    appendFunction.call(input, out)
                }
            }
        } catch (Throwable e) {
            if (!source.delete()) {
                throw new IllegalStateException("Could not delete jar ${source} after copying")
            }
            throw e
        }
        if (!source.delete()) {
            throw new IllegalStateException("Could not delete jar ${source} after copying")
        }
    }

    private static List<String> readServiceComponents(Attributes attributes) {
        // A missing header yields an empty list. Values are split on commas without trimming.
        Arrays.asList(attributes.getValue(SERVICE_COMPONENT_ENTRY)?.split(',') ?: new String[0])
    }

    private static Byte[] getXmlContent(String xmlPath) {
        // Reads the descriptor bytes from this class's classpath, under the same path the entry
        // gets inside the jar.
        JarBuilder.getClassLoader().getResourceAsStream(xmlPath).bytes
    }

    static JarBuilder newInstance() {
        new JarBuilder()
    }
}
