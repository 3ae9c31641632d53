/*
 * Tests an Ant task that reads the coverage reports of several modules from nested filesets and
 * logs one combined report. Inputs are written with ClassInfo.printCoverageReport, so they match
 * the printed format. The expected log is that same format over the classes of all modules
 * together. setUp defines two targets: both, with filesets for m1 and m2, and none, with no
 * fileset at all.
 */
package com.soltevo.axx.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModifiedJavaCoverageReportConsolidatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  @Rule
  public BuildFileRule rule = new BuildFileRule();

  private File root;

  @Before
  public void setUp() throws Exception {
    root = tmp.getRoot();
    final File buildFile = new File(root, "build.xml");
    FileUtils.writeStringToFile(buildFile, "<project><taskdef name='consolidate' classname='"
        + ModifiedJavaCoverageReportConsolidator.class.getName() + "'/><target name='both'><consolidate><fileset dir='" + root
        + "/m1'/><fileset dir='" + root + "/m2'/></consolidate></target><target name='none'><consolidate/></target></project>",
        Charset.defaultCharset());
    rule.configureProject(buildFile.getPath());
  }

  /**
   * Returns what printCoverageReport prints for the given classes; with no classes it is the
   * single no-classes line.
   */
  private static String report(final ClassInfo... classInfos) {
    final StringWriter report = new StringWriter();
    final PrintWriter writer = new PrintWriter(report);
    ClassInfo.printCoverageReport(Arrays.asList(classInfos), writer);
    writer.flush();
    return report.toString();
  }

  private static ClassInfo classInfo(final String name, final String lineRate) {
    // The branch rate is fixed at 0.5 because the tests only vary the name and the line rate.
    return new ClassInfo().withName(name).withLineRate(lineRate).withBranchRate("0.5");
  }

  @Test
  public void logsOneReportWithTheClassesOfAllModules() throws Exception {
    FileUtils.writeStringToFile(new File(root, "m1/a.txt"), report(classInfo("a.A", "1.0")), Charset.defaultCharset());
    FileUtils.writeStringToFile(new File(root, "m1/empty.txt"), report(), Charset.defaultCharset());
    FileUtils.writeStringToFile(new File(root, "m2/b.txt"), report(classInfo("b.B", "0.25")), Charset.defaultCharset());
    rule.executeTarget("both");
    // The empty report in m1 adds no row, and the log is trimmed on both sides before it is
    // compared.
    assertEquals(report(classInfo("a.A", "1.0"), classInfo("b.B", "0.25")).trim(), rule.getLog().trim());
  }

  @Test
  public void failsWithoutFilesetOrOnALineWithoutThreeTokens() throws Exception {
    assertEquals("at least one nested fileset should be provided",
        assertThrows(BuildException.class, () -> rule.executeTarget("none")).getMessage());
    // A row with two tokens. m2 is created empty so its fileset has a directory to scan and only
    // the bad line can fail the build.
    FileUtils.writeStringToFile(new File(root, "m1/report.txt"), "a.A 1.0\n", Charset.defaultCharset());
    tmp.newFolder("m2");
    assertEquals("coverage report line: \"a.A 1.0\" should have exactly 3 tokens",
        assertThrows(BuildException.class, () -> rule.executeTarget("both")).getMessage());
  }
}
