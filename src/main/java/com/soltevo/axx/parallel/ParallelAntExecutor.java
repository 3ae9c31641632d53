/*
 * Runs one Ant target as a child process per unit in a thread pool, either locally or through a
 * command that places it on a remote host. execute sizes the name column and picks a progress
 * listener. executeUnits wraps each unit in a UnitRunner, submits those whose isReady accepts a
 * name-to-state snapshot, and submits more after each finish that is not a failure. Each runner
 * builds its Ant command line, copies the child's output to the unit's output file, and keeps
 * state, status, host and timing under its own lock for readers on other threads. All
 * configuration, setProject included, must come before execute.
 */
package com.soltevo.axx.parallel;

import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.PropertySet;

/**
 * Runs an Ant target in a separate process for each of a list of {@link Unit}s, in parallel, either locally or on
 * remote hosts.
 */
@SuppressFBWarnings("DM_DEFAULT_ENCODING")
public class ParallelAntExecutor<T extends ParallelAntExecutor.Unit>
{
   /**
    * Unit conversions used by millisToString to split a duration into hours, minutes and seconds.
    */
   private static final long  MILLIS_PER_SECOND    = 1000;
   private static final long  MILLIS_PER_MINUTE    = 60 * MILLIS_PER_SECOND;
   private static final long  MILLIS_PER_HOUR      = 60 * MILLIS_PER_MINUTE;

   /**
    * Checked against each unit's output lines; group 1 of the first match, the text after "rehost
    * start on", becomes the runner's host name in the state table.
    */
   private static final Pattern SELECTED_HOST_PATTERN = Pattern.compile("rehost start on (\\S+)");
   /**
    * Filled by addPropertyset and addProperty; every entry becomes a -D option on each unit's
    * command line, property sets before properties.
    */
   private List<PropertySet> propertySets          = new ArrayList<PropertySet>();
   private List<Property>   properties             = new ArrayList<Property>();
   /**
    * Passed as the last argument of each child Ant command; when null, no target is given and
    * progress lines show an empty target column.
    */
   private String            target;
   /**
    * Output files are deleted after the run only when this is false and no unit failed, so the
    * logs of a run with failures are kept.
    */
   private boolean           keepLogs              = true;
   /**
    * Program that starts each unit when runLocally is false; it receives the host pattern, the
    * working directory and the whole Ant command as one string.
    */
   private String            rehostCommandPath     = "/usr/software/rats/bin/rehost2.pl";
   private String            hostPattern;
   /**
    * Set by setVerbose; decides which ProgressListener execute creates.
    */
   private VerbosityLevel    verbosityLevel        = VerbosityLevel.VERBOSE;
   /**
    * Header of the name column and, lowercased, the noun in the failure message; its length is
    * also the minimum width of the name column.
    */
   private String            unitTypeName          = "NAME";
   /**
    * When true, the output of the first unit to fail is printed again, together with the state
    * table, just before the failure exception is thrown.
    */
   private boolean           repeatFirstFailure    = true;
   /**
    * Null means no explicit limit, in which case getActualMaxThreads decides; setMaxThreads maps
    * -1 to null.
    */
   private Integer           maxThreads;
   /**
    * Width of the name column, recomputed by each execute; the host column gets the remaining 51
    * minus this many characters.
    */
   private int               maxUnitNameLength;
   /**
    * Also read when each UnitRunner is constructed, where it fixes the host name to localhost, so
    * it must be set before execute.
    */
   private boolean           runLocally;
   /**
    * When true, the first failed unit causes every runner still WAITING or READY to be marked
    * skipped.
    */
   private boolean           skipRemainingAfterUnitFailure;
   /**
    * Used for all logging, and as the source of the user properties and build listeners passed on
    * to each child command.
    */
   private Project           project;

   public static enum VerbosityLevel
   {
      NONE
      {
         @Override
         protected <T extends Unit> ProgressListener<T> createProgressListener(ParallelAntExecutor<T> parallelAntExecutor)
         {
            return parallelAntExecutor.new NullProgressListener();
         }
      },
      CONCISE
      {
         @Override
         protected <T extends Unit> ProgressListener<T> createProgressListener(ParallelAntExecutor<T> parallelAntExecutor)
         {
            return parallelAntExecutor.new ConciseProgressListener();
         }
      },
      VERBOSE
      {
         @Override
         protected <T extends Unit> ProgressListener<T> createProgressListener(ParallelAntExecutor<T> parallelAntExecutor)
         {
            return parallelAntExecutor.new VerboseProgressListener();
         }
      };

