/*
 * Checks that the newmodule task creates modules/demo under the project base directory. The new
 * module must hold a fixed set of files, with every ${MODULENAME} placeholder filled and the
 * current year in build.xml, and a separately launched Ant must compile a source placed in it. The
 * task must also refuse a directory that already exists or cannot be created. configure writes a
 * one-target project and sets its base directory, and each test runs that target.
 */
package com.soltevo.axx.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NewModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public BuildFileRule rule = new BuildFileRule();


	/**
	 * The base directory is set to the temp root so modules/demo is created there.
	 */
	private void configure() throws IOException {
		final File build = new File(tmp.getRoot(), "build.xml");
		Files.writeString(build.toPath(), "<project><taskdef name='newmodule' classname='" + NewModule.class.getName()
				+ "'/><target name='t'><newmodule module='demo'/></target></project>");
		rule.configureProject(build.getPath());
		rule.getProject().setBaseDir(tmp.getRoot());
	}


	@Test
	public void createsModuleThatAntCompiles() throws Exception {
		configure();
		rule.executeTarget("t");

		final File module = new File(tmp.getRoot(), "modules/demo");
		final String[] names = module.list();
		// File.list gives no defined order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertEquals(Arrays.asList(".checkstyle", ".classpath", ".p4ignore", ".pmd", ".project", "build-module.properties",
				"build.xml", "ivy.xml"), Arrays.asList(names));
		for (final String name : names) {
			assertFalse(name, Files.readString(new File(module, name).toPath()).contains("${MODULENAME}"));
		}
		final String buildXml = Files.readString(new File(module, "build.xml").toPath());
		assertTrue(buildXml.contains("name=\"demo\""));
		assertTrue(buildXml.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

		final File source = new File(module, "src/main/java/p/A.java");
		assertTrue(source.getParentFile().mkdirs());
		Files.writeString(source.toPath(), "package p; public class A {}");
		// ant.home must be set as a system property; -q keeps the child build quiet and inheritIO
		// shows its output in the test log.
		final Process ant = new ProcessBuilder(System.getProperty("ant.home") + "/bin/ant", "-q").directory(module)
				.inheritIO().start();
		assertEquals(0, ant.waitFor());
		assertTrue(new File(module, "target/package/p/A.class").isFile());

		// A second run on the same base directory finds modules/demo already present.
		final BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget("t"));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Module directory already exists"));
	}


	@Test
	public void failsWhenDirectoryCannotBeCreated() throws Exception {
		// A regular file named modules blocks creating the modules directory beneath it.
		tmp.newFile("modules");
		configure();
		final BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget("t"));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot create directory"));
	}
}
