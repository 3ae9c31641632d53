package com.soltevo.axx.parallel.junit;

import com.soltevo.axx.parallel.IOHelper;
import com.soltevo.axx.parallel.ParallelAntExecutor;
import com.soltevo.axx.parallel.UnitFailureException;
import com.soltevo.common.util.ClassUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;

/**
 * An Ant task that divides the test list into batches and runs the batches in parallel. Pass/fail info is accumulated
 * for each batch. Results are displayed in a summary table. The batches are run through {@link ParallelAntExecutor}.
 */
@SuppressFBWarnings("DM_DEFAULT_ENCODING") // the test include file is written with the platform default encoding
public class ParallelJUnit extends Task {

    /** a regex/format pattern that detects the 'Running' line */
    private static final Pattern PATTERN_RUNNING = Pattern.compile("^.*Running (\\S+)$");

    /** a regex/format pattern that detects an uncaught exception in a thread */
    private static final Pattern PATTERN_EXCEPTION = Pattern.compile("Exception in thread");

    /** a regex/format pattern that detects the 'Tests run'/result lines */
    private static final Pattern PATTERN_RESULT = Pattern
            .compile("^.*Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+), (?:Skipped: (\\d+), )?Time elapsed: (.*)$");

    private final ParallelAntExecutor<Batch> parallelAntExecutor;

    /** the filesets of the files or directories containing the junit tests to run */
    private List<FileSet> buildFileSets = new ArrayList<FileSet>();

    private File reportsDir;
    private int minFilesPerBatch = 10;
    private String failureProperty;
    private boolean haltOnFailure;
    private List<Pattern> standaloneTestPatterns = new ArrayList<Pattern>();

    /**
     * A subclass of {@link com.soltevo.axx.parallel.ParallelAntExecutor.Unit} that represents a batch of
     * tests.
     */
    private class Batch implements ParallelAntExecutor.Unit {
        private final String name;
        private final List<String> testFileNames;
        private final boolean gwt;

        Batch(String name, List<String> testFileNames, boolean gwt) {
            this.name = name;
            this.testFileNames = testFileNames;
            this.gwt = gwt;
        }

        public List<String> getTestFileNames() {
            return testFileNames;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Map<String, String> getAdditionalAntProperties() {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("batch.name", getName());
            properties.put("test.gwtBatch", Boolean.toString(gwt));
            File testIncludeFile = new File(reportsDir, "tests-" + getName() + ".properties");
            properties.put("test.include.file", testIncludeFile.getAbsolutePath());

            Properties testFilesProperties = new Properties();
            testFilesProperties.put("test.files", ParallelAntExecutor.join(getTestFileNames(), ","));
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(testIncludeFile);
                testFilesProperties.store(fileWriter, "Tests included in batch " + getName());
            } catch (IOException e) {
                throw new BuildException("Error writing testIncludeFile at " + testIncludeFile, e);
            }finally {
                if (fileWriter != null) {
                    try { fileWriter.close(); } catch (IOException e){}
                }
            }
            return properties;
        }

        @Override
        public File getProcessWorkingDirectory() {
            return getProject().getBaseDir();
        }

        @Override
        public File getOutputFile() {
            return new File(getProcessWorkingDirectory(),
                    String.format("target%sant-%s-%s.log", System.getProperty("file.separator"), getTarget(), name));
        }

        @Override
        public boolean isReady(Map<String, ParallelAntExecutor.UnitState> unitStates) {
            return true;
        }
    }

    /**
     * Gather the information on test results as they complete. Pass/fail totals are accumulated so they can be displayed
     * in a summary once the batches complete. The tests with failures or errors and the batches with exceptions are
     * kept so they can be reported.
     */
    private class TestResultGatherer implements ParallelAntExecutor.UnitLineCallback<Batch> {
        private int totalRun;
        private int totalFailures;
        private int totalErrors;
        private int totalSkips;
        private final Map<Batch, List<TestResult>> testResults = new HashMap<Batch, List<TestResult>>();
        private final List<TestResult> testResultsWithFailuresOrErrors = new ArrayList<TestResult>();
        private final Set<Batch> batchesWithExceptions = new HashSet<Batch>();