      /**
       * Each constant creates its listener as an inner instance of the given executor, so the
       * listener prints with that executor's project and column widths.
       */
      protected abstract <T extends Unit> ProgressListener<T> createProgressListener(ParallelAntExecutor<T> parallelAntExecutor);
   }

   /**
    * Lifecycle of a runner: WAITING before submission, READY once queued in the pool, PROCESSING
    * while its child runs, and COMPLETE after it ends or is skipped. Only WAITING runners are ever
    * submitted.
    */
   public static enum UnitState
   {
      WAITING, READY, PROCESSING, COMPLETE;
   }

   /**
    * Outcome of a COMPLETE runner, null until then. PASS and FAIL follow the child's exit status,
    * zero giving PASS; SKIP marks a runner cancelled before it started.
    */
   private static enum UnitStatus
   {
      PASS, FAIL
      {
         // Text shown in the state table; marked so failed units stand out.
         @Override
         public String toString()
         {
            return "*FAIL*";
         }
      },
      SKIP;
   }

   /**
    * Runs one unit's child process; call returns the runner itself so the completion service hands
    * executeUnits the finished runner. State, status, host name, times and the cached output file
    * are guarded by the runner's own monitor, because pool threads write them while the main
    * thread and the shutdown hook read them.
    */
   private class UnitRunner implements Callable<UnitRunner>
   {
      private final T               unit;
      private final UnitLineCallback<T> lineCallback;
      private UnitState     state;
      private UnitStatus    status;
      private File             outputFile;
      private String           hostName;
      private Long             startTime;
      private Long             endTime;

      /**
       * A runner starts WAITING; unless running locally, its host name stays null until the output
       * reveals it.
       */
      UnitRunner(T unit, UnitLineCallback<T> lineCallback)
      {
         this.unit = unit;
         this.lineCallback = lineCallback;
         setState(UnitState.WAITING);
         if (runLocally)
            hostName = "localhost";
      }

      /**
       * The state becomes READY before submission so submitReadyUnits cannot submit the same
       * runner twice, and skip can still cancel it while it waits in the queue.
       */
      public Future<UnitRunner> submit(CompletionService<UnitRunner> completionService)
      {
         setState(UnitState.READY);
         return completionService.submit(this);
      }

      /**
       * WAITING or READY runners become COMPLETE with SKIP and true is returned; PROCESSING or
       * COMPLETE runners are left alone and false is returned. A READY runner skipped here still
       * has call run, which returns at once, so it is still counted as finished.
       */
      public synchronized boolean skip()
      {
         if (getState() == UnitState.WAITING || getState() == UnitState.READY)
         {
            setState(UnitState.COMPLETE);
            setStatus(UnitStatus.SKIP);
            return true;
         }
         return false;
      }

      private synchronized void setState(UnitState state)
      {
         this.state = state;
      }

      public synchronized UnitState getState()
      {
         return state;
      }

      public synchronized UnitStatus getStatus()
      {
         return status;
      }

      private synchronized void setStatus(UnitStatus status)
      {
         this.status = status;
      }

      @Override
      public UnitRunner call() throws Exception
      {
         // The SKIP check and the move to PROCESSING hold the same lock as skip, so a runner is
         // either skipped or started, never both.
         synchronized (this)
         {
            if (getStatus() == UnitStatus.SKIP)
            {
               return this;
            }
            setState(UnitState.PROCESSING);
         }

         project.log(String.format("Starting  %-18s: %s%n", unit.getName(), ((target == null) ? "" : target)), Project.MSG_DEBUG);

         // Standard error is merged into standard output so a single stream carries all output to
         // the file.
         ProcessBuilder processBuilder = new ProcessBuilder().directory(getProcessWorkingDirectory()).redirectErrorStream(true);
         processBuilder.environment().put("ANT_OPTS", getAntOpts(processBuilder));
         processBuilder.environment().remove("ANT_CMD_LINE_ARGS");

         // A missing parent directory is created; a failure to create it is only logged, and
         // opening the output file then throws, which destroys the started process.
         if (!getOutputFile().getParentFile().exists())
         {
            if (!getOutputFile().getParentFile().mkdirs())
            {
               project.log(String.format("Could not make directory %s", getOutputFile().getParentFile().getAbsolutePath()), Project.MSG_WARN);
            }
         }
         List<String> command = getCommand();
         project.log(String.format("Running command: %s", command), Project.MSG_DEBUG);

         // startTime is set just before the process starts, so getDuration reports zero until then
         // and the running time afterwards.
         synchronized (this)
         {
            startTime = System.currentTimeMillis();
         }
         Process process = processBuilder.command(command).start();

         // All output is read to the end of the stream before waitFor, so the child cannot stall
         // on a full pipe; on a read or write error the child is destroyed and the error
         // propagates, reaching executeUnits as an ExecutionException.
         try
         {
            copyOutputToFile(process);
         }
         catch (IOException e)
         {
            process.destroy();
            throw e;
         }

         int exitStatus = process.waitFor();

         // End time, COMPLETE and status change together so readers never see COMPLETE without a
         // status; exit status 0 gives PASS and any other value gives FAIL.
         synchronized (this)
         {
            endTime = System.currentTimeMillis();
            setState(UnitState.COMPLETE);
            setStatus(exitStatus == 0 ? UnitStatus.PASS : UnitStatus.FAIL);
         }
         return this;
      }

