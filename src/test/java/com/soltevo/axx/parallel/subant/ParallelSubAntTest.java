/*
 * Checks that parallelsubant runs module builds in Ivy dependency order, both locally and through
 * the rehost command. It also checks that the task writes a dot graph of the modules and reports
 * failures. module() gives each module an ivy.xml and a build.xml. Target t of that build.xml
 * appends "[name" and then "name]" to a shared order file at the temp root. Overlapping builds
 * would therefore show as interleaved brackets, and a build stopped by its fail leaves an unclosed
 * "[name". take reads and deletes a file, so each executeTarget starts with an empty order record.
 */
package com.soltevo.axx.parallel.subant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs parallelsubant over the module tree a <- b <- c, locally and through stubs/rehost. */
public class ParallelSubAntTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public BuildFileRule rule = new BuildFileRule();

    /**
     * The first placeholder takes task attributes and the second nested elements; the fileset
     * picks the build.xml one level below the base directory.
     */
    private static final String RUN = "<psa target='t' %s><fileset dir='${basedir}' includes='*/build.xml'/>%s</psa>";

    @Test
    public void runsModulesAfterTheirDependencies() throws Exception {
        // The modules form the chain c depends on b, which depends on a.
        module("a", "");
        module("b", "<dependency name='a' rev='1'/>");
        module("c", "<dependency name='b' rev='1'/>");
        // Remote mode starts from b, so a is left out, and rehostCommandPath is the absolute path
        // of stubs/rehost under the working directory. The fail target nests fail.c, which module
        // c's fail element tests.
        write("build.xml", "<project><taskdef name='psa' classname='" + ParallelSubAnt.class.getName() + "'/>"
                + "<target name='local'>" + String.format(RUN, "runLocally='true' graphOutputFile='${basedir}/g/deps.dot'", "")
                + "</target><target name='remote'>" + String.format(RUN, "runLocally='false' hostPattern='any' fromModules='b'"
                + " rehostCommandPath='" + new File("stubs/rehost").getAbsolutePath() + "'", "")
                + "</target><target name='fail'>" + String.format(RUN, "runLocally='true' fromModules='c'",
                "<property name='fail.c' value='1'/>") + "</target></project>");
        rule.configureProject(new File(tmp.getRoot(), "build.xml").getPath());
        rule.getProject().setBaseDir(tmp.getRoot()); // surefire's basedir property would win

        rule.executeTarget("local");
        // Each module's brackets close before the next opens, so a finished before b and b before
        // c.
        assertEquals("[aa][bb][cc]", take("order"));
        for (String m : new String[] {"a", "b", "c"}) {
            // Each summary row gives the module, the host it ran on, its state and its result.
            assertTrue(rule.getLog(), rule.getLog().matches("(?s).*\n " + m + " +localhost +COMPLETE +PASS.*"));
        }
        String dot = take("g/deps.dot");
        // Nodes are numbered in order with a as n0, and edges point from a module to the one it
        // depends on.
        assertTrue(dot, dot.contains("\"n0\" [label=\"a\"]") && dot.contains("\"n1\" -> \"n0\"") && dot.contains("\"n2\" -> \"n1\""));

        rule.executeTarget("remote");
        assertEquals("[bb][cc]", take("order"));
        // The host is read from b's own log, up to the first dot or blank, and the summary row for
        // b must name that same host.
        Matcher host = Pattern.compile("rehost start on ([^.\\s]+)").matcher(take("b/target/ant-t.log"));
        assertTrue(host.find());
        assertTrue(rule.getLog(), rule.getLog().matches("(?s).*\n b +" + host.group(1) + " +COMPLETE +PASS.*"));

        try {
            rule.executeTarget("fail");
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("1 module(s) have failed."));
        }
        // Only c ran, starting from fromModules, and its fail stopped it between the two echoes.
        assertEquals("[c", take("order"));
    }

    private void module(String name, String dependencies) throws Exception {
        write(name + "/ivy.xml", "<ivy-module version='2.0'><info organisation='t' module='" + name + "' revision='1'/>"
                + "<dependencies>" + dependencies + "</dependencies></ivy-module>");
        // basename of basedir gives n the module directory name, and ../order resolves to the
        // shared file at the temp root.
        write(name + "/build.xml", "<project default='t'><basename property='n' file='${basedir}'/><target name='t'>"
                + "<echo file='../order' append='true'>[${n}</echo><fail if='fail.${n}'/>"
                + "<echo file='../order' append='true'>${n}]</echo></target></project>");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String take(String path) throws Exception {
        File file = new File(tmp.getRoot(), path);
        String text = Files.readString(file.toPath());
        file.delete();
        return text;
    }
}