        /**
         * This will be called by several threads simultaneously. Synchronized to ensure only one thread at a time
         * updates shared totals.
         */
        @Override
        public synchronized void processLine(Batch batch, String line) {
            getProject().log(batch.name + " " + line, Project.MSG_DEBUG);

            List<TestResult> testResultsForUnit = testResults.get(batch);
            Matcher runningMatcher = PATTERN_RUNNING.matcher(line);
            if (runningMatcher.find()) {
                // Each occurrence of the "Running" line starts recording a unit test.
                if (testResultsForUnit == null) {
                    testResultsForUnit = new ArrayList<TestResult>();
                    testResults.put(batch, testResultsForUnit);
                }
                testResultsForUnit.add(new TestResult(runningMatcher.group(1)));
                return;
            }

            Matcher resultMatcher = PATTERN_RESULT.matcher(line);
            if (resultMatcher.find()) {
                // Every time a "Tests run:"/results line is seen we can record it because the most recent
                // 'Running' line should hold the info for the latest test. There should be one 'running' line followed
                // by one result line. But if the test was re-run after failure there may be two 'runnings' without a
                // 'results' line in between. Ensuring every 'runnings' has a 'results' means the most recent 'runnings'
                // will be the one to hold the result.
                TestResult lastResult = testResultsForUnit.get(testResultsForUnit.size() - 1);
                lastResult.recordResult(Integer.parseInt(resultMatcher.group(1)),
                        Integer.parseInt(resultMatcher.group(2)), Integer.parseInt(resultMatcher.group(3)),
                        resultMatcher.group(4) == null ? 0 : Integer.parseInt(resultMatcher.group(4)),
                        resultMatcher.group(5));
                totalRun += lastResult.testsRun;
                totalFailures += lastResult.failures;
                totalErrors += lastResult.errors;
                totalSkips += lastResult.skips;
                if (lastResult.failures > 0 || lastResult.errors > 0) {
                    testResultsWithFailuresOrErrors.add(lastResult);
                }
                printTestResult(lastResult);
            }

            Matcher exceptionMatcher = PATTERN_EXCEPTION.matcher(line);
            if (exceptionMatcher.find()) {
                batchesWithExceptions.add(batch);
                return;
            }
        }

        public synchronized int getTotalRun() {
            return totalRun;
        }

        public synchronized int getTotalFailures() {
            return totalFailures;
        }

        public synchronized int getTotalErrors() {
            return totalErrors;
        }

        public synchronized int getTotalSkips() {
            return totalSkips;
        }

        public synchronized List<TestResult> getTestResultsWithFailuresOrErrors() {
            return testResultsWithFailuresOrErrors;
        }

        public Set<Batch> getBatchesWithExceptions() {
            return batchesWithExceptions;
        }
    }

    /**
     * Stores combined information on the results from a unit test. Normally junit will output the results for a test
     * unit as one line once the test has completed.
     */
    private static class TestResult {

        private final String testName;
        private int testsRun;
        private int failures;
        private int errors;
        private int skips;
        private String elapsedTime;

        private TestResult(String testName) {
            this.testName = testName;
        }

        public void recordResult(int testsRun, int failures, int errors, int skips, String elapsedTime) {
            this.testsRun = testsRun;
            this.failures = failures;
            this.errors = errors;
            this.skips = skips;
            this.elapsedTime = elapsedTime;
        }
    }

    public ParallelJUnit() {
        parallelAntExecutor = new ParallelAntExecutor<Batch>();
        parallelAntExecutor.setUnitTypeName("BATCH");
        parallelAntExecutor.setRepeatFirstFailure(false);
        parallelAntExecutor.setVerbose(ParallelAntExecutor.VerbosityLevel.NONE.name());
        setMaxThreads(5);
    }