      /**
       * Each line goes first to the WriterCallback built on the output file's writer, then is
       * checked for the host line, then goes to the caller's line callback. This runs on a pool
       * thread, so callbacks for different units can run at the same time. The writer is closed
       * even if reading fails.
       */
      private void copyOutputToFile(Process process) throws IOException
      {
         BufferedWriter writer = null;
         try
         {
            writer = new BufferedWriter(new FileWriter(getOutputFile()));
            BufferedReader processOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
            IOHelper.processStream(processOut, new IOHelper.WriterCallback(writer)
            {
               private boolean keepFindingHost = true;

               @Override
               public void processLine(String line) throws IOException
               {
                  super.processLine(line);
                  // Only the first matching line sets the host name; later matches are ignored.
                  if (keepFindingHost)
                  {
                     Matcher matcher = SELECTED_HOST_PATTERN.matcher(line);
                     if (matcher.find())
                     {
                        setHostName(matcher.group(1));
                        keepFindingHost = false;
                     }
                  }
                  lineCallback.processLine(unit, line);
               }
            });
         }
         finally
         {
            IOUtils.closeQuietly(writer);
         }
      }

      private File getProcessWorkingDirectory()
      {
         return unit.getProcessWorkingDirectory();
      }

      /**
       * Returns an empty string when ANT_OPTS is unset. Example: "-Xmx1g
       * -agentlib:jdwp=transport=dt_socket -Dx=1" becomes "-Xmx1g  -Dx=1"; when the agent is the
       * last option, everything from it onward is dropped.
       */
      private String getAntOpts(ProcessBuilder processBuilder)
      {
         String antOpts;
         if (processBuilder.environment().get("ANT_OPTS") != null)
         {
            antOpts = processBuilder.environment().get("ANT_OPTS");
            // remove jdwp if present. This allows debugging of ANT, without having
            // the launched ANT process use the same debug port.
            // Since this is the first jdwp encountered in
            // ANT_OPTS, looking for the next space works fine.
            int jdwpStart = antOpts.indexOf("-agentlib:jdwp");
            if (jdwpStart != -1)
            {
               int jdwpEnd = antOpts.indexOf(' ', jdwpStart);
               if (jdwpEnd != -1)
               {
                  antOpts = antOpts.substring(0, jdwpStart) + antOpts.substring(jdwpEnd, antOpts.length());
               }
               else
               {
                  antOpts = antOpts.substring(0, jdwpStart);
               }
            }
         }
         else
         {
            antOpts = "";
         }
         return antOpts;
      }

      /**
       * Asks the unit only once and caches the result, so every later use sees the same file.
       */
      private synchronized File getOutputFile()
      {
         if (outputFile == null)
         {
            outputFile = unit.getOutputFile();
         }
         return outputFile;
      }

      /**
       * Locally the Ant command runs as is, with options in double quotes on Windows and bare
       * elsewhere. Remotely the launch command gets the host pattern, the working directory,
       * --sendenv and --verbose=1, plus the whole Ant command joined into one argument with each
       * option in single quotes. Remote runs on Windows throw BuildException.
       */
      private List<String> getCommand()
      {
         if (runLocally)
         {
            return getAntCommand(isWindows() ? "\"" : "");
         }
         else
         {
            if (isWindows())
               throw new BuildException("Remote builds are not supported on windows.");
            List<String> list = new ArrayList<String>();
            list.add(rehostCommandPath);
            list.add(String.format("--hostpat=%s", hostPattern));
            list.add(String.format("--chdir=%s", getProcessWorkingDirectory().getAbsolutePath()));
            list.add("--sendenv");
            list.add("--verbose=1");
            list.add(join(getAntCommand("'"), " "));
            return list;
         }
      }

      /**
       * Never null; empty until a host is known.
       */
      private synchronized String getHostName()
      {
         return Strings.nullToEmpty(hostName);
      }

      public synchronized void setHostName(String hostName)
      {
         this.hostName = hostName;
      }

