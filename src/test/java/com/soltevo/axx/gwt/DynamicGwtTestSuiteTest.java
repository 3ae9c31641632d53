/*
 * Tests a suite class that reads a properties file named by the gwt.test.include.file system
 * property. The file's test.files key lists source paths, and the suite keeps only the concrete,
 * non-ignored GWTTestCase classes among them. include writes such a file and sets the property.
 * clear removes the property after each test so it cannot leak into the next one.
 */
package com.soltevo.axx.gwt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

/** JUnit builds the suite from suite(); this class is the plain (non-GWT) one listed. */
public class DynamicGwtTestSuiteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("gwt.test.include.file");
    }

    @Test
    public void holdsConcreteGwtTestCasesOnly() throws Exception {
        String dir = "com/soltevo/axx/gwt/";
        // Four paths are listed: one concrete GWT test, one abstract, one ignored and this plain
        // JUnit class; only the first should stay.
        include("test.files=" + dir + "GwtSample.java," + dir + "AbstractGwtSample.java,"
            + dir + "IgnoredGwtSample.java," + dir + "DynamicGwtTestSuiteTest.java");
        Description suite = Request.aClass(DynamicGwtTestSuite.class).getRunner().getDescription();
        // A test count of 1 is GwtSample's single inherited testSample.
        assertEquals(1, suite.testCount());
        assertEquals("[com.soltevo.axx.gwt.GwtSample]", suite.getChildren().get(0).getChildren().toString());
    }

    @Test
    public void failsWithoutFileOrProperty() throws Exception {
        // Only the start of the message is compared: 32 is the length of "Expected
        // 'gwt.test.include.file'".
        assertEquals("Expected 'gwt.test.include.file'", failure().substring(0, 32));
        File file = include("other=x");
        // 40 is the length of the text around the path: "Expected " has 9 characters and " to
        // contain a single test.files" has 31.
        assertEquals("Expected " + file + " to contain a single test.files", failure().substring(0, 40 + file.getPath().length()));
    }

    private File include(String content) throws Exception {
        File file = tmp.newFile("include.properties");
        FileUtils.writeStringToFile(file, content, UTF_8);
        System.setProperty("gwt.test.include.file", file.getPath());
        return file;
    }

    private static String failure() {
        // Running the suite makes JUnit report the suite's construction error as its first
        // failure.
        return new JUnitCore().run(DynamicGwtTestSuite.class).getFailures().get(0).getMessage();
    }
}