    public void addFileset(FileSet buildFiles) {
        buildFileSets.add(buildFiles);
    }

    public void addPropertyset(PropertySet propertySet) {
        parallelAntExecutor.addPropertyset(propertySet);
    }

    public void addProperty(Property property) {
        parallelAntExecutor.addProperty(property);
    }

    public String getTarget() {
        return parallelAntExecutor.getTarget();
    }

    public void setTarget(String target) {
        parallelAntExecutor.setTarget(target);
    }

    public void setKeepLogs(boolean keepLogs) {
        parallelAntExecutor.setKeepLogs(keepLogs);
    }

    public void setRehostCommandPath(String rehostCommandPath) {
        parallelAntExecutor.setRehostCommandPath(rehostCommandPath);
    }

    public void setHostPattern(String hostPattern) {
        parallelAntExecutor.setHostPattern(hostPattern);
    }

    public void setMinFilesPerBatch(int minFilesPerBatch) {
        this.minFilesPerBatch = minFilesPerBatch;
    }

    public final void setMaxThreads(int maxThreads) {
        parallelAntExecutor.setMaxThreads(maxThreads);
    }

    public void setReportsDir(File reportsDir) {
        this.reportsDir = reportsDir;
    }

    public void setRepeatFirstFailure(boolean repeatFirstFailure) {
        parallelAntExecutor.setRepeatFirstFailure(repeatFirstFailure);
    }

    public void setRunLocally(boolean runLocally) {
        parallelAntExecutor.setRunLocally(runLocally);
    }

    public void setFailureProperty(String failureProperty) {
        this.failureProperty = failureProperty;
    }

    public void setHaltOnFailure(boolean haltOnFailure) {
        this.haltOnFailure = haltOnFailure;
    }

    /** standaloneTests is a comma separated list of regex for the tests that should be run alone */
    public void setStandaloneTests(String standaloneTests) {
        standaloneTestPatterns.clear();
        for (String standAloneTestRegex : standaloneTests.split(",")) {
            if (!standAloneTestRegex.trim().isEmpty()) {
                standaloneTestPatterns.add(Pattern.compile(standAloneTestRegex));
            }
        }
    }

    @Override
    public void setProject(Project project) {
        super.setProject(project);
        parallelAntExecutor.setProject(project);
    }

    public void execute() {
        if (buildFileSets.isEmpty()) {
            throw new BuildException("at least one nested fileset should be provided");
        }
        List<Batch> batches = buildBatches();
        TestResultGatherer testResultGatherer = new TestResultGatherer();
        int testCount = getTestCount(batches);
        getProject().log(String.format("%n          Tests:  %3d%n        Batches:  %3d%n        Threads:  %3d%n"
                + "           Host: %s%n%n",
                testCount, batches.size(), parallelAntExecutor.getActualMaxThreads(batches),
                parallelAntExecutor.isRunLocally() ? "local" : "remote"));
        printTestTableHeader();
        try {
            parallelAntExecutor.execute(batches, testResultGatherer);
            printTestTableFooter(testResultGatherer.getTotalRun(), testResultGatherer.getTotalFailures(),
                    testResultGatherer.getTotalErrors(), testResultGatherer.getTotalSkips());
        } catch (UnitFailureException e) {
            // UnitFailureException is thrown if there were errors OR exceptions
            printTestTableFooter(testResultGatherer.getTotalRun(), testResultGatherer.getTotalFailures(),
                    testResultGatherer.getTotalErrors(), testResultGatherer.getTotalSkips());
            if (failureProperty != null) {
                getProject().setProperty(failureProperty, "true");
            }

            Formatter errorMessage = new Formatter(new StringBuilder());
            if (!testResultGatherer.getBatchesWithExceptions().isEmpty()) {
                errorMessage.format("%d batch(es) had an unexpected exception.%n%n",
                        testResultGatherer.getBatchesWithExceptions().size());
                if (printBatchExceptions(testResultGatherer.getBatchesWithExceptions())) {
                    errorMessage.format("The output of the first batch to fail has been displayed.%n%n");
                }
            }
            if (!testResultGatherer.getTestResultsWithFailuresOrErrors().isEmpty()) {
                errorMessage.format("%d unit test(s) had failures or errors.%n%n",
                        testResultGatherer.getTestResultsWithFailuresOrErrors().size());
                if (printFailuresAndErrors(testResultGatherer.getTestResultsWithFailuresOrErrors())) {
                    errorMessage.format("The output of the first unit test to fail has been displayed.");
                }
            }
            if (haltOnFailure) {
                throw new UnitFailureException(errorMessage.out().toString(), e);
            } else {
                getProject().log(errorMessage.out().toString(), Project.MSG_ERR);
            }
        }
    }

