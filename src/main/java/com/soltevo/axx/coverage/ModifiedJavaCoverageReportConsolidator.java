/*
 * Ant task that merges plain-text coverage reports into one report in the build log. Nested
 * filesets are collected through addFileset, and execute needs at least one of them. Each matched
 * file is read line by line, and banner lines, header lines and empty-module lines are skipped.
 * Every other line becomes a ClassInfo, and ClassInfo.printCoverageReport renders the whole list
 * once at the end.
 */
package com.soltevo.axx.coverage;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class ModifiedJavaCoverageReportConsolidator extends Task {
  /**
   * Filesets are scanned in the order they were added, so report lines keep that order in the
   * merged list.
   */
  private List<FileSet> reportFileSets = new ArrayList<FileSet>();
  
  public void addFileset(final FileSet ratesFileSet) {
    this.reportFileSets.add(ratesFileSet);
  }
  
  @Override
  public void execute() {
    if (this.reportFileSets.isEmpty()) {
      throw new BuildException("at least one nested fileset should be provided");
    }
    final List<ClassInfo> classInfos = Lists.newArrayList();
    for (final FileSet reportFileSet : this.reportFileSets) {
      final DirectoryScanner scanner = reportFileSet.getDirectoryScanner(this.getProject());
      for (final String reportFileName : scanner.getIncludedFiles()) {
        this.log(String.format("Coverage report file %s", reportFileName), Project.MSG_DEBUG);
        InputStream inputStream = null;
        try {
          inputStream = new BufferedInputStream(new FileInputStream(new File(scanner.getBasedir(), reportFileName)));
          // Decodes the report with the platform default charset.
          final LineIterator lineIterator = IOUtils.lineIterator(inputStream, Charset.defaultCharset().displayName());
          while (lineIterator.hasNext()) {
            final String inputLine = lineIterator.nextLine();
            // Any line matching none of these prefixes must parse, so an unexpected extra line
            // fails the whole build.
            if (inputLine.startsWith("=====") ||
                inputLine.startsWith("Class Name") ||
                inputLine.startsWith("No classes to display for module.")) {
              continue;
            }
            classInfos.add(this.buildClassInfo(inputLine));
          }
        } catch (final FileNotFoundException e) {
          throw new BuildException(e);
        } catch (IOException e) {
          throw new BuildException(e);
        } finally {
          // Runs even when parsing throws, so each report file is closed before the next one is
          // opened or the build aborts.
          IOUtils.closeQuietly(inputStream);
        }
      }
    }
    // The report is rendered in memory and logged as one info message.
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    ClassInfo.printCoverageReport(classInfos, printWriter);
    printWriter.flush();
    this.getProject().log(stringWriter.toString(), Project.MSG_INFO);
  }

  private ClassInfo buildClassInfo(String inputLine) {
    // "com.x.Foo 0.81 0.50" splits into three tokens. A blank line or a line with leading
    // whitespace yields an empty token, so the count check rejects it.
    final String[] columns = inputLine.split("\\s+");
    if (columns.length != 3) {
      throw new BuildException(String.format("coverage report line: \"%s\" should have exactly 3 tokens", inputLine));
    }
    return new ClassInfo().withName(columns[0]).withLineRate(columns[1]).withBranchRate(columns[2]);
  }
}
