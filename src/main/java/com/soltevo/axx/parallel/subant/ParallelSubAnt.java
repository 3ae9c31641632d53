/*
 * Scans the nested filesets for build files, parses the Ivy file beside each one into a module
 * descriptor, and links the modules by their dependencies. It then rejects cycles, ranks modules
 * by how many modules transitively require them, and can narrow the list to modules that depend on
 * chosen ones or write it as a graphviz graph. The list goes to the ParallelAntExecutor, which
 * asks each unit through isReady whether its dependencies are complete. The built list is cached
 * in the Ant project under "module.items", so a later run in the same project reuses it. The
 * dependency and output settings are reapplied on every run.
 */
package com.soltevo.axx.parallel.subant;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.soltevo.axx.parallel.ParallelAntExecutor;
import com.soltevo.common.graph.DisplayGraph;
import com.soltevo.common.graph.DisplayNode;
import com.soltevo.common.graph.Graph;
import com.soltevo.common.graph.GraphvizEncoder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.ant.IvyTask;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.ivy.plugins.version.VersionMatcher;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.StringResource;
import org.apache.tools.ant.util.ResourceUtils;

/**
 * An Ivy task that runs a target of each module's build file in parallel.
 * The module dependencies are read from the {@code ivy.xml} files next to the
 * build files, and a module is only started once the modules it depends on
 * have completed.
 */
public class ParallelSubAnt extends IvyTask {
    /**
     * Most setters forward straight into this executor, so the project and the options must be set
     * before doExecute runs.
     */
    private final ParallelAntExecutor<ModuleItem> parallelAntExecutor;

    /**
     * doExecute throws a BuildException when no fileset was added.
     */
    private List<FileSet> buildFileSets = new ArrayList<>();
    private String ivyFilePath;
    private boolean ignoreDependencies;
    private String outputFilePath;
    /**
     * Null means every module is run; otherwise it holds the names from setFromModules.
     */
    private List<String> fromModules;
    /**
     * Null when never set or set to an empty string, in which case no graph file is written.
     */
    private String graphOutputFile;

    /**
     * Puts modules with a higher required-by count first and breaks ties by name in ascending
     * order; for example A=3, B=1, C=3 sorts as A, C, B.
     */
    private static final Comparator<ModuleItem> BY_REQUIRED_BY_COUNT = new Comparator<ModuleItem>() {
        @Override
        public int compare(ModuleItem o1, ModuleItem o2) {
            if (o1.getRequiredByCount() == o2.getRequiredByCount()) {
                return o1.getName().compareTo(o2.getName());
            } else if (o1.getRequiredByCount() > o2.getRequiredByCount()) {
                return -1;
            }
            return 1;
        }
    };

