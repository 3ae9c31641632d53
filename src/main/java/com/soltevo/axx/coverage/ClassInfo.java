package com.soltevo.axx.coverage;

import java.io.PrintWriter;
import java.util.List;

/**
 * One class of a coverage report, with its line and branch rates as they were read.
 */
public class ClassInfo {
  private static final String RULE = "=====================================================================================";
  private static final String ROW_FORMAT = "%-60s %12s %12s%n";

  private String name;
  private String lineRate;
  private String branchRate;

  public ClassInfo withName(final String name) {
    this.name = name;
    return this;
  }

  public ClassInfo withLineRate(final String lineRate) {
    this.lineRate = lineRate;
    return this;
  }

  public ClassInfo withBranchRate(final String branchRate) {
    this.branchRate = branchRate;
    return this;
  }

  /**
   * Prints the classes in the format that {@link ModifiedJavaCoverageReportConsolidator} reads.
   */
  public static void printCoverageReport(final List<ClassInfo> classInfos, final PrintWriter writer) {
    if (classInfos.isEmpty()) {
      writer.println("No classes to display for module.");
      return;
    }
    writer.println(RULE);
    writer.printf(ROW_FORMAT, "Class Name", "Line-Rate", "Branch-Rate");
    writer.println(RULE);
    for (final ClassInfo classInfo : classInfos) {
      writer.printf(ROW_FORMAT, classInfo.name, classInfo.lineRate, classInfo.branchRate);
    }
    writer.println(RULE);
  }
}
