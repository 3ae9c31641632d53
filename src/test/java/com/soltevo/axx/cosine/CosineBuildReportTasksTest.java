/*
 * Runs each of two report tasks through Ant over a small build tree on disk and compares the XML
 * each one writes with expected lines. A properties file, passed as blackduckServerUri, supplies
 * the component and license data. report builds the tree and the build file, runs the task and
 * sums up each component element as one line. expected builds the same lines for the four jars the
 * tree holds. The two tasks differ only in the primary license text and in what they write for
 * jars with no match.
 */
package com.soltevo.axx.cosine;

import static org.junit.Assert.assertEquals;

import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CosineBuildReportTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Test
    public void protexReport() throws Exception {
        // The Protex task writes the matched primary license name, and empty text for jars with no
        // match.
        assertEquals(expected("Apache License 2.0", ""), report("CosineBuildReportTask"));
    }

    @Test
    public void codeCenterReport() throws Exception {
        assertEquals(expected("TODO", "TODO"), report("CosineBuildReportCodeCenterTask"));
    }

    /**
     * Fields come in the order report joins them: gav, binary, source, usage, component name,
     * version and primary license. Then come the alternate licenses, each followed by a comma,
     * then the sorted build-tree paths and the md5 of the jar's content. noLicense is the primary
     * license text for a jar with no knowledge-base match.
     */
    private static List<String> expected(String primaryLicense, String noLicense) {
        List<String> lines = new ArrayList<>();
        // Jars outside the Ivy cache have no GAV, cache path or source artifact, and list only
        // their one build-tree path.
        lines.add("|app.jar||ProjectGenerated|||" + noLicense + "||modules/app/target/artifacts/app.jar " + md5("app"));
        lines.add("|tool.jar||BuildTool|||" + noLicense + "||tools/retrieved/tool.jar " + md5("tool"));
        // Guava's external id is in the knowledge base and 18.0 is among its versions, so it gets
        // a name, a version and both licenses. Its cached copy and its copy under
        // modules/app/target have the same content, so they share one component and one md5.
        lines.add("com.google.guava:guava:18.0|guava-18.0.jar|guava-18.0-sources.jar|Shipping|Google Guava|18.0|"
                + primaryLicense + "|Apache License 2.0,MIT License,|cache/com.google.guava/guava/18.0/guava-18.0.jar"
                + " modules/app/target/guava-18.0.jar " + md5("guava"));
        lines.add("org.example:other:1.0|other-1.0.jar||RequiredForCompile|||" + noLicense + "||cache/org.example/other/1.0/other-1.0.jar"
                + " modules/app/lib/other-1.0.jar " + md5("other"));
        // Sorted because report sorts its lines too, so the order in which a task writes
        // components does not matter.
        Collections.sort(lines);
        return lines;
    }

    /**
     * A jar's md5 is that of its text content, since jar writes plain text rather than an archive.
     */
    private static String md5(String content) {
        return Hashing.md5().hashString(content, StandardCharsets.UTF_8).toString();
    }

    /** Runs the task in Ant over a small build tree and sums up each component of its report in a line. */
    private List<String> report(String taskClass) throws Exception {
        Path root = tmp.newFolder("tree").toPath();
        jar(root, "modules/app/target/artifacts/app.jar", "app");
        jar(root, "tools/retrieved/tool.jar", "tool");
        // The cache layout group/artifact/version is what the expected lines match to the GAV
        // com.google.guava:guava:18.0; the sources jar beside it becomes the sourceArtifact.
        jar(root, "cache/com.google.guava/guava/18.0/guava-18.0.jar", "guava");
        jar(root, "cache/com.google.guava/guava/18.0/guava-18.0-sources.jar", "guava sources");
        jar(root, "modules/app/target/guava-18.0.jar", "guava");
        jar(root, "cache/org.example/other/1.0/other-1.0.jar", "other");
        jar(root, "modules/app/lib/other-1.0.jar", "other");
        File kb = tmp.newFile("kb.properties");
        // The backslash keeps the colon inside the property key; the properties format would
        // otherwise end the key at the colon.
        Files.write(kb.toPath(), List.of("externalId.nexus.com.google.guava\\:guava = guava",
                "component.guava.name = Google Guava", "component.guava.versions = 17.0,18.0",
                "component.guava.licenses = apache-2.0,mit", "license.apache-2.0.name = Apache License 2.0",
                "license.mit.name = MIT License"));
        File buildFile = tmp.newFile("build.xml");
        // The task class is put in by name, so one build file serves both tasks; output is written
        // next to the tree and read back below.
        Files.writeString(buildFile.toPath(), "<project><taskdef name='report' classname='com.soltevo.axx.cosine." + taskClass
                + "'/><target name='report'><report buildRoot='" + root + "' ivyCacheDirectory='" + root.resolve("cache")
                + "' output='" + tmp.getRoot() + "/report.xml' blackduckServerUri='" + kb.toURI() + "'/></target></project>");
        rule.configureProject(buildFile.getPath());
        rule.executeTarget("report");

        NodeList components = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(tmp.getRoot(), "report.xml")).getElementsByTagName("component");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < components.getLength(); i++) {
            Element component = (Element) components.item(i);
            StringBuilder line = new StringBuilder();
            for (String name : new String[] {"gav", "binaryArtifact", "sourceArtifact", "usage", "kbComponentName",
                    "kbComponentVersion", "primaryLicense"}) {
                // A missing element adds nothing, so its field is just the trailing bar.
                line.append(text(component, name, "")).append('|');
            }
            // Each license name is followed by a comma, which gives the trailing comma in the
            // expected lines.
            line.append(text(component, "license", ",")).append('|');
            // Paths are split and sorted because the XML need not list them in any order.
            List<String> paths = new ArrayList<>(List.of(text(component, "buildTreePath", " ").split(" ")));
            Collections.sort(paths);
            lines.add(line.append(String.join(" ", paths)).append(' ').append(text(component, "md5", "")).toString());
        }
        Collections.sort(lines);
        return lines;
    }

    /**
     * Joins the trimmed text of every element with that tag under component and puts separator
     * after each one, the last included. getElementsByTagName searches all descendants, so license
     * finds the ones nested in alternateLicense.
     */
    private static String text(Element component, String name, String separator) {
        StringBuilder text = new StringBuilder();
        NodeList elements = component.getElementsByTagName(name);
        for (int i = 0; i < elements.getLength(); i++) {
            text.append(elements.item(i).getTextContent().trim()).append(separator);
        }
        return text.toString();
    }

    /**
     * Writes content as plain text, so a jar here is not a zip file; only its path and bytes
     * count.
     */
    private static void jar(Path root, String path, String content) throws Exception {
        Path jar = root.resolve(path);
        Files.createDirectories(jar.getParent());
        Files.writeString(jar, content);
    }
}
