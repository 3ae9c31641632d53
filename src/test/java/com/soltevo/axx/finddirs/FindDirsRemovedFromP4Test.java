/*
 * Tests an Ant task that checks the folders under a parent directory against p4 and sets an output
 * property to the folders whose depot files were all deleted. The p4 it runs is a shell wrapper
 * around stubs/p4, which answers from a depot text file. Each line of that file is a path,
 * followed by deleted when it was deleted.
 */
package com.soltevo.axx.finddirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindDirsRemovedFromP4Test {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  @Rule
  public BuildFileRule rule = new BuildFileRule();

  @Test
  public void setsTheFoldersOnDiskWhoseFilesWereAllDeletedInP4() throws Exception {
    // Makes parent/a and returns parent; b below is the other folder on disk, while c exists only
    // in the depot.
    String parent = tmp.newFolder("parent", "a").getParent();
    tmp.newFolder("parent", "b");
    File depot = new File(tmp.getRoot(), "depot");
    // stubs/p4 reads its depot from P4PORT; this JVM's environment can't be set, so a wrapper sets it
    File p4 = tmp.newFile("p4");
    FileUtils.writeStringToFile(p4, "#!/bin/sh\nexport P4PORT='" + depot + "'\nexec '"
        + new File("stubs/p4").getAbsolutePath() + "' \"$@\"\n", StandardCharsets.UTF_8);
    p4.setExecutable(true);
    File buildFile = tmp.newFile("build.xml");
    FileUtils.writeStringToFile(buildFile, "<project><taskdef name='findDirs' classname='" + FindDirsRemovedFromP4.class.getName()
        + "'/><target name='find'><findDirs parentDir='" + parent + "' p4Executable='" + p4 + "' outputProperty='${out}'/></target></project>",
        StandardCharsets.UTF_8);
    rule.configureProject(buildFile.getPath());

    // a is not deleted, b is deleted and on disk, and c is deleted but has no folder, so only b is
    // expected.
    FileUtils.writeStringToFile(depot, parent + "/a\n" + parent + "/b deleted\n" + parent + "/c deleted\n", StandardCharsets.UTF_8);
    // outputProperty is ${out}, so each run names a fresh property; an Ant property cannot be
    // changed once it is set.
    rule.getProject().setProperty("out", "removed");
    rule.executeTarget("find");
    assertEquals(parent + "/b", rule.getProject().getProperty("removed"));

    FileUtils.writeStringToFile(depot, parent + "/a\n" + parent + "/b\n" + parent + "/c\n", StandardCharsets.UTF_8);
    rule.getProject().setProperty("out", "none");
    rule.executeTarget("find");
    // With nothing deleted the task leaves the property unset rather than setting it empty.
    assertNull(rule.getProject().getProperty("none"));
  }
}