      /**
       * Arguments in order: the Ant launcher; -D options from property sets, from properties, from
       * the project's user properties whose names do not start with "ant", and from the unit's own
       * properties; then logger options; then the target if set.
       */
      private List<String> getAntCommand(String optionQuoteChar)
      {
         List<String> command = new ArrayList<String>();
         command.add(getAntBinary());
         for (PropertySet ps : propertySets)
         {
            for (Map.Entry<Object, Object> property : ps.getProperties().entrySet())
            {
               addPropertyToCommandLine(command, property.getKey(), property.getValue(), optionQuoteChar);
            }
         }
         for (Property property : properties)
         {
            addPropertyToCommandLine(command, property.getName(), property.getValue(), optionQuoteChar);
         }
         for (Map.Entry<String, Object> property : project.getUserProperties().entrySet())
         {
            if (!property.getKey().startsWith("ant"))
            {
               addPropertyToCommandLine(command, property.getKey(), property.getValue(), optionQuoteChar);
            }
         }
         for (Map.Entry<String, String> property : unit.getAdditionalAntProperties().entrySet())
         {
            addPropertyToCommandLine(command, property.getKey(), property.getValue(), optionQuoteChar);
         }
         // Any logger class other than DefaultLogger itself is passed by class name with -logger;
         // DefaultLogger and its subclasses also pass on their message level.
         for (BuildListener listener : project.getBuildListeners())
         {
            if (listener instanceof BuildLogger)
            {
               if (!DefaultLogger.class.equals(listener.getClass()))
               {
                  command.add("-logger");
                  command.add(listener.getClass().getName());
               }
               if (listener instanceof DefaultLogger)
               {
                  addLogLevelArgument(command, (DefaultLogger) listener);
               }
            }
         }
         if (target != null)
            command.add(target);
         return command;
      }

      /**
       * The quote character wraps the whole option: with "'", key home and value /opt give
       * '-Dhome=/opt'; with "", the option is bare.
       */
      private void addPropertyToCommandLine(List<String> command, Object key, Object value, String optionQuoteChar)
      {
         command.add(String.format("%1$s-D%2$s=%3$s%1$s", optionQuoteChar, key, value));
      }

      /**
       * Reads the logger's msgOutputLevel field reflectively and maps it to an Ant switch:
       * MSG_VERBOSE gives -verbose, MSG_WARN gives -quiet, MSG_DEBUG gives -debug, and any other
       * level adds nothing. Any reflection error is rethrown unchecked.
       */
      private void addLogLevelArgument(List<String> command, DefaultLogger log)
      {
         try
         {
            Field field = DefaultLogger.class.getDeclaredField("msgOutputLevel");
            field.setAccessible(true);
            int value = (Integer) field.get(log);
            switch (value)
            {
            case Project.MSG_VERBOSE:
               command.add("-verbose");
               break;
            case Project.MSG_WARN:
               command.add("-quiet");
               break;
            case Project.MSG_DEBUG:
               command.add("-debug");
               break;
            default:
               break;
            }
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }

      /**
       * Built from the ant.home system property: bin/ant.bat on Windows, bin/ant elsewhere.
       */
      private String getAntBinary()
      {
         if (isWindows())
         {
            return new File(new File(System.getProperty("ant.home"), "bin"), "ant.bat").getAbsolutePath();
         }
         else
         {
            return new File(new File(System.getProperty("ant.home"), "bin"), "ant").getAbsolutePath();
         }
      }

      /**
       * True when os.name starts with "windows", ignoring case.
       */
      private boolean isWindows()
      {
         return System.getProperty("os.name").toLowerCase().startsWith("windows");
      }

      /**
       * Returns the whole output file, or a message naming the missing file, so listeners always
       * have something to log.
       */
      public String getOutputAsString()
      {
         if (getOutputFile().exists())
            return IOHelper.readFileToString(getOutputFile());
         else
            return String.format("Output not available.%nFile %s not found.%nPerhaps you should specify a different outputFilePath?",
                  getOutputFile().getAbsolutePath());
      }

      /**
       * In milliseconds: 0 before start, the time so far while running, end minus start once done.
       */
      public synchronized long getDuration()
      {
         if (startTime == null)
            return 0;
         else if (endTime == null)
            return System.currentTimeMillis() - startTime;
         else
            return endTime - startTime;
      }

      public String getName()
      {
         return unit.getName();
      }

      @Override
      public String toString()
      {
         return String.format("Runner[%s]", getName());
      }
   }

   /**
    * Called by executeUnits on its own thread: onStart after the first submissions, onUnitFinish
    * after each finished runner with its 1-based finish number, and onEnd after the pool shuts
    * down.
    */
   private interface ProgressListener<T extends Unit>
   {
      void onStart(Map<T, ParallelAntExecutor<T>.UnitRunner> runners);

