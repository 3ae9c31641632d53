package com.soltevo.axx.selectors;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.soltevo.common.util.CollectionUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.selectors.BaseExtendSelector;

/**
 * Selector that selects all class-files with a given annotation from an
 * artifact (usually a module-jar containing business-logic).
 * <p />
 * E.g. is the selector configured to select classes with annotation
 * <tt>com.soltevo.test.annotations.PrimaryTest</tt> and the artifact
 * <tt>service-engine-1.0-SNAPSHOT.jar</tt> then a repository including the
 * following classes:
 * <ul>
 * <li>com.soltevo.engine.EngineServiceTest</li>
 * <li>com.soltevo.engine.InternalTest</li>
 * <li>com.soltevo.engine.ExternalTest</li>
 * </ul>
 * With one of those classes having the annotation <tt>PrimaryTest</tt>, the
 * selector would return a set of files containing only
 * <tt>com/soltevo/engine/EngineServiceTest.class</tt>
 * <p />
 * The artifact and annotation are resolved lazily when isSelected is invoked,
 * and the classloader is created there as well.
 */
public class AnnotatedClassSelector extends BaseExtendSelector {

	/** The artifact to select from. */
	private String artifact;

	/** The classpath to load artifact and annotation from. */
	private List<URL> classpath = new ArrayList<URL>();

	/** The annotation to select on. */
	private String annotation;

	/** The classloader that loads the classes. */
	private URLClassLoader classpathClassLoader;

	/** The annotation-class. */
	private Class<? extends Annotation> annotationClass;

	/**
	 * The selection function.
	 *
	 * @param basedir
	 *            the base directory the scan is being done from
	 * @param filename
	 *            the name of the file to check
	 * @param file
	 *            is a description for further information.
	 * @return whether the file should be selected or not
	 */
	@Override
	public boolean isSelected(final File basedir, final String filename, final File file) {
		validate();
		return doesClassFileHaveAnnotation(filename);
	}


	private boolean doesClassFileHaveAnnotation(final String filename) {
		initializeClasspathClassLoader();
		try {
			initializeAnnotationClassObject();
		} catch (final ClassNotFoundException exception) {
			throw new BuildException(new StringBuilder().append("Could not create annotation-class [")
					.append(this.annotation).append("]").append(" for [").append(this.getProject().getName()).toString(),
					exception);
		}

		try {
			final String filenameWithSystemPathSeparators = FilenameUtils.separatorsToSystem(filename);
			final String className = filenameWithSystemPathSeparators.substring(0,
					filenameWithSystemPathSeparators.lastIndexOf('.')).replace(File.separator, ".");
			final Class<?> clazz = this.classpathClassLoader.loadClass(className);
			return clazz.isAnnotationPresent(this.annotationClass);
		} catch (final ClassNotFoundException e) {
			throw new BuildException("Could not load class: " + filename, e);
		}
	}


	public void setClasspath(final String classpath) {
		final List<String> jars = Arrays.asList(classpath.split(File.pathSeparator));
		this.getProject().log(
				String.format("Found the following jars on the classpath: [%n%s%n]", Joiner.on(System.getProperty("line.separator")).join(jars)),
				Project.MSG_DEBUG);

		this.classpath = CollectionUtils.transformIntoList(jars, new Function<String, URL>() {

			/** {@inheritDoc} */
			@Override
			public URL apply(final String input) {
				try {
					return new File(input).toURI().toURL();
				} catch (final MalformedURLException e) {
					throw new BuildException("Could not resolve path [" + input + "] as URL.", e);
				}
			}
		});
	}


	public void setAnnotation(final String annotation) {
		this.annotation = annotation;
	}


	public void setArtifact(final String artifact) {
		this.artifact = artifact;
	}


	private void initializeClasspathClassLoader() {
		if (this.classpathClassLoader == null) {
			final File jarFile = new File(this.artifact);
			if (!jarFile.exists()) {
				throw new BuildException("Artifact file not found [" + this.artifact + "]");
			}
			try {
				final URL jarFileURL = jarFile.toURI().toURL();
				this.classpath.add(0, jarFileURL);
				this.classpathClassLoader = new URLClassLoader(this.classpath.toArray(new URL[this.classpath.size()]));
			} catch (final MalformedURLException e) {
				throw new BuildException("Could not create classpath-classloader for [" + this.getProject().getName(), e);
			}
		}
	}


	@SuppressWarnings("unchecked")
	private void initializeAnnotationClassObject() throws ClassNotFoundException {
		if (this.annotationClass == null) {
			this.annotationClass = (Class<? extends Annotation>) this.classpathClassLoader.loadClass(this.annotation);
		}
	}

}
