/*
 * Checks through a real Ivy resolve that the conflict manager registered in the generated settings
 * lets a forced direct dependency settle a revision clash, and otherwise refuses the clash with
 * VerboseConflictException. Each test calls resolve, which writes four module descriptors and an
 * ivysettings.xml into the temporary folder. The settings register the manager by typedef, make it
 * the default and point a filesystem resolver at those files. Resolution starts from app's
 * descriptor, and the two tests differ only in the force attribute spliced into app's dependency
 * on x 1.0.
 */
package com.soltevo.axx.ivy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.ivy.Ivy;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** app -> x 1.0 and app -> y -> x 2.0, resolved by Ivy with the manager declared in ivysettings.xml. */
public class StrictWithForceConflictManagerTest {
    /**
     * A fresh folder per test holds the repository, the settings and the Ivy cache, so the two
     * resolutions never share cached metadata.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void forcedRevisionWins() throws Exception {
        // With force set, the default configuration must hold exactly x 1.0 and y 1.0, so the x
        // 2.0 that y asks for is evicted rather than refused.
        ResolveReport report = resolve(" force=\"true\"");
        // The problem messages serve as the assertion text, so a failed resolve shows Ivy's own
        // reasons.
        assertFalse(report.getAllProblemMessages().toString(), report.hasError());
        assertEquals("[o#x;1.0, o#y;1.0]", report.getConfigurationReport("default").getModuleRevisionIds().toString());
    }

    @Test
    public void conflictIsRefused() throws Exception {
        try {
            resolve("");
            // Reached only if resolve returned normally, which means the clash was not refused.
            fail();
        } catch (VerboseConflictException e) {
            // The regex accepts the two x revisions in either order, and (?s) lets the trailing .*
            // run over the multi-line detail after the parent module.
            assertTrue(e.getMessage(), e.getMessage().matches(
                "(?s)Conflict on dependencies \\[o#x;(1.0, o#x;2.0|2.0, o#x;1.0)\\] within parent module \\[o#app;1.0\\].*"));
        }
    }

    /**
     * force is either empty or an attribute with its own leading space, inserted verbatim into
     * app's x dependency.
     */
    private ResolveReport resolve(String force) throws Exception {
        File dir = tmp.getRoot();
        write("x-1.0", "x", "1.0", "");
        write("x-2.0", "x", "2.0", "");
        // y 1.0 pulls in x 2.0, which clashes with app's direct x 1.0 under the same parent.
        write("y-1.0", "y", "1.0", "<dependency org=\"o\" name=\"x\" rev=\"2.0\"/>");
        File app = write("app", "app", "1.0",
            "<dependency org=\"o\" name=\"x\" rev=\"1.0\"" + force + "/><dependency org=\"o\" name=\"y\" rev=\"1.0\"/>");
        File settings = new File(dir, "ivysettings.xml");
        FileUtils.writeStringToFile(settings, "<ivysettings>"
            + "<typedef name=\"strict-with-force\" classname=\"com.soltevo.axx.ivy.StrictWithForceConflictManager\"/>"
            + "<conflict-managers><strict-with-force name=\"strictWithForce\"/></conflict-managers>"
            + "<settings defaultResolver=\"repo\" defaultConflictManager=\"strictWithForce\"/>"
            + "<caches defaultCacheDir=\"" + dir + "/cache\"/>"
            + "<resolvers><filesystem name=\"repo\"><ivy pattern=\"" + dir + "/[module]-[revision].xml\"/></filesystem></resolvers>"
            + "</ivysettings>", UTF_8);
        // A new Ivy instance per call keeps one test's settings and resolve state out of the
        // other.
        Ivy ivy = Ivy.newInstance();
        ivy.configure(settings);
        return ivy.resolve(app.toURI().toURL(), new ResolveOptions());
    }

    private File write(String file, String module, String rev, String dependencies) throws Exception {
        File f = new File(tmp.getRoot(), file + ".xml");
        // The dependencies text is inserted raw, so callers must pass well-formed dependency
        // elements or an empty string.
        FileUtils.writeStringToFile(f, "<ivy-module version=\"2.0\"><info organisation=\"o\" module=\"" + module
            + "\" revision=\"" + rev + "\"/><publications/><dependencies>" + dependencies + "</dependencies></ivy-module>", UTF_8);
        return f;
    }
}
