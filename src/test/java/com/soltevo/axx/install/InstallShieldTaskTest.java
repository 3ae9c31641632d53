/*
 * Tests an Ant task that sends an input package directory to a REST installer service and saves
 * its answer as an MSI file. The upload test starts stubs/InstallerServiceStandIn.java in a
 * separate JVM, waits for its ready line and checks the saved file. The other test checks that a
 * package that is not a directory, or that holds anything but control and data directories, is
 * rejected. stopService ends the process after each test so its port is free again.
 */
package com.soltevo.axx.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallShieldTaskTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  @Rule
  public BuildFileRule rule = new BuildFileRule();

  /**
   * Set only by the upload test; it stays null otherwise, so stopService skips it.
   */
  private Process service;

  @Before
  public void setUp() throws Exception {
    File buildFile = tmp.newFile("build.xml");
    FileUtils.writeStringToFile(buildFile, "<project><taskdef name='installShield' classname='" + InstallShieldTask.class.getName()
        + "'/><target name='msi'><installShield inputPackageDir='${pkg}' outputMsiFile='Setup.msi' restServiceHost='localhost'"
        + " releaseName='Rel 1' productVersion='1.2.3'/></target></project>", StandardCharsets.UTF_8);
    rule.configureProject(buildFile.getPath());
    // surefire's basedir system property would otherwise win over the build file's folder
    rule.getProject().setBaseDir(tmp.getRoot());
  }

  @After
  public void stopService() throws Exception {
    if (service != null) {
      service.destroy();
      // Waiting for the exit makes sure port 8080 is released before another test starts a service
      // on it.
      service.waitFor();
    }
  }

  /**
   * The timeout bounds the blocking readLine and the upload in case the service never answers.
   */
  @Test(timeout = 120000)
  public void uploadsThePackageAndSavesTheServicesAnswer() throws Exception {
    // Giving java a .java file compiles and runs it in one step; stderr is merged so a bind error
    // arrives as the first line.
    service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/InstallerServiceStandIn.java").redirectErrorStream(true).start();
    // the stand-in prints one line once it listens on port 8080, or its bind error and exits
    String firstLine = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
    // Reading the first line blocks until the service is listening, so the task cannot run before
    // it is up.
    assertEquals("InstallerServiceStandIn listening on http://localhost:8080/installShield", firstLine);
    FileUtils.writeStringToFile(new File(tmp.getRoot(), "pkg/control/setup.ini"), "x", StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(new File(tmp.getRoot(), "pkg/data/app.jar"), "y", StandardCharsets.UTF_8);
    rule.getProject().setProperty("pkg", tmp.getRoot() + "/pkg");
    rule.executeTarget("msi");
    // The answer lists the releaseName and productVersion values the service received, then each
    // entry of the upload, folders with a trailing slash. This shows the package was sent whole,
    // with control and data at its root.
    assertEquals("MSI placeholder built by InstallerServiceStandIn\nr=Rel 1\ny=1.2.3\ncontrol/\ncontrol/setup.ini\ndata/\ndata/app.jar\n",
        FileUtils.readFileToString(new File(tmp.getRoot(), "Setup.msi"), StandardCharsets.UTF_8));
  }

  @Test
  public void rejectsAnInputPackageDirOtherThanControlAndData() throws Exception {
    tmp.newFolder("three", "control");
    tmp.newFolder("three", "data");
    tmp.newFile("three/extra");
    tmp.newFolder("nodata", "control");
    tmp.newFile("plain");
    // three has an extra file beside control and data, nodata lacks data, and plain is a file, not
    // a directory; plain gets its own message.
    for (String pkg : new String[] {"three", "nodata", "plain"}) {
      rule.getProject().setProperty("pkg", tmp.getRoot() + "/" + pkg);
      BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget("msi"));
      assertEquals(pkg.equals("plain") ? "inputPackageDir must be a directory"
          : "inputPackageDir must contain control and data directories", e.getMessage());
    }
  }
}