      void onUnitFinish(Map<T, ParallelAntExecutor<T>.UnitRunner> runners, ParallelAntExecutor<T>.UnitRunner finishedRunner, int unitNumber);

      void onEnd(Map<T, ParallelAntExecutor<T>.UnitRunner> runners);
   }

   /**
    * Logs each non-skipped unit's full output between >>> and <<< progress lines, followed by the
    * whole state table; skipped units print nothing.
    */
   private class VerboseProgressListener implements ProgressListener<T>
   {
      /**
       * Set in onStart; elapsed times in the progress lines are measured from it.
       */
      private long startTime;

      @Override
      public void onStart(Map<T, UnitRunner> runners)
      {
         startTime = System.currentTimeMillis();
         printStateMap(runners);
      }

      @Override
      public void onUnitFinish(Map<T, UnitRunner> runners, UnitRunner runner, int unitNumber)
      {
         if (runner.getStatus() != UnitStatus.SKIP)
         {
            printOutput(runner, unitNumber, runners.size(), System.currentTimeMillis() - startTime);
            printStateMap(runners);
         }
      }

      @Override
      public void onEnd(Map<T, UnitRunner> runners)
      {
         // nothing
      }
   }

   /**
    * Prints the table header at start, one table line per finished unit with skipped ones
    * included, and the closing rule at end; a unit's full output goes only to debug level.
    */
   private class ConciseProgressListener implements ProgressListener<T>
   {
      @Override
      public void onStart(Map<T, UnitRunner> runners)
      {
         StringWriter output = new StringWriter();
         PrintWriter writer = new PrintWriter(output);
         printStateMapHeader(writer);
         project.log(output.toString(), Project.MSG_INFO);
      }

      @Override
      public void onUnitFinish(Map<T, UnitRunner> runners, UnitRunner finishedRunner, int unitNumber)
      {
         StringWriter output = new StringWriter();
         PrintWriter writer = new PrintWriter(output);
         printStateMapLine(writer, finishedRunner);
         project.log(output.toString(), Project.MSG_INFO);
         project.log(finishedRunner.getOutputAsString(), Project.MSG_DEBUG);
      }

      @Override
      public void onEnd(Map<T, UnitRunner> runners)
      {
         StringWriter output = new StringWriter();
         PrintWriter writer = new PrintWriter(output);
         printStateMapFooter(writer);
         project.log(output.toString(), Project.MSG_INFO);
      }
   }

   /**
    * Used for VerbosityLevel.NONE; reports nothing.
    */
   private class NullProgressListener implements ProgressListener<T>
   {
      @Override
      public void onStart(Map<T, UnitRunner> runners)
      {
         // nothing
      }

      @Override
      public void onUnitFinish(Map<T, UnitRunner> runners, UnitRunner finishedRunner, int unitNumber)
      {
         // nothing
      }

      @Override
      public void onEnd(Map<T, UnitRunner> runners)
      {
         // nothing
      }
   }
   /**
    * Receives each output line of a unit, from pool threads, possibly for several units at the
    * same time.
    */
   public static interface UnitLineCallback<T> 
   {
      void processLine(T unit, String line);
   }
   /**
    * Used when execute gets a null callback, so runners never check for null.
    */
   private static class NullUnitLineCallback<T> implements UnitLineCallback<T>
   {
      @Override
      public void processLine(T unit, String line)
      {        
      }
   }
   /**
    * Example: 3,725,000 ms gives 1 hour, the remaining 125,000 give 2 minutes, the remaining 5,000
    * give 5 seconds, printed "1:02:05"; 65,000 ms prints " 1:05". Milliseconds below a whole
    * second are dropped.
    */
   public String millisToString(long millis)
   {
      int hours = (int) (millis / MILLIS_PER_HOUR);
      millis -= (hours * MILLIS_PER_HOUR);
      int minutes = (int) (millis / MILLIS_PER_MINUTE);
      millis -= (minutes * MILLIS_PER_MINUTE);
      int seconds = (int) (millis / MILLIS_PER_SECOND);

      if (hours != 0)
         return String.format("%d:%02d:%02d", hours, minutes, seconds);
      else
         return String.format("%2d:%02d", minutes, seconds);
   }

   /**
    * Sizes the name column before any listener prints, and substitutes a no-op line callback for
    * null.
    */
   public void execute(List<T> units, UnitLineCallback<T> lineCallback)
   {
      saveMaxUnitNameLength(units);
      ProgressListener<T> progressListener = verbosityLevel.createProgressListener(this);
      executeUnits(units, progressListener, lineCallback != null ? lineCallback : new NullUnitLineCallback<T>());
   }

