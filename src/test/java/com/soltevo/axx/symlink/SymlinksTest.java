/*
 * Tests the createsymlinks and deletesymlinks tasks through a project based at the temp root. Each
 * test starts with an empty lib folder that the filesets scan. createsymlinks is expected to
 * replace a jar with a link to ../modules/<module>/target/package when that directory exists. The
 * module is the jar name, minus "-version" when a version is given. deletesymlinks is expected to
 * remove only links, whether they point at a file, at a directory or at nothing, and to leave link
 * targets and regular files alone. Both tasks must reject a call without a fileset.
 */
package com.soltevo.axx.symlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymlinksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public BuildFileRule rule = new BuildFileRule();

	/**
	 * The lib folder is recreated for each test by the Before method.
	 */
	private Path lib;


	@Before
	public void configure() throws Exception {
		lib = tmp.newFolder("lib").toPath();
		final File build = tmp.newFile("build.xml");
		// destinationpath '../modules' is relative and is stored in the link as written, so it
		// resolves from lib. The proc target uses an absolute destination and a fileset under
		// /proc/self, and the last two targets have no fileset.
		Files.writeString(build.toPath(), "<project><taskdef name='createsymlinks' classname='" + CreateSymlinks.class.getName()
				+ "'/><taskdef name='deletesymlinks' classname='" + DeleteSymlinks.class.getName() + "'/>"
				+ "<target name='create'><createsymlinks destinationpath='../modules' version='1.0'><fileset dir='lib'/></createsymlinks></target>"
				+ "<target name='create-unversioned'><createsymlinks destinationpath='../modules'><fileset dir='lib'/></createsymlinks></target>"
				+ "<target name='create-proc'><createsymlinks destinationpath='${basedir}/modules'><fileset dir='/proc/self' includes='comm'/></createsymlinks></target>"
				+ "<target name='delete'><deletesymlinks><fileset dir='lib'/></deletesymlinks></target>"
				+ "<target name='create0'><createsymlinks/></target><target name='delete0'><deletesymlinks/></target></project>");
		rule.configureProject(build.getPath());
		rule.getProject().setBaseDir(tmp.getRoot());
	}


	@Test
	public void createReplacesJarsOfBuiltModulesByLinks() throws Exception {
		tmp.newFolder("modules", "a", "target", "package");
		Files.createFile(lib.resolve("a-1.0.jar"));
		Files.createFile(lib.resolve("b-1.0.jar"));
		rule.executeTarget("create");

		// The link text must equal the relative path, and following it must reach the package
		// directory.
		assertEquals(Paths.get("../modules/a/target/package"), Files.readSymbolicLink(lib.resolve("a-1.0.jar")));
		assertTrue(Files.isDirectory(lib.resolve("a-1.0.jar")));
		// b has no built module, so b-1.0.jar must stay a regular file; NOFOLLOW_LINKS rules out a
		// link to a file.
		assertTrue(Files.isRegularFile(lib.resolve("b-1.0.jar"), LinkOption.NOFOLLOW_LINKS));

		// without a version the name is kept whole, hyphens and all
		tmp.newFolder("modules", "my-module", "target", "package");
		Files.createFile(lib.resolve("my-module.jar"));
		// With no version, my-module.jar maps to the module my-module.
		rule.executeTarget("create-unversioned");
		assertEquals(Paths.get("../modules/my-module/target/package"), Files.readSymbolicLink(lib.resolve("my-module.jar")));
	}


	@Test
	public void createFailsWhenTheLinkCannotBeMade() throws Exception {
		// a file under /proc can't be replaced, not even by root, so ln fails
		tmp.newFolder("modules", "comm", "target", "package");
		final BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget("create-proc"));
		// The message starts with the source path and an arrow, followed by the destination.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create symlink /proc/self/comm -> "));
	}


	@Test
	public void deleteRemovesLinksOnly() throws Exception {
		final Path linked = tmp.newFolder("package").toPath();
		Files.createFile(linked.resolve("X.class"));
		Files.createFile(lib.resolve("real.jar"));
		// The links point at a regular file, at a directory and at nothing, covering all three
		// kinds the delete target must remove.
		Files.createSymbolicLink(lib.resolve("file.jar"), Paths.get("real.jar"));
		Files.createSymbolicLink(lib.resolve("dir.jar"), Paths.get("../package"));
		Files.createSymbolicLink(lib.resolve("dangling.jar"), Paths.get("../missing"));
		rule.executeTarget("delete");

		// Only the regular file remains, so every link was removed, including the dangling one.
		assertEquals(Arrays.asList("real.jar"), Arrays.asList(lib.toFile().list()));
		// The directory behind dir.jar keeps its contents, so deletion did not follow the link.
		assertTrue(Files.exists(linked.resolve("X.class")));
	}


	@Test
	public void failWithoutFileset() {
		for (final String target : new String[] { "create0", "delete0" }) {
			final BuildException e = assertThrows(BuildException.class, () -> rule.executeTarget(target));
			// Both tasks must give the same message when no fileset is nested.
			assertEquals("at least one nested fileset should be provided", e.getMessage());
		}
	}
}
