/*
 * Ant task that lists subdirectories of parentDir that are still on disk but exist in Perforce
 * only as deleted directories. It runs `p4 dirs` twice, once with -D and once without, and treats
 * the names seen only with -D as deleted. Those names are intersected with the real subdirectory
 * names. When any remain, the task stores them in outputProperty as one path per line. When none
 * remain, the property is left unset.
 */
package com.soltevo.axx.finddirs;

import com.soltevo.common.util.CollectionUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * A custom ANT task used to find those directories on the filesystem that have been deleted from Perforce
 */
@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class FindDirsRemovedFromP4 extends Task {
  private String parentDir;
  /**
   * Bare command name that ProcessBuilder resolves through the PATH.
   */
  private String p4Executable = "p4";
  private String outputProperty = "dirsRemovedFromP4";

  public void setParentDir(final String parentDir) {
    this.parentDir = parentDir;
  }

  public void setP4Executable(final String p4Executable) {
    this.p4Executable = p4Executable;
  }

  public void setOutputProperty(final String outputProperty) {
    this.outputProperty = outputProperty;
  }

  @Override
  public void execute() {
    final Set<String> deletedSubdirNamesFromP4 = this.retrieveDeletedSubDirectoryNamesFromP4();
    final Set<String> subdirNamesFromFileSystem = this.retrieveSubDirectoryNamesFromFileSystem();
    // Disk {a, b, c} and deleted {b, d} leave {b}, which is reported as parentDir/b.
    subdirNamesFromFileSystem.retainAll(deletedSubdirNamesFromP4);
    if (!subdirNamesFromFileSystem.isEmpty()) {
      this.getProject().setProperty(
        this.outputProperty, CollectionUtils.collectionToString(subdirNamesFromFileSystem, SystemUtils.LINE_SEPARATOR, this.parentDir + File.separator, ""));
    }
  }

  private Set<String> retrieveDeletedSubDirectoryNamesFromP4() {
    final Set<String> currentDirs = this.retrieveSubDirectoryNamesFromP4(false);
    log("Current directories in p4: " + currentDirs, Project.MSG_DEBUG);
    final Set<String> allDirs = this.retrieveSubDirectoryNamesFromP4(true);
    log("All directories in p4 (including deleted): " + allDirs, Project.MSG_DEBUG);
    // With {x, y} from the -D listing and {x} from the plain listing, only y is left as deleted.
    allDirs.removeAll(currentDirs);
    log("Directories that have been deleted from p4: " + allDirs, Project.MSG_DEBUG);
    return allDirs;
  }

  private Set<String> retrieveSubDirectoryNamesFromP4(final boolean includeDeleted) {
    try {
      // The trailing wildcard asks p4 for the immediate subdirectories of parentDir only.
      final String[] command = includeDeleted ?
        new String[] { this.p4Executable, "dirs", "-D", this.parentDir + File.separator + "*" } :
        new String[] { this.p4Executable, "dirs", this.parentDir + File.separator + "*" };
      // p4's errors go to the console, so a full error pipe can't stall it
      final Process p = new ProcessBuilder(command).directory(this.getProject().getBaseDir()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Closing stdin gives p4 end-of-input at once, so it can never wait on input.
      p.getOutputStream().close();
      final Set<String> subdirNames = new HashSet<String>();
      BufferedReader reader = null;
      try {
        // Output is decoded with the platform default charset.
        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
          // Keeps the last path segment, so "//depot/proj/lib" becomes "lib". A line with no slash
          // is kept whole because lastIndexOf gives -1.
          subdirNames.add(line.substring(line.lastIndexOf('/') + 1));
        }
        // The wait comes after stdout is drained fully, so p4 never blocks on a full output pipe
        // before it exits.
        if (p.waitFor() != 0) {
          throw new BuildException(String.format("Unable to retrieve directory names from P4: %s exited with %d", this.p4Executable, p.exitValue()));
        }
        return subdirNames;
      } finally {
        IOUtils.closeQuietly(reader);
      }
    } catch (final IOException | InterruptedException e) {
      throw new BuildException(String.format("Unable to retrieve directory names from P4: %s", e.getMessage()), e);
    }
  }

  private Set<String> retrieveSubDirectoryNamesFromFileSystem() {
    final File[] subDirectories = new File(this.parentDir).listFiles(new FileFilter() {
      @Override
      public boolean accept(final File pathname) {
        return pathname.isDirectory();
      }
    });
    // listFiles returns null when the path is not a directory or cannot be read, and the build
    // fails here in either case.
    if (subDirectories == null) {
      throw new BuildException("parentDir is not a directory: " + this.parentDir);
    }
    final Set<String> subdirNames = new HashSet<String>();
    for (final File subDirectory : subDirectories) {
      subdirNames.add(subDirectory.getName());
    }
    log("Directories found in the filesystem: " + subdirNames, Project.MSG_DEBUG);
    return subdirNames;
  }
}
