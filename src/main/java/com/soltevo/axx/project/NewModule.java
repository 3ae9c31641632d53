/*
 * Creates a new module directory at modules/<module> under the project's basedir and fills it by
 * copying a fixed list of text resources from the classpath, replacing ${KEY} placeholders line by
 * line. execute builds the placeholder map from the module name and the current year, resolves the
 * target directory, and passes both to extractResources. That method refuses an existing
 * directory, creates it, and copies each resource under its own name with any trailing ".template"
 * removed.
 */
package com.soltevo.axx.project;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

/**
 * Task to create a new module. Creates a new directory named after the module,
 * and creates all files required to build the module. These files are currently:
 * <ul>
 * <li>.checkstyle</li>
 * <li>.classpath</li>
 * <li>.p4ignore</li>
 * <li>.pmd</li>
 * <li>.project</li>
 * <li>build.xml</li>
 * <li>build-module.properties</li>
 * <li>ivy.xml</li>
 * </ul>
 */
public class NewModule extends Task {

	private static final String RESOURCE_PATH = "/com/soltevo/axx/project/";
	/**
	 * List order is the order in which files are written; entries ending in ".template" lose that
	 * suffix in the target, the others keep their names.
	 */
	private static final List<String> RESOURCES = ImmutableList.of(//
			RESOURCE_PATH + ".checkstyle.template", //
			RESOURCE_PATH + ".classpath.template", //
			RESOURCE_PATH + ".p4ignore", //
			RESOURCE_PATH + ".pmd.template", //
			RESOURCE_PATH + ".project.template", //
			RESOURCE_PATH + "build.xml", //
			RESOURCE_PATH + "build-module.properties", //
			RESOURCE_PATH + "ivy.xml"//
	);

	/**
	 * With no module set, the target is the modules directory itself, so execution fails if that
	 * directory already exists.
	 */
	private String module = "";


	/**
	 * Set the module name.
	 *
	 * @param module The name of the new module.
	 */
	public void setModule(final String module) {
		this.module = module;
	}


	@Override
	public void execute() {
		// Built on each execution, so the year is read when the task runs.
		final Map<String, String> propertyReplacements = buildPropertyReplacements();
		extractResources(RESOURCES, new File(PropertyHelper.getProperty(getProject(), "basedir") + File.separator
				+ "modules" + File.separator + module), propertyReplacements);
	}


	private Map<String, String> buildPropertyReplacements() {
		return ImmutableMap.of("MODULENAME", module, "COPYRIGHTYEAR",
				Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
	}


	private void extractResources(final List<String> resourcesInClasspath, final File targetDirectory,
			final Map<String, String> propertyReplacements) {
		// An existing directory is rejected, so no file already in place can be overwritten.
		if (targetDirectory.exists()) {
			throw new BuildException("Module directory already exists " + targetDirectory);
		} else if (!targetDirectory.mkdirs() && (!targetDirectory.exists() || !targetDirectory.isDirectory())) {
			throw new BuildException("Cannot create directory " + targetDirectory);
		} else {
			for (final String resource : resourcesInClasspath) {
				final Closer closer = Closer.create();
				// The name is the text after the last slash, with a final ".template" cut off,
				// e.g. ".../.pmd.template" becomes ".pmd" while ".../build.xml" stays "build.xml".
				File resourceFile = new File(targetDirectory, resource.substring(resource.lastIndexOf('/') + 1).replaceFirst("\\.template$", ""));

				try {
					final InputStream resourceStream = getClass().getResourceAsStream(resource);
					// A missing resource stops the task, leaving any files already written in the
					// new directory.
					if (resourceStream == null) {
						throw new BuildException("AXX ERROR: Cannot get resource \"" + resource + "\" from AXX jar file.");
					}
					final BufferedReader reader = closer.register(new BufferedReader(new InputStreamReader(
							resourceStream, Charset.defaultCharset())));

					// The writer creates or truncates the target file; println ends each line with
					// the platform line separator, whatever the resource used.
					final PrintWriter writer = closer.register(new PrintWriter(resourceFile, Charset.defaultCharset().name()));
					String line;
					while (null != (line = reader.readLine())) {
						for (final Map.Entry<String, String> entry : propertyReplacements.entrySet()) {
							// Replacement is literal, not a regular expression, and covers every
							// occurrence of the placeholder on the line.
							line = line.replace("${" + entry.getKey() + "}", entry.getValue());
						}

						writer.println(line);
					}
				} catch (final Exception e) {
					Throwables.propagate(e);
				} finally {
					try {
						// The Closer closes the writer and then the reader, in reverse order of
						// registration, even when copying failed.
						closer.close();
					} catch (final IOException e) {
						Throwables.propagate(e);
					}
				}
			}
		}
	}
}
