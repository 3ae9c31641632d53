/*
 * Builds a JUnit 3 suite for GWT tests from an explicit list of source files rather than a
 * classpath scan. The system property gwt.test.include.file names a properties file whose
 * test.files entry holds comma-separated .java paths. Each path is turned into a class name and
 * loaded. The class is added only if it is a concrete, non-interface GWTTestCase subclass without
 * @Ignore.
 */
package com.soltevo.axx.gwt;

import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.junit.tools.GWTTestSuite;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Properties;

import junit.framework.TestSuite;

import org.junit.Ignore;

/**
 * Dynamically discovers all non-abstract GWT test case classes.
 */
@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class DynamicGwtTestSuite {
    private DynamicGwtTestSuite() {}

    /**
     * @return A test suite that runs all concrete GWTTestCase subclasses.
     */
    public static TestSuite suite() throws ClassNotFoundException {
        GWTTestSuite suite = new GWTTestSuite();

        String[] candidateTestClasses = getCandidateGwtTestFiles();

        for (String candidateTestClass : candidateTestClasses) {
            // Class.forName loads and initializes each listed class. A path that does not map to a
            // class on the classpath makes suite() fail with ClassNotFoundException instead of
            // being skipped.
            Class<?> candidateClass = Class.forName(classNameFromFilePath(candidateTestClass));
            if (GWTTestCase.class.isAssignableFrom(candidateClass) &&
                !Modifier.isAbstract(candidateClass.getModifiers()) &&
                !Modifier.isInterface(candidateClass.getModifiers()) &&
                !candidateClass.isAnnotationPresent(Ignore.class)
            ) {
                suite.addTestSuite(candidateClass.asSubclass(GWTTestCase.class));
            }
        }

        return suite;
    }

    /**
     * @return an array of strings representing paths to candidate GWT files
     */
    private static String[] getCandidateGwtTestFiles() {
        String gwtTestIncludeFileProperty = System.getProperty("gwt.test.include.file");

        if (gwtTestIncludeFileProperty == null) {
            throw new RuntimeException("Expected 'gwt.test.include.file' system property to be set to the name of a file containing a single test.files property whose value is a comma separated list of java file paths");
        }

        FileReader fileReader = null;

        try {
            fileReader = new FileReader(gwtTestIncludeFileProperty);
            Properties properties = new Properties();
            properties.load(fileReader);
            String gwtTestFilesProperty = properties.getProperty("test.files");
            if (gwtTestFilesProperty == null) {
                throw new RuntimeException("Expected " + gwtTestIncludeFileProperty +
                     " to contain a single test.files property whose value is a comma separated list of java file paths");
            }

            // split does not trim, so entries must have no spaces around the commas. For example,
            // "a/B.java, c/D.java" yields " c/D.java", whose class name then fails to load.
            return gwtTestFilesProperty.split(",");
        } catch (IOException e) {
            throw new RuntimeException("Error loading test.files property from " + gwtTestIncludeFileProperty, e);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    // Oh well, we tried.
                }
            }
        }
    }

    /**
     * @param gwtTestFile A slash or backslash separated file path representing a GWT test file to be compiled.
     * @return The class name corresponding to gwtTestFile.
     */
    private static String classNameFromFilePath(String gwtTestFile) {
        return gwtTestFile.replace(".java", "").replaceAll("[/\\\\]", ".");
    }
}
