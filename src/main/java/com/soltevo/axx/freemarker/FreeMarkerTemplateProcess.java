/*
 * Ant task that renders each file in a template file set through FreeMarker and writes the output
 * under a destination directory with the same file name. Every file in the macro file set is
 * registered as an auto-include, so its macros are available to every template. Both file sets and
 * destdir must be set before execute runs. Templates receive an empty data model, so they see only
 * what the auto-includes define.
 */
package com.soltevo.axx.freemarker;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant task for running FreeMarker templates.
 */
@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class FreeMarkerTemplateProcess extends Task {
    private FileSet templateFileSet;
    private FileSet macroFileSet;
    private String destdir;

    @Override
    @SuppressFBWarnings(
        value = "DMI_HARDCODED_ABSOLUTE_FILENAME",
        justification = "Need to set the configuration directory to the root of the filesystem to use absolute paths.")
    public void execute() {
        Configuration configuration = new Configuration();
        configuration.setTemplateLoader(new ClassTemplateLoader(FreeMarkerTemplateProcess.class, "/"));

        // Auto-includes are named by absolute path. They resolve through the filesystem-root
        // loading directory set below, because FreeMarker loads them when a template is processed,
        // not at this point.
        for (Iterator it = macroFileSet.iterator(); it.hasNext(); ) {
            FileResource fileResource = (FileResource)it.next();
            configuration.addAutoInclude(fileResource.getFile().getAbsolutePath());
        }

        try {
            // Load templates from the filesystem root so that absolute paths resolve.
            configuration.setDirectoryForTemplateLoading(new File("/"));

            // forceMkdir creates any missing parent directories and fails with an IOException if
            // the path already exists as a plain file.
            File destinationDirectory = new File(destdir);
            FileUtils.forceMkdir(destinationDirectory);

            for (Iterator it = templateFileSet.iterator(); it.hasNext(); ) {
                File file = ((FileResource)it.next()).getFile();

                Template template = configuration.getTemplate(file.getAbsolutePath());

                // Output is flat: a/x.ftl and b/x.ftl both go to destdir/x.ftl, and the one
                // processed later in iteration order overwrites the earlier.
                File processedFile = new File(destinationDirectory, file.getName());

                FileWriter writer = null;
                try {
                    writer = new FileWriter(processedFile);
                    template.process(new HashMap(), writer);
                    writer.flush();
                } finally {
                    IOUtils.closeQuietly(writer);
                }
            }
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (TemplateException e) {
            throw new BuildException(e);
        }
    }

    public void addTemplates(FileSet fileSet) {
        this.templateFileSet = fileSet;
    }

    public void addMacros(FileSet fileSet) {
        this.macroFileSet = fileSet;
    }

    public void setDestdir(String destdir) {
        this.destdir = destdir;
    }
}