   /**
    * Starts from the header label's length, so the column is never narrower than the label.
    * Example: label "NAME" and units "core" and "integration" give 11.
    */
   private void saveMaxUnitNameLength(List<T> units)
   {
      maxUnitNameLength = unitTypeName.length();
      for (Unit unit : units)
      {
         maxUnitNameLength = Math.max(maxUnitNameLength, unit.getName().length());
      }
   }

   /**
    * Each result taken from the completion service is one finished runner; new units are submitted
    * only after a finish that is not a failure, and the loop ends once every submitted runner has
    * finished. Units that never become ready are never submitted and stay WAITING. Runners skipped
    * while queued still come back through the completion service and are counted.
    */
   private void executeUnits(List<T> units, ProgressListener<T> progressListener, UnitLineCallback<T> lineCallback)
   {
      Map<T, UnitRunner>  runners = createRunners(units, lineCallback);
      List<UnitRunner> failedUnitRunners = new ArrayList<UnitRunner>();
      long startTime = System.currentTimeMillis();

      // With no units, no pool, hook or start notice is created; onEnd still runs.
      if (!units.isEmpty())
      {
         // The hook reprints the state table if the JVM shuts down mid-run; the finally block
         // removes it once the loop ends.
         Thread shutdownHook = registerShutdownHook(runners);
         ExecutorService threadPool = Executors.newFixedThreadPool(getActualMaxThreads(units));
         try
         {
            CompletionService<UnitRunner> completionService = new ExecutorCompletionService<UnitRunner>(threadPool);
            // submitted counts the runners handed to the pool; the loop waits for exactly that
            // many results.
            int submitted = submitReadyUnits(completionService, runners);
            progressListener.onStart(runners);
            int finishedCount = 0;
            while (finishedCount < submitted)
            {
               try
               {
                  UnitRunner runner = completionService.take().get();
                  // A failure does not itself trigger new submissions.
                  if (runner.getStatus() == UnitStatus.FAIL)
                  {
                     failedUnitRunners.add(runner);
                     if (skipRemainingAfterUnitFailure)
                     {
                        skipUnprocessedUnits(runners);
                     }
                  }
                  else
                  {
                     submitted += submitReadyUnits(completionService, runners);
                  }
                  progressListener.onUnitFinish(runners, runner, finishedCount + 1);
                  finishedCount++;
               }
               catch (InterruptedException e)
               {
                  // An interrupt or an exception escaping a runner's call ends the run with an
                  // unchecked exception; the finally block still shuts the pool down.
                  throw new RuntimeException(e);
               }
               catch (ExecutionException e)
               {
                  // unhandled exception in the tasks, should not occur.
                  throw new RuntimeException(e);
               }
            }
         }
         finally
         {
            threadPool.shutdown();
            unregisterShutdownHook(shutdownHook);
         }
         try
         {
            // Waits up to one hour for the pool's threads to end after shutdown.
            threadPool.awaitTermination(1, TimeUnit.HOURS);
         }
         catch (InterruptedException e)
         {
            throw new RuntimeException(e);
         }
      }
      progressListener.onEnd(runners);
      
      // Failures are reported after onEnd, and logs are deleted only when no unit failed.
      if (!failedUnitRunners.isEmpty())
      {
         if (repeatFirstFailure)
         {
            // The repeated block is labelled as if all units had finished, showing N/N and 100%.
            UnitRunner firstFailedRunner = failedUnitRunners.get(0);
            printOutput(firstFailedRunner, runners.size(), runners.size(), System.currentTimeMillis() - startTime);
            printStateMap(runners);
            throw new UnitFailureException(String.format("%d %s(s) have failed.%nThe output of the first %2$s to fail (%s) has been repeated for easier viewing.",
               failedUnitRunners.size(), unitTypeName.toLowerCase(), firstFailedRunner.getName()));
         }
         else
         {
            throw new UnitFailureException(String.format("%d %s(s) have failed.", failedUnitRunners.size(), unitTypeName.toLowerCase()));
         }
      }
      else if (!keepLogs)
      {
         // Deletes each unit's output file; a file that cannot be removed is logged and skipped.
         for (UnitRunner runner : runners.values())
         {
            File outputFile = runner.getOutputFile();
            if (outputFile.exists())
            {
               if (!outputFile.delete())
               {
                  project.log(String.format("Could not delete %s", outputFile.getAbsolutePath()), Project.MSG_WARN);
               }
            }
         }
      }
   }

