/*
 * Replaces files matched by nested filesets with symbolic links into a destination tree, run
 * through the external "ln -s" command. For each matched file, execute derives a base name by
 * dropping the last extension and then any "-<version>" tail, and builds the target as
 * destinationPath/<base name>/<destinationSubPath>. The file is deleted and linked only if that
 * target exists, with relative targets resolved from the file's own directory. At least one
 * fileset is required.
 */
package com.soltevo.axx.symlink;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class CreateSymlinks extends Task {

	private final List<FileSet> fileSets = new ArrayList<>();

	/**
	 * Empty means no version tail is stripped from file names.
	 */
	private String version = "";
	private String destinationPath;
	/**
	 * A null or empty value leaves the target at destinationPath/<base name>.
	 */
	private String destinationSubPath = "target/package";


	public void addFileset(final FileSet fileSet) {
		this.fileSets.add(fileSet);
	}


	public void setDestinationPath(final String destinationPath) {
		this.destinationPath = destinationPath;
	}


	public void setVersion(final String version) {
		this.version = version;
	}


	public void setDestinationSubPath(final String destinationSubPath) {
		this.destinationSubPath = destinationSubPath;
	}


	@Override
	public void execute() {
		if (this.fileSets.isEmpty()) {
			throw new BuildException("at least one nested fileset should be provided");
		}

		for (final FileSet fileSet : this.fileSets) {
			final DirectoryScanner scanner = fileSet.getDirectoryScanner(this.getProject());
			for (final String sourceFilePath : scanner.getIncludedFiles()) {
				final File sourceFile = new File(fileSet.getDir(), sourceFilePath);
				// The extension goes first so that the version is the tail of the name, e.g.
				// "engine-1.0.jar" with version "1.0" gives "engine-1.0" and then "engine".
				String sourceFileNameWithoutExtension = this.removeExtension(sourceFile.getName());
				sourceFileNameWithoutExtension = this.removeVersion(sourceFileNameWithoutExtension);
				// Joined with '/' regardless of platform, e.g. destinationPath "../modules" gives
				// "../modules/engine/target/package" with the default sub path.
				final StringBuilder fullDestinationPath = new StringBuilder().append(this.destinationPath).append('/').append(sourceFileNameWithoutExtension);

				if ((this.destinationSubPath != null) && (this.destinationSubPath.length() != 0)) {
					fullDestinationPath.append('/').append(this.destinationSubPath);
				}
				// Files whose target is absent are left untouched, so no link is created that
				// would point at nothing.
				if (this.exists(sourceFile.getParent(), fullDestinationPath.toString())) {
					this.replaceFileWithLink(sourceFile, fullDestinationPath.toString());
				}
			}

		}
	}


	private boolean exists(final String relativeToPath, final String fullDestinationPath) {
		// A relative target is checked against the source file's directory because that is where a
		// relative symlink is resolved.
		if (fullDestinationPath.charAt(0) == '/') {
			return new File(fullDestinationPath).exists();
		} else {
			return new File(relativeToPath, fullDestinationPath).exists();
		}
	}


	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	private void replaceFileWithLink(final File sourceFile, final String destinationPath) {
		try {
			// The log shows the path relative to the project base directory; if a canonical path
			// cannot be computed, the absolute path is logged instead.
			this.log(String.format("Replacing %s with symlink to %s", sourceFile.getCanonicalPath().replace(this.getProject().getBaseDir().getCanonicalPath() + "/", ""), destinationPath),
					Project.MSG_VERBOSE);
		} catch (final IOException e) {
			this.log(String.format("Replacing %s with symlink to %s", sourceFile.getAbsolutePath(), destinationPath), Project.MSG_VERBOSE);
		}

		// The file must be gone first, as "ln -s" without force fails when the link path exists; a
		// failed delete surfaces as a non-zero exit below.
		sourceFile.delete();

		try {
			// Use the process to make a link
			final Process process = Runtime.getRuntime().exec(new String[] { "ln", "-s", destinationPath, sourceFile.getAbsolutePath() });

			// let the process run to completion
			final int exitStatus = process.waitFor();
			// A non-zero exit from ln aborts the whole build, leaving the source file already
			// deleted.
			if (exitStatus != 0) {
				throw new BuildException(String.format("Could not create symlink %s -> %s: ln exited with %d", sourceFile.getAbsolutePath(), destinationPath, exitStatus));
			}
		} catch (final IOException e) {
			throw new BuildException(String.format("Exception occurred while creating symlink %s -> %s", sourceFile.getAbsolutePath(), destinationPath), e);
		} catch (final InterruptedException e) {
			throw new BuildException(String.format("Exception occurred while creating symlink %s -> %s", sourceFile.getAbsolutePath(), destinationPath), e);
		}
	}


	private String removeExtension(final String candidateFileName) {
		final int extensionStartIndex = candidateFileName.lastIndexOf('.');
		// Cuts at the last dot, e.g. "a.tar.gz" becomes "a.tar"; a name without a dot is returned
		// as is.
		return extensionStartIndex == -1 ? candidateFileName : candidateFileName.substring(0, extensionStartIndex);
	}


	private String removeVersion(final String candidateFileName) {
		// The last "-<version>" occurrence is used and everything from it on is dropped, e.g.
		// "engine-1.0-sources" with version "1.0" becomes "engine".
		final int versionStartIndex = this.version.isEmpty() ? -1 : candidateFileName.lastIndexOf('-' + this.version);
		return versionStartIndex == -1 ? candidateFileName : candidateFileName.substring(0, versionStartIndex);
	}
}
