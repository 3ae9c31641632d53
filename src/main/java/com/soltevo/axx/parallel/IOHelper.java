/*
 * Reads text files line by line and hands each line to a LineCallback. One callback appends the
 * line with the platform line separator to a Writer; the other logs it to an Ant project at a
 * fixed level. readFileToString pairs readFile with a WriterCallback over a StringWriter. readFile
 * opens the file with the default encoding, turns IO failures into RuntimeException and closes the
 * reader in a finally block.
 */
package com.soltevo.axx.parallel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.tools.ant.Project;

@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class IOHelper {

    public interface LineCallback {
        public void processLine(String line) throws IOException;
    }

    public static class WriterCallback implements LineCallback {
        private final Writer writer;

        public WriterCallback(Writer writer) {
            this.writer = writer;
        }

        @Override
        public void processLine(String line) throws IOException {
            writer.append(line);
            // readLine strips line terminators, so the separator is added back here. Flushing
            // after each line pushes it straight to the target.
            writer.append(LINE_SEPARATOR);
            writer.flush();
        }
    }

    public static class ProjectLoggerCallback implements LineCallback {

        private final Project project;
        private final int logLevel;

        public ProjectLoggerCallback(Project project, int logLevel) {
            this.project = project;
            this.logLevel = logLevel;
        }

        @Override
        public void processLine(String line) throws IOException {
            project.log(line, logLevel);
        }

    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private IOHelper() {
    }

    public static String readFileToString(File file) {
        // The file's byte length only presizes the buffer as a capacity hint.
        StringWriter stringWriter = new StringWriter((int)file.length());
        readFile(file, new WriterCallback(stringWriter));
        return stringWriter.toString();
    }

    public static void readFile(File file, LineCallback lineCallback) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            processStream(reader, lineCallback);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    // Close failures are ignored so they cannot replace the result or the
                    // exception from reading.
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static void processStream(BufferedReader reader, LineCallback lineCallback) throws IOException {
        String line = null;
        // Stops at end of stream; an IOException from a callback ends processing and propagates to
        // the caller.
        while ((line = reader.readLine()) != null) {
            lineCallback.processLine(line);
        }
    }

}