   /**
    * An explicit limit is capped at the unit count; otherwise local runs use at most one thread
    * per available processor and remote runs one thread per unit. Example: 4 processors and 10
    * local units give 4 threads; the same units run remotely give 10.
    */
   public int getActualMaxThreads(List<T> units)
   {
      return maxThreads != null ? Math.min(maxThreads, units.size()) : (runLocally ? Math.min(Runtime.getRuntime().availableProcessors(), units.size())
            : units.size());
   }

   private void unregisterShutdownHook(Thread shutdownHook)
   {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
   }

   /**
    * Keeps the units' list order, which fixes the order of table rows and of submission checks;
    * the returned map cannot be changed.
    */
   private Map<T, UnitRunner> createRunners(List<T> units, UnitLineCallback<T> lineCallback)
   {
      Map<T, UnitRunner> runners =  Collections.synchronizedMap(new LinkedHashMap<T, UnitRunner>());
      for (T unit : units)
      {
         runners.put(unit, new UnitRunner(unit, lineCallback));
      }
      return Collections.unmodifiableMap(runners);
   }

   /**
    * Runs only if the JVM shuts down while units are in progress, logging a warning at error level
    * and then the full table.
    */
   private Thread registerShutdownHook(final Map<T, UnitRunner> runners)
   {
      Thread shutdownHook = new Thread()
      {
         @Override
         public void run()
         {
            project
                  .log(
                        "********************************************************************************\n"
                              + "Shutdown in progress.\n"
                              + "Any processes spawned on remote hosts will continue running.\n"
                              + "Reprinting state table so you can see where each process is running.", Project.MSG_ERR);
            printStateMap(runners);
         }
      };
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      return shutdownHook;
   }

   /**
    * Builds one snapshot of unit name to state, then submits every WAITING runner whose unit's
    * isReady accepts that snapshot, returning how many were submitted. Units sharing a name share
    * one snapshot entry, the later one in list order winning.
    */
   private int submitReadyUnits(CompletionService<UnitRunner> completionService, Map<T, UnitRunner> runners)
   {
      // These units can run.  They aren't waiting on any other units to finish
      // successfully.
      int submittedCount = 0;
      Map<String, UnitState> runnerStates = new HashMap<String, ParallelAntExecutor.UnitState>();
      for (Map.Entry<T, UnitRunner> runner: runners.entrySet())
      {
         // a failed unit never counts as complete for the units that wait on it
         runnerStates.put(runner.getKey().getName(),
               runner.getValue().getStatus() == UnitStatus.FAIL ? UnitState.WAITING : runner.getValue().getState());
      }
      for (Map.Entry<T, UnitRunner> runner : runners.entrySet())
      {
         UnitRunner unitRunner = runner.getValue();
         if (unitRunner.getState() == UnitState.WAITING && runner.getKey().isReady(runnerStates))
         {
            unitRunner.submit(completionService);
            submittedCount++;
         }
      }
      return submittedCount;
   }

   /**
    * skip leaves runners already PROCESSING or COMPLETE untouched, so running units finish
    * normally.
    */
   private void skipUnprocessedUnits(Map<T, UnitRunner> runners)
   {
      for (Map.Entry<T, UnitRunner> runner : runners.entrySet())
      {
         runner.getValue().skip();
      }
   }

   /**
    * Wraps the unit's full output between >>> and <<< progress lines.
    */
   private void printOutput(UnitRunner runner, int finishedCount, int totalSize, long elapsedTime)
   {
      printConciseProgressStatus(">>> ", runner, finishedCount, totalSize, elapsedTime);
      project.log(runner.getOutputAsString(), Project.MSG_INFO);
      printConciseProgressStatus("<<< ", runner, finishedCount, totalSize, elapsedTime);
   }

   /**
    * Example: 3 of 12 finished shows [ 3/12] and 25%; the elapsed time is formatted by
    * millisToString.
    */
   private void printConciseProgressStatus(String prefix, UnitRunner runner, int finishedCount, int totalSize, long elapsedTime)
   {
      project.log(String.format("%s%-28s: %-24s [%2d/%2d] %3.0f%% %8s", prefix, runner.getName(), ((target == null) ? "" : target), finishedCount, totalSize,
            finishedCount * 100d / totalSize, millisToString(elapsedTime)), Project.MSG_INFO);
   }

   /**
    * Header, one line per runner in list order, the rule and a warning, all logged as one INFO
    * message.
    */
   private void printStateMap(Map<T, UnitRunner> runners)
   {
      StringWriter output = new StringWriter();
      PrintWriter writer = new PrintWriter(output);
      printStateMapHeader(writer);
      for (Map.Entry<T, UnitRunner> runner : runners.entrySet())
      {
         printStateMapLine(writer, runner.getValue());
      }
      printStateMapFooter(writer);
      writer.println("      CTRL-C will not kill spawned processes on remote hosts! Be careful!");
      writer.flush();
      project.log(output.toString(), Project.MSG_INFO);
   }

