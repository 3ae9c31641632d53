/*
 * Deletes symbolic links found among the files and directories matched by nested filesets, leaving
 * regular entries in place. A path counts as a link when its canonical path differs from its
 * canonical parent joined with its own name, or when it is neither file, directory nor existing,
 * which covers dangling links.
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

public class DeleteSymlinks extends Task {
	private final List<FileSet> fileSets = new ArrayList<>();


	public void addFileset(final FileSet fileSet) {
		this.fileSets.add(fileSet);
	}


	@Override
	public void execute() {
		if (this.fileSets.isEmpty()) {
			throw new BuildException("at least one nested fileset should be provided");
		}

		try {
			for (final FileSet fileSet : this.fileSets) {
				final DirectoryScanner scanner = fileSet.getDirectoryScanner(this.getProject());
				// Base directories are canonical so that isSymlink compares fully resolved paths;
				// files are handled before directories within each fileset.
				this.deleteSymLinks(fileSet.getDir().getCanonicalFile(), scanner.getIncludedFiles());
				this.deleteSymLinks(fileSet.getDir().getCanonicalFile(), scanner.getIncludedDirectories());
			}
		} catch (final IOException e) {
			throw new BuildException(e);
		}

	}


	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	private void deleteSymLinks(final File baseDirectory, final String... includedFileNames) throws IOException {
		for (final String sourceFilePath : includedFileNames) {
			final File sourceFile = new File(baseDirectory, sourceFilePath);
			if (this.isSymlink(sourceFile)) {
				this.log(String.format("Deleting symlink %s", sourceFile.getAbsolutePath().replace(this.getProject().getBaseDir().getCanonicalPath() + "/", "")), Project.MSG_VERBOSE);
				// Deleting a link removes only the link, not what it points to.
				sourceFile.delete();
			}
		}
	}


	private boolean isSymlink(final File sourceFile) throws IOException {
		// A link's canonical path resolves to its target, so it differs from the parent-plus-name
		// path; a dangling link fails every existence check instead.
		return !new File(sourceFile.getParentFile().getCanonicalFile(), sourceFile.getName()).getPath().equals(sourceFile.getCanonicalPath()) || (!sourceFile.isFile() && !sourceFile.isDirectory() && !sourceFile.exists());

	}
}
