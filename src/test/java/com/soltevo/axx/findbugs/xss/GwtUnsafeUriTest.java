/*
 * Runs SpotBugs with only the GwtUnsafeUri detector over the compiled UriSamples class and checks
 * which methods it reports. The plug-in is packed from the test class path into a jar, and
 * SpotBugs writes its findings as XML. The test reads them back and reduces each finding to its
 * bug type, method and start line, sorted.
 */
package com.soltevo.axx.findbugs.xss;

import static org.junit.Assert.assertEquals;

import com.google.gwt.dom.client.AnchorElement;
import com.soltevo.axx.findbugs.xss.client.UriSamples;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.FindBugs2;
import edu.umd.cs.findbugs.SortedBugCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.zip.ZipUtil;

public class GwtUnsafeUriTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsUnsafeUrisInGwtClientCode() throws Exception {
        // the plug-in jar as `mvn package` makes it: the classes with findbugs.xml and messages.xml at its root
        File plugin = tmp.newFile("plugin.jar");
        // Packs the whole class-path root that holds GwtUnsafeUri, so every class and descriptor
        // under it lands at the jar's root.
        ZipUtil.pack(location(GwtUnsafeUri.class), plugin);
        File xml = tmp.newFile("bugs.xml");
        // GWT's classes go on the aux class path so calls into them resolve without being
        // analyzed; -onlyAnalyze keeps the findings to the samples' package.
        FindBugs2.main(new String[] {"-quiet", "-pluginList", plugin.getPath(), "-visitors", "GwtUnsafeUri",
                "-auxclasspath", location(AnchorElement.class).getPath(), "-xml", "-output", xml.getPath(),
                "-onlyAnalyze", UriSamples.class.getPackage().getName() + ".*", location(UriSamples.class).getPath()});

        SortedBugCollection bugs = new SortedBugCollection();
        bugs.readXML(xml);
        List<String> found = new ArrayList<String>();
        for (BugInstance bug : bugs) {
            found.add(bug.getType() + " " + bug.getPrimaryMethod().getMethodName() + ":"
                    + bug.getPrimarySourceLineAnnotation().getStartLine());
        }
        Collections.sort(found);
        // The numbers are source lines in UriSamples, so moving its code changes them; the safe
        // method must yield no finding.
        assertEquals(Arrays.asList("XSS_UNSAFE_URI anchor:17", "XSS_UNSAFE_URI audio:25", "XSS_UNSAFE_URI image:21",
                "XSS_UNSAFE_URI__CONSTANT notConstant:29"), found);
    }

    /**
     * The class-path entry the class was loaded from, turned into a file through its URI.
     */
    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