    /**
     * directDependencies stays null until calculateDirectDependencies runs, and every method that
     * walks it depends on that call happening first.
     */
    private static class ModuleItem
            implements ParallelAntExecutor.Unit {
        private final ModuleDescriptor moduleDescriptor;
        private final File buildFile;
        private final VersionMatcher versionMatcher;
        private Collection<ModuleItem> directDependencies;
        private int requiredByCount;
        private boolean ignoreDependencies;
        private String outputFilePath;

        ModuleItem(ModuleDescriptor moduleDescriptor, File buildFile, VersionMatcher versionMatcher) {
            this.moduleDescriptor = moduleDescriptor;
            this.buildFile = buildFile;
            this.versionMatcher = versionMatcher;
        }

        public ModuleDescriptor getModuleDescriptor() {
            return moduleDescriptor;
        }

        @Override
        public String getName() {
            return moduleDescriptor.getModuleRevisionId().getName();
        }

        public int getRequiredByCount() {
            return requiredByCount;
        }

        public File getBuildFile() {
            return buildFile;
        }

        /**
         * Replaces any earlier list by testing this descriptor against every given item with Ivy's
         * dependsOn and the settings' version matcher.
         */
        public void calculateDirectDependencies(Collection<ModuleItem> moduleItems) {
            directDependencies = new ArrayList<>();
            for (ModuleItem moduleItem : moduleItems) {
                if (moduleDescriptor.dependsOn(versionMatcher, moduleItem.getModuleDescriptor())) {
                    directDependencies.add(moduleItem);
                }
            }
        }

        /**
         * Adds one to this module and recurses into every dependency, so a count sums every path
         * that reaches the module. For example, if A needs B and C and both need D, calling it
         * once on each of the four gives D a count of 5. On a cycle this would recurse without
         * end, which is why the cycle check runs first.
         */
        public void propagateRequiredByCount() {
            this.requiredByCount++;
            for (ModuleItem dependency : directDependencies) {
                dependency.propagateRequiredByCount();
            }
        }

        public void assertNoCircularRelationships() {
            recursivelyAssertNoCircularRelationships(new ArrayList<String>());
        }

        /**
         * The index is looked up before the name is appended, so the reported slice begins and
         * ends with the repeated module: for chain [A, B] reaching A again, it reports "A -> B ->
         * A".
         */
        private void recursivelyAssertNoCircularRelationships(List<String> dependencyChain) {
            final int index = dependencyChain.indexOf(getName());
            dependencyChain.add(getName());
            if (index != -1) {
                throw new BuildException(
                        "Circular dependency found: "
                                + Joiner.on(" -> ").join(dependencyChain.subList(index, dependencyChain.size())));
            }
            for (ModuleItem dependency : directDependencies) {
                // Each branch gets its own copy of the chain, so siblings that share a dependency
                // are not taken for a cycle.
                dependency.recursivelyAssertNoCircularRelationships(new ArrayList<String>(dependencyChain));
            }
        }

        @Override
        public boolean isReady(Map<String, ParallelAntExecutor.UnitState> unitStates) {
            // With dependencies ignored, every module may start at once.
            if (ignoreDependencies) {
                return true;
            }
            for (ModuleItem moduleItem : directDependencies) {
                final ParallelAntExecutor.UnitState dependencyState = unitStates.get(moduleItem.getName());
                // A dependency missing from the state map, such as one filtered out, does not
                // block; only a listed state other than COMPLETE does.
                if (dependencyState != null && dependencyState != ParallelAntExecutor.UnitState.COMPLETE) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Map<String, String> getAdditionalAntProperties() {
            return Collections.emptyMap();
        }

        @Override
        public File getProcessWorkingDirectory() {
            return getBuildFile().getParentFile();
        }

        @Override
        public File getOutputFile() {
            // A relative output path is resolved inside the build file's directory; outputFilePath
            // is set by buildModuleItems before execution.
            return new File(getProcessWorkingDirectory(), outputFilePath);
        }

        public void setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
        }

        public void setIgnoreDependencies(boolean ignoreDependencies) {
            this.ignoreDependencies = ignoreDependencies;
        }

        public Collection<ModuleItem> getDirectDependencies() {
            return directDependencies;
        }

        /**
         * Returns true when this module is one of the given ones or any transitive dependency is,
         * so the chosen modules themselves pass the filter.
         */
        public boolean dependsOnAny(Collection<ModuleItem> moduleItems) {
            if (moduleItems.contains(this)) {
                return true;
            }
            for (ModuleItem dependency : directDependencies) {
                if (dependency.dependsOnAny(moduleItems)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * The executor labels its units as "MODULE".
     */
    public ParallelSubAnt() {
        super();
        parallelAntExecutor = new ParallelAntExecutor<>();
        parallelAntExecutor.setUnitTypeName("MODULE");
    }

    public void addFileset(FileSet buildFiles) {
        buildFileSets.add(buildFiles);
    }

    /**
     * Adds a set of properties that will be used as the default properties for each subant.
     *
     * @param propertySet the property set
     */
    public void addPropertyset(PropertySet propertySet) {
        parallelAntExecutor.addPropertyset(propertySet);
    }

    /**
     * Adds a property that will be used as a default property for each subant.
     *
     * @param property the property
     */
    public void addProperty(Property property) {
        parallelAntExecutor.addProperty(property);
    }

    /**
     * ivyFilePath is relative to the build file's own directory and is filled in by
     * buildModuleItems before use.
     */
    private File getIvyFileFor(File buildFile) {
        return new File(buildFile.getParentFile(), ivyFilePath);
    }

    public void setIvyfilepath(String ivyFilePath) {
        this.ivyFilePath = ivyFilePath;
    }

    public void setTarget(String target) {
        parallelAntExecutor.setTarget(target);
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public void setGraphOutputFile(String graphOutputFile) {
        // An empty string turns graph output off instead of naming a file.
        if (graphOutputFile.isEmpty()) {
            this.graphOutputFile = null;
        } else {
            this.graphOutputFile = graphOutputFile;
        }
    }

    public void setIgnoreDependencies(boolean ignoreDependencies) {
        this.ignoreDependencies = ignoreDependencies;
    }

    public void setKeepLogs(boolean keepLogs) {
        parallelAntExecutor.setKeepLogs(keepLogs);
    }

    public void setRehostCommandPath(String rehostCommandPath) {
        parallelAntExecutor.setRehostCommandPath(rehostCommandPath);
    }

    public void setHostPattern(String hostPattern) {
        parallelAntExecutor.setHostPattern(hostPattern);
    }

    public void setMaxThreads(int maxThreads) {
        parallelAntExecutor.setMaxThreads(maxThreads);
    }

    public void setRunLocally(boolean runLocally) {
        parallelAntExecutor.setRunLocally(runLocally);
    }

    public void setSkipRemainingAfterModuleFailure(boolean skipRemainingAfterModuleFailure) {
        parallelAntExecutor.setSkipRemainingAfterUnitFailure(skipRemainingAfterModuleFailure);
    }

    public void setFromModules(String fromModules) {
        // Null, blank or "*" selects all modules; otherwise each comma-separated entry is kept as
        // is and must match a module name exactly.
        this.fromModules = fromModules == null || fromModules.trim().isEmpty() || "*".equals(fromModules.trim())
                ? null
                : Arrays.asList(fromModules.split(","));
    }

    @Override
    public void setProject(Project project) {
        super.setProject(project);
        // The executor receives the same project that Ivy and Ant use for this task.
        parallelAntExecutor.setProject(project);
    }

    /**
     * An explicit path wins; otherwise the log goes under "target" named after the target, for
     * example target "test" on a Unix system gives "target/ant-test.log", or "target/ant.log" with
     * no target.
     */
    private String getOutputFilePath() {
        if (outputFilePath != null && outputFilePath.length() != 0) {
            return outputFilePath;
        } else if (parallelAntExecutor.getTarget() != null) {
            return String.format("target%sant-%s.log", System.getProperty("file.separator"), parallelAntExecutor.getTarget());
        } else {
            return String.format("target%sant.log", System.getProperty("file.separator"));
        }
    }

    /**
     * The main method of the task, called by Ant after the task has been initialized
     */
    @Override
    public void doExecute() {
        if (buildFileSets.isEmpty()) {
            throw new BuildException("at least one nested fileset should be provided in ivy build list");
        }

        // Filtering happens after the full list is built, so the project cache keeps every module
        // while the graph and the run see only the filtered ones.
        List<ModuleItem> modules = filterFromModules(buildModuleItems());
        if (graphOutputFile != null) {
            printGraphOutput(modules);
        }
        // The whole ordered module list is passed, with null as the second argument.
        parallelAntExecutor.execute(modules, null);
    }

    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
            justification = "Don't care about return value of mkdirs.")
    private void printGraphOutput(List<ModuleItem> modules) {
        // Nodes are added first, then one edge from each module to each of its direct
        // dependencies.
        Graph<ModuleItem> graph = Graph.create();
        for (ModuleItem moduleItem : modules) {
            graph.addNode(moduleItem);
        }
        for (ModuleItem moduleItem : modules) {
            for (ModuleItem dependency : moduleItem.getDirectDependencies()) {
                graph.addEdge(moduleItem, dependency);
            }
        }
        try {
            log(String.format("Writing dependency graph in graphviz dot format to:%n%s", graphOutputFile));
            log("You can transitively reduce the graph using graphviz's \"tred\" executable.");
            // The graph is named after the Ant project, labels each node with the module name and
            // ranks from bottom to top.
            String graphviz = DisplayGraph.fromGraph(getProject().getName(), graph, new Function<ModuleItem, DisplayNode>() {
                @Override
                public DisplayNode apply(ModuleItem input) {
                    return new DisplayNode(null, input.getName(), null);
                }
            }).toGraphviz(GraphvizEncoder.RankDir.BOTTOM_TO_TOP);
            File graphOutput = new File(graphOutputFile);
            File graphOutputDir = graphOutput.getParentFile();
            // A bare file name has no parent, in which case no directory is created.
            if (graphOutputDir != null) {
                graphOutputDir.mkdirs();
            }
            // Writes the dot text into the target file.
            ResourceUtils.copyResource(new StringResource(graphviz), new FileResource(graphOutput));
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    private List<ModuleItem> filterFromModules(List<ModuleItem> moduleItems) {
        List<ModuleItem> fromModuleItems = getFromModuleItems(moduleItems);
        // If no configured name matches a module, every module is run rather than none.
        if (fromModuleItems == null || fromModuleItems.isEmpty()) {
            return moduleItems;
        }

        List<ModuleItem> filteredModules = new ArrayList<>();
        for (ModuleItem moduleItem : moduleItems) {
            if (moduleItem.dependsOnAny(fromModuleItems)) {
                filteredModules.add(moduleItem);
            }
        }
        return filteredModules;
    }

    @SuppressFBWarnings("DLC_DUBIOUS_LIST_COLLECTION")
    private List<ModuleItem> getFromModuleItems(List<ModuleItem> moduleItems) {
        if (fromModules == null) {
            return null;
        }

        List<ModuleItem> fromModuleItems = new ArrayList<>();
        for (ModuleItem moduleItem : moduleItems) {
            if (fromModules.contains(moduleItem.getName())) {
                fromModuleItems.add(moduleItem);
            }
        }
        return fromModuleItems;
    }

    @SuppressWarnings("unchecked")
    private List<ModuleItem> buildModuleItems() {
        // reuse the module items already built and stored in the project, if any
        List<ModuleItem> moduleItems = (List<ModuleItem>) getProject().getReference("module.items");
        if (moduleItems == null) {
            Ivy ivy = getIvyInstance();
            IvySettings settings = ivy.getSettings();
            // Falls back to the Ivy variable "ivy.buildlist.ivyfilepath" when the attribute was
            // not set.
            ivyFilePath = getProperty(ivyFilePath, settings, "ivy.buildlist.ivyfilepath");

            moduleItems = new ArrayList<>();
            for (FileSet fs : buildFileSets) {
                DirectoryScanner scanner = fs.getDirectoryScanner(getProject());
                for (String buildFileName : scanner.getIncludedFiles()) {
                    File buildFile = new File(scanner.getBasedir(), buildFileName);
                    File ivyFile = getIvyFileFor(buildFile);
                    // Build files without an Ivy file beside them are skipped without notice.
                    if (ivyFile.exists()) {
                        try {
                            ModuleDescriptor md = ModuleDescriptorParserRegistry.getInstance().parseDescriptor(
                                    settings, ivyFile.toURI().toURL(), doValidate(settings));

                            moduleItems.add(new ModuleItem(md, buildFile, settings.getVersionMatcher()));
                        } catch (Exception ex) {
                            // A single unreadable Ivy file stops the whole task, naming both the
                            // build file and the Ivy file.
                            throw new BuildException("impossible to parse ivy file for " + buildFile + ": ivyfile=" + ivyFile
                                    + " exception=" + ex, ex);
                        }
                    }
                }
            }

            // Resolve dependencies, reject cycles and order modules by how many modules require them.
            for (ModuleItem moduleItem : moduleItems) {
                // All dependency lists must exist before the cycle check and the count
                // propagation, since both recurse through them.
                moduleItem.calculateDirectDependencies(moduleItems);
            }
            for (ModuleItem moduleItem : moduleItems) {
                // Runs before propagation so that a cycle fails with a readable chain instead of
                // endless recursion.
                moduleItem.assertNoCircularRelationships();
            }
            for (ModuleItem moduleItem : moduleItems) {
                moduleItem.propagateRequiredByCount();
            }
            // Ranking uses the counts built above, so modules needed by the most others come
            // first.
            Collections.sort(moduleItems, BY_REQUIRED_BY_COUNT);

            // Later runs in this project reuse this list and do not rescan their own filesets or
            // Ivy file path.
            getProject().addReference("module.items", moduleItems);
        }

        // Set on every run because cached items keep whatever values a previous run left on them.
        for (ModuleItem moduleItem : moduleItems) {
            moduleItem.setIgnoreDependencies(ignoreDependencies);
            moduleItem.setOutputFilePath(getOutputFilePath());
        }
        return moduleItems;
    }
}
