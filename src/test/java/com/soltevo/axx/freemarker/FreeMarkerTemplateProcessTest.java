/*
 * Tests an Ant task that renders each template from a templates fileset into destdir, with the
 * macros from a macros fileset usable without any include in the template.
 */
package com.soltevo.axx.freemarker;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FreeMarkerTemplateProcessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Test
    public void rendersEachTemplateWithTheMacrosAutoIncluded() throws Exception {
        File root = tmp.getRoot();
        FileUtils.writeStringToFile(new File(root, "macros/greet.ftl"), "<#macro greet who>Hello ${who}!</#macro>", StandardCharsets.UTF_8);
        // The template calls greet without importing greet.ftl, so it renders only if the macro
        // file is included for it.
        FileUtils.writeStringToFile(new File(root, "templates/sub/page.txt"), "<@greet who=\"Ant\"/>", StandardCharsets.UTF_8);
        File buildFile = new File(root, "build.xml");
        FileUtils.writeStringToFile(buildFile, "<project><taskdef name='fm' classname='" + FreeMarkerTemplateProcess.class.getName()
            + "'/><target name='render'><fm destdir='" + root + "/out'><templates dir='" + root + "/templates'/><macros dir='"
            + root + "/macros'/></fm></target></project>", StandardCharsets.UTF_8);
        rule.configureProject(buildFile.getPath());
        rule.executeTarget("render");
        // The output keeps the template's file name but not its subfolder: templates/sub/page.txt
        // lands at out/page.txt.
        assertEquals("Hello Ant!", FileUtils.readFileToString(new File(root, "out/page.txt"), StandardCharsets.UTF_8));
    }
}
