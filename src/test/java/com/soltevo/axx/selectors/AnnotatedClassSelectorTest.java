/*
 * Tests the annotated selector inside an Ant fileset. setUp writes the runtime-retained annotation
 * p.Primary, a class ATest carrying it and a class BTest without it. It also writes a select
 * target that compiles them, jars the classes and unpacks the jar. That target stores in the
 * property selected the unpacked class files the selector accepts, given the jar as artifact, an
 * annotation name and a classpath. The jar and annotation properties have defaults set in setUp,
 * and a test overrides them to reach the error paths.
 */
package com.soltevo.axx.selectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatedClassSelectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public BuildFileRule rule = new BuildFileRule();

	@Before
	public void setUp() throws Exception {
		final File root = tmp.getRoot();
		// RUNTIME retention keeps the annotation visible to reflection on the loaded class.
		FileUtils.writeStringToFile(new File(root, "src/p/Primary.java"), "package p; @java.lang.annotation.Retention("
				+ "java.lang.annotation.RetentionPolicy.RUNTIME) public @interface Primary {}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(root, "src/p/ATest.java"), "package p; @Primary public class ATest {}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(root, "src/p/BTest.java"), "package p; public class BTest {}", StandardCharsets.UTF_8);
		final File buildFile = new File(root, "build.xml");
		// the jar is built, then unpacked, and the fileset over the unpacked classes selects by annotation
		FileUtils.writeStringToFile(buildFile, "<project name='m'><typedef name='annotated' classname='" + AnnotatedClassSelector.class.getName()
				+ "'/><target name='select'><mkdir dir='" + root + "/classes'/><javac srcdir='" + root + "/src' destdir='" + root + "/classes' includeantruntime='false'/>"
				+ "<jar destfile='" + root + "/module.jar' basedir='" + root + "/classes'/><unzip src='" + root + "/module.jar' dest='"
				+ root + "/unpacked'/><pathconvert property='selected' pathsep=','><fileset dir='" + root + "/unpacked' includes='**/*.class'>"
				+ "<annotated artifact='" + root + "/${jar}' annotation='${annotation}' classpath='" + root + "/lib'/></fileset>"
				+ "<mapper type='glob' from='" + root + "/unpacked/*' to='*'/></pathconvert></target></project>", StandardCharsets.UTF_8);
		// The build file uses absolute paths under the temp root throughout, so the project base
		// directory is not changed.
		rule.configureProject(buildFile.getPath());
		rule.getProject().setProperty("annotation", "p.Primary");
		rule.getProject().setProperty("jar", "module.jar");
	}

	@Test
	public void selectsExactlyTheClassesCarryingTheAnnotation() {
		rule.executeTarget("select");
		// Only ATest is selected: BTest lacks the annotation and Primary.class does not carry it.
		// The glob mapper strips the unpacked prefix, leaving a relative path.
		assertEquals("p/ATest.class", rule.getProject().getProperty("selected"));
	}

	@Test
	public void failsOnAMissingArtifactOrAnnotation() {
		// The artifact attribute is the temp root joined with ${jar}, so a missing jar shows up as
		// that full path in the message.
		rule.getProject().setProperty("jar", "missing.jar");
		assertEquals("Artifact file not found [" + tmp.getRoot() + "/missing.jar]",
				assertThrows(BuildException.class, () -> rule.executeTarget("select")).getMessage());
		// The jar is restored first so the next failure comes from the annotation alone.
		rule.getProject().setProperty("jar", "module.jar");
		rule.getProject().setProperty("annotation", "p.Missing");
		// The whole message must match exactly, ending after the project name m.
		assertEquals("Could not create annotation-class [p.Missing] for [m",
				assertThrows(BuildException.class, () -> rule.executeTarget("select")).getMessage());
	}
}