   /**
    * The rule line is printed first. Name and host columns together are 51 characters wide; with a
    * 10-character name column the host column is 41.
    */
   private void printStateMapHeader(PrintWriter writer)
   {
      int hostNameLength = 51 - maxUnitNameLength;
      printStateMapFooter(writer);
      writer.println(String.format(" %-" + maxUnitNameLength + "s %-" + hostNameLength + "s STATE      RESULT DURATION", unitTypeName, "HOST"));
   }
   
   /**
    * Host names are cut at the first dot. Results show only for COMPLETE runners; the duration
    * shows the final time when complete, the time so far with a + prefix while processing, and
    * nothing otherwise.
    */
   private void printStateMapLine(PrintWriter writer, UnitRunner runner)
   {
      int hostNameLength = 51 - maxUnitNameLength;
      UnitState state = runner.getState();
      String hostName = Strings.nullToEmpty(runner.getHostName()).replaceAll("\\..*", "");
      writer.println(String.format(" %-" + maxUnitNameLength + "s %-" + hostNameLength + "s %-11s%6s%9s", runner.getName(), hostName, state, 
         state == UnitState.COMPLETE ? runner.getStatus() : "",
            state == UnitState.COMPLETE ? millisToString(runner.getDuration()) 
                  :  state == UnitState.PROCESSING ? "+" + millisToString(runner.getDuration())
                  : ""));
   }
   
   private void printStateMapFooter(PrintWriter writer)
   {
      writer.println("================================================================================");
   }

   /**
    * Each added set is read again for every unit's command line, in the order added.
    */
   public void addPropertyset(PropertySet propertySet)
   {
      this.propertySets.add(propertySet);
   }

   public void addProperty(Property property)
   {
      this.properties.add(property);
   }

   public String getTarget()
   {
      return target;
   }

   public void setTarget(String target)
   {
      this.target = target;
   }

   public void setKeepLogs(boolean keepLogs)
   {
      this.keepLogs = keepLogs;
   }

   public void setRehostCommandPath(String rehostCommandPath)
   {
      this.rehostCommandPath = rehostCommandPath;
   }

   public void setHostPattern(String hostPattern)
   {
      this.hostPattern = hostPattern;
   }

   public void setProject(Project project)
   {
      this.project = project;
   }

   public void setUnitTypeName(String unitName)
   {
      this.unitTypeName = unitName;
   }

   public Integer getMaxThreads()
   {
      return maxThreads;
   }

   public void setMaxThreads(Integer maxThreads)
   {
      // Null or -1 both mean no explicit limit; any other value, 0 included, is kept as given.
      this.maxThreads = (maxThreads == null || maxThreads == -1) ? null : maxThreads;
   }

   public void setRepeatFirstFailure(boolean repeatFirstFailure)
   {
      this.repeatFirstFailure = repeatFirstFailure;
   }

   public void setSkipRemainingAfterUnitFailure(boolean skipRemainingAfterUnitFailure)
   {
      this.skipRemainingAfterUnitFailure = skipRemainingAfterUnitFailure;
   }

   /**
    * Case-insensitive: "concise" selects CONCISE; a name matching no level throws
    * IllegalArgumentException from valueOf.
    */
   public void setVerbose(String verbosity)
   {
      this.verbosityLevel = VerbosityLevel.valueOf(verbosity.toUpperCase());
   }

   public boolean isRunLocally()
   {
      return runLocally;
   }

   public void setRunLocally(boolean runLocally)
   {
      this.runLocally = runLocally;
   }

   /**
    * A unit supplies its display name, where its child runs, where its output goes, extra -D
    * properties, and whether it may start given the current name-to-state snapshot.
    */
   public static interface Unit
   {
      public String getName();

      public File getProcessWorkingDirectory();

      public File getOutputFile();

      public Map<String, String> getAdditionalAntProperties();

      public boolean isReady(Map<String, UnitState> runnerStates);
   }

   /**
    * Example: ["a", "b", "c"] with " " gives "a b c"; an empty list gives "".
    */
   public static String join(List<String> list, String delimiter)
   {
     StringBuilder sb = new StringBuilder();
     for (Iterator<String> iter = list.iterator(); iter.hasNext(); )
     {
       String element = iter.next();
       sb.append(element);
       if (iter.hasNext())
       {
         sb.append(delimiter);
       }
     }
     return sb.toString();
   }

}
