/*
 * Runs the paralleljunit task end to end from a generated Ant project and checks its summary and
 * failure handling. The run target compiles a passing and a failing test class, then passes their
 * sources to the task. The task is set to run locally, with at least one file per batch, and to
 * call back the batch target. That target loads the properties file named by test.include.file and
 * runs Ant's junit over the sources listed in its test.files. The assertions cover the thrown
 * message, the per-class table and totals in the log, and the failure property.
 */
package com.soltevo.axx.parallel.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs paralleljunit over two small JUnit classes, one failing, with a batch target that runs Ant's junit task. */
public class ParallelJUnitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public BuildFileRule rule = new BuildFileRule();

    @Test
    public void summarizesBatchesAndReportsFailures() throws Exception {
        // ATest passes and CTest fails, so exactly one class should be reported as failing.
        write("src/p/ATest.java", "package p; public class ATest { @org.junit.Test public void t() {} }");
        write("src/p/CTest.java", "package p; public class CTest { @org.junit.Test public void t() { org.junit.Assert.fail(); } }");
        // With minFilesPerBatch at 1 and two sources, the log is expected to report two batches.
        write("build.xml", "<project><target name='run'><taskdef name='pju' classname='" + ParallelJUnit.class.getName() + "'/>"
                + "<mkdir dir='classes'/><javac srcdir='src' destdir='classes' classpath='${cp}' includeantruntime='false'/>"
                + "<pju target='batch' runLocally='true' minFilesPerBatch='1' reportsDir='${basedir}' failureProperty='failed'"
                + " haltOnFailure='true'><fileset dir='src' includes='p/*.java'/></pju></target>"
                + "<target name='batch'><property file='${test.include.file}'/><junit printsummary='yes' haltonfailure='yes'>"
                + "<classpath path='${cp}:classes'/><batchtest><fileset dir='src' includes='${test.files}'/></batchtest>"
                + "</junit></target></project>");
        rule.configureProject(new File(tmp.getRoot(), "build.xml").getPath());
        rule.getProject().setBaseDir(tmp.getRoot()); // surefire's basedir property would win
        // JUnit and Hamcrest are found from their loaded classes and joined with ':', so the
        // classpath assumes a Unix path separator. javac and junit in the batch both read it.
        rule.getProject().setUserProperty("cp", jar(org.junit.Test.class) + ":" + jar(org.hamcrest.Matcher.class));

        try {
            rule.executeTarget("run");
            fail();
        } catch (BuildException e) {
            // haltOnFailure makes the task throw once all batches are done, and the message leads
            // with the count of failing classes.
            assertTrue(e.getMessage(), e.getMessage().startsWith("1 unit test(s) had failures or errors."));
        }
        String log = rule.getLog();
        assertTrue(log, log.matches("(?s).*Batches: +2\\s.*"));
        // ATest's row shows one test and a time; CTest's row adds one failure before its time.
        assertTrue(log, log.matches("(?s).*ATest +1 +[\\d.]+ sec.*"));
        assertTrue(log, log.matches("(?s).*CTest +1 +1 +[\\d.]+ sec.*"));
        // The TOTAL row sums to two tests and one failure, followed by a line of '=' characters.
        assertTrue(log, log.matches("(?s).*\nTOTAL +2 +1 *\n=.*"));
        assertTrue(log, log.matches("(?s).*had failures or errors:\\s*p\\.CTest.*"));
        assertEquals("true", rule.getProject().getProperty("failed"));
    }

    private static String jar(Class<?> type) throws Exception {
        // The code source location is the jar, or the classes directory, that the class was loaded
        // from.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        // Parent directories are created so nested paths such as src/p/ATest.java can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