    private int getTestCount(List<Batch> batches) {
        int testCount = 0;
        for (Batch batch : batches) {
            testCount += batch.getTestFileNames().size();
        }
        return testCount;
    }

    /** printTestTableHeader outputs the header for the table of test results that is gathered as each test new test runs */
    private void printTestTableHeader() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println();
        printWriter.println("=====================================================================================");
        printWriter.println(String.format("%-56s%3s%5s%4s%5s%12s", "TEST", "RUN", "FAIL", "ERR", "SKIP", "DURATION"));
        getProject().log(stringWriter.toString(), Project.MSG_INFO);
    }

    /** printTestResult outputs a line showing the results for a single test */
    private void printTestResult(TestResult testResult) {
        getProject().log(String.format("%-56s%3d%5s%4s%5s%12s",
                ClassUtils.extractUnqualifiedClassName(testResult.testName),
                testResult.testsRun,
                testResult.failures == 0 ? "" : testResult.failures,
                testResult.errors == 0 ? "" : testResult.errors,
                testResult.skips == 0 ? "" : testResult.skips,
                testResult.elapsedTime),
                Project.MSG_INFO);
    }

    /** printTestTableFooter outputs the footer/totals for the table of test results once all tests have been run */
    private void printTestTableFooter(int totalRun, int totalFailures, int totalErrors, int totalSkips) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println("-------------------------------------------------------------------------------------");
        printWriter.println(String.format("%-56s%3d%5s%4s%5s",
                "TOTAL", totalRun, totalFailures == 0 ? "" : totalFailures, totalErrors == 0 ? "" : totalErrors,
                totalSkips == 0 ? "" : totalSkips));
        printWriter.println("=====================================================================================");
        getProject().log(stringWriter.toString(), Project.MSG_INFO);
    }

    /**
     * Output the names of the batches that had exceptions and the files holding their output. Also output the
     * output of the first failed batch as the cause of the exception might be seen in that output.
     *
     * @param batchesWithExceptions the batches that had exceptions
     * @return <code>true</code> if the output from the first batch to fail with exceptions has been output
     */
    private boolean printBatchExceptions(Set<Batch> batchesWithExceptions) {
        if (!batchesWithExceptions.isEmpty()) {
            List<File> batchOutputFiles = new ArrayList<File>();
            getProject().log("The following batches had exceptions:", Project.MSG_INFO);
            for (Batch batchWithException : batchesWithExceptions) {
                getProject().log(batchWithException.getName(), Project.MSG_INFO);
                if (batchWithException.getOutputFile().exists()) {
                    batchOutputFiles.add(batchWithException.getOutputFile());
                }
            }
            if (!batchOutputFiles.isEmpty()) {
                getProject().log("\nThe batch exceptions can be seen in the following files:", Project.MSG_INFO);
                for (File batchOutputFile : batchOutputFiles) {
                    getProject().log(batchOutputFile.getAbsolutePath(), Project.MSG_INFO);
                }

                getProject().log("\nResults of first failed batch:", Project.MSG_INFO);
                IOHelper.readFile(batchOutputFiles.get(0),
                        new IOHelper.ProjectLoggerCallback(getProject(), Project.MSG_INFO));
                return true;
            }
        }
        return false;
    }

    /**
     * Output the failures and the errors for the test results supplied. Also output the "plain" report for the first
     * failed tests as possible cause of the failure is likely to be seen in that output.
     *
     * @param resultsWithFailuresOrErrors the test results that had failures or errors
     * @return <code>true</code> if the output from the first unit test to fail has been output
     */
    private boolean printFailuresAndErrors(List<TestResult> resultsWithFailuresOrErrors) {
        if (!resultsWithFailuresOrErrors.isEmpty()) {
            List<File> plainReportFiles = new ArrayList<File>();
            getProject().log("The following tests had failures or errors:", Project.MSG_INFO);
            for (TestResult resultWithFailuresOrErrors : resultsWithFailuresOrErrors) {
                getProject().log(resultWithFailuresOrErrors.testName, Project.MSG_INFO);
                if (reportsDir != null) {
                    File plainReport = new File(reportsDir, "TEST-" + resultWithFailuresOrErrors.testName + ".txt");
                    if (plainReport.exists()) {
                        plainReportFiles.add(plainReport);
                    }
                }
            }
            if (!plainReportFiles.isEmpty()) {
                getProject().log("\nThe failures and errors can be seen in the following files:", Project.MSG_INFO);
                for (File plainReportFile : plainReportFiles) {
                    getProject().log(plainReportFile.getAbsolutePath(), Project.MSG_INFO);
                }

                getProject().log("\nResults of first failed test:", Project.MSG_INFO);
                IOHelper.readFile(plainReportFiles.get(0),
                        new IOHelper.ProjectLoggerCallback(getProject(), Project.MSG_INFO));
                return true;
            }
        }
        return false;
    }

    private List<Batch> buildBatches() {
        List<Batch> batches = new ArrayList<Batch>();
        for (FileSet fs : buildFileSets) {
            DirectoryScanner scanner = fs.getDirectoryScanner(getProject());
            List<String> includedFiles = new ArrayList<String>(Arrays.asList(scanner.getIncludedFiles()));

            Iterator<String> iter = includedFiles.iterator();
            while (iter.hasNext()) {
                String includedFile = iter.next();
                for (Pattern standaloneTestPattern : standaloneTestPatterns) {
                    if (standaloneTestPattern.matcher(includedFile).find()) {
                        batches.add(new Batch(String.format("B%02d[%02d-%02d]",
                                batches.size(), batches.size(), batches.size()),
                                Collections.singletonList(includedFile),
                                isGwtFileSet(fs)));
                        iter.remove();
                        break;
                    }
                }
            }
            int standaloneBatches = batches.size();

            if (!includedFiles.isEmpty()) {

                int numberOfBatches = isGwtFileSet(fs) ? 1 : (includedFiles.size() / minFilesPerBatch);
                int[] batchSizes;
                if (numberOfBatches == 0) {
                    batchSizes = new int[] { includedFiles.size() };
                } else {
                    batchSizes = new int[numberOfBatches];
                    Arrays.fill(batchSizes, includedFiles.size() / numberOfBatches);
                    int remainder = includedFiles.size() % numberOfBatches;
                    int batchIndex = 0;
                    while (remainder > 0) {
                        batchSizes[batchIndex]++;
                        remainder--;
                        batchIndex = (batchIndex + 1) % numberOfBatches;
                    }
                }

                int currentFileIndex = 0;
                for (int batchSize : batchSizes) {
                    int endFileIndex = currentFileIndex + batchSize;
                    batches.add(new Batch(String.format("B%02d[%02d-%02d]",
                            batches.size(),
                            standaloneBatches + currentFileIndex, standaloneBatches + endFileIndex - 1),
                            includedFiles.subList(currentFileIndex, endFileIndex),
                            isGwtFileSet(fs)));
                    currentFileIndex = endFileIndex;
                }
            }
        }
        return batches;
    }

    private boolean isGwtFileSet(FileSet fs) {
        return "gwt".equals(fs.getDescription());
    }

}
