/*
 * Stand-in for the repository that serves the flows library, which is not served: a local Maven
 * repository folder holding an empty com.brivetor.flows:flows-api jar of one version.
 */
package stubs

import java.util.jar.JarOutputStream
import java.util.jar.Manifest

class FlowsRepository {

    /**
     * A version range such as [23.3,24) gets its lower version. Returns the repository folder.
     */
    static File create(File dir, String version) {
        def range = version =~ /^[\[(]([^,]*),/
        def v = range.find() ? range.group(1) : version
        def folder = new File(dir, "com/brivetor/flows/flows-api/$v")
        folder.mkdirs()
        new File(folder, "flows-api-${v}.pom").text = """<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>com.brivetor.flows</groupId>
  <artifactId>flows-api</artifactId>
  <version>$v</version>
</project>
"""
        new JarOutputStream(new FileOutputStream(new File(folder, "flows-api-${v}.jar")), new Manifest()).close()
        dir
    }
}
