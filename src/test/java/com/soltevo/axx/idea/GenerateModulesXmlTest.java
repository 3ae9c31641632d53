/*
 * Tests an Ant task that writes .idea/modules.xml with one module line for each file in a nested
 * fileset, and that refuses to run when the output file already exists.
 */
package com.soltevo.axx.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateModulesXmlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Test
    public void writesOneModuleLinePerFileAndNeverOverwrites() throws Exception {
        tmp.newFolder(".idea");
        tmp.newFolder("a");
        tmp.newFile("a/a.iml");
        tmp.newFile("b.iml");
        File build = tmp.newFile("build.xml");
        Files.writeString(build.toPath(), "<project><taskdef name='modulesxml' classname='" + GenerateModulesXml.class.getName()
                + "'/><target name='t'><modulesxml outputfile='.idea/modules.xml'><fileset dir='.' includes='**/*.iml'/>"
                + "</modulesxml></target></project>");
        rule.configureProject(build.getPath());
        // The base dir is set to the temporary folder so the relative fileset dir and outputfile
        // resolve there.
        rule.getProject().setBaseDir(tmp.getRoot());
        rule.executeTarget("t");

        Path output = tmp.getRoot().toPath().resolve(".idea/modules.xml");
        List<String> lines = Files.readAllLines(output);
        // Five header lines and three footer lines are cut off, and the module lines are sorted
        // because the fileset order is not fixed. Each path is relative to the project, behind
        // $PROJECT_DIR$.
        assertEquals(List.of("      <module fileurl=\"file://$PROJECT_DIR$/a/a.iml\" filepath=\"$PROJECT_DIR$/a/a.iml\" />",
                "      <module fileurl=\"file://$PROJECT_DIR$/b.iml\" filepath=\"$PROJECT_DIR$/b.iml\" />"),
                lines.subList(5, lines.size() - 3).stream().sorted().toList());
        Files.writeString(output, "old");

        // The second run must fail and leave the changed file as it was, so an existing
        // modules.xml is never overwritten.
        BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget("t"));
        assertEquals("modules.xml already exists", e.getMessage());
        assertEquals("old", Files.readString(output));
    }
}
