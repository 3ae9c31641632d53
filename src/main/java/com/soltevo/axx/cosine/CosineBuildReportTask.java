/*
 * Ant task that inventories the files under a build root, grouped by MD5 checksum by the visitor,
 * and writes one XML component record per distinct checksum. execute walks the tree, opens a
 * Protex connection and then calls createGavRecords. For each checksum, a copy under the ivy cache
 * or ivy/grapes yields a group:artifact:version that is looked up in the Black Duck knowledge base
 * through external ids. Every record also gets a usage class from determineUsage. printXmlReport
 * serializes the records. The setters must run before execute, and the API fields are only filled
 * inside execute.
 */
package com.soltevo.axx.cosine;

import com.blackducksoftware.sdk.fault.ErrorCode;
import com.blackducksoftware.sdk.fault.SdkFault;
import com.blackducksoftware.sdk.protex.client.util.ProtexServerProxy;
import com.blackducksoftware.sdk.protex.common.GetBehavior;
import com.blackducksoftware.sdk.protex.component.Component;
import com.blackducksoftware.sdk.protex.component.ComponentApi;
import com.blackducksoftware.sdk.protex.license.LicenseApi;
import com.blackducksoftware.sdk.protex.license.LicenseInfo;
import com.blackducksoftware.sdk.protex.policy.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.protex.policy.externalid.ProtexObjectKey;
import com.blackducksoftware.sdk.protex.policy.externalid.ProtexObjectType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.hash.HashCode;
import com.jamesmurty.utils.XMLBuilder2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.xml.transform.OutputKeys;

import org.apache.tools.ant.Task;

// CHECKSTYLE:OFF
public class CosineBuildReportTask extends Task {

    /**
     * Evaluates to 600000 and is passed to ProtexServerProxy as its connection timeout.
     */
    private static final long CONNECTION_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Empty-path sentinel given as the default to Iterables.find, so lookups return this instead
     * of null and callers test for it.
     */
    private static final Path NULL_PATH = new File("").toPath();

    /**
     * Matches paths shaped modules/<module>/target/..., that is, first name modules and third name
     * target.
     */
    private static final Predicate<Path> IN_MODULE_TARGET = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2 && "target".equals(path.getName(2).toString());
        }
    };

    /**
     * Same shape as IN_MODULE_TARGET but with lib as the third name, e.g. modules/core/lib/x.jar.
     */
    private static final Predicate<Path> IN_MODULE_LIB = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2 && "lib".equals(path.getName(2).toString());
        }
    };

    /**
     * Narrower than IN_MODULE_TARGET: the fourth name must also be artifacts, e.g.
     * modules/core/target/artifacts/core.jar.
     */
    private static final Predicate<Path> IN_MODULE_ARTIFACT = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2
                    && "target".equals(path.getName(2).toString())
                    && "artifacts".equals(path.getName(3).toString());
        }
    };

    /**
     * Matches tools/retrieved/... or tools/sync/...; the anchored regex rejects names such as
     * retrieved2.
     */
    private static final Predicate<Path> IN_TOOLS_RETRIEVED_OR_SYNC = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return "tools".equals(path.getName(0).toString()) && path.getName(1).toString().matches("^(retrieved|sync)$");
        }
    };

    private static final Path IVY_GRAPES_RELATIVE_PATH = new File("ivy/grapes").toPath();

    /**
     * Path.startsWith(String) compares whole name elements, so ivy/grapes/org/a/b.jar matches and
     * ivy/grapesX/b.jar does not.
     */
    private static final Predicate<Path> IN_IVY_GRAPES = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return path.startsWith(IVY_GRAPES_RELATIVE_PATH.toString());
        }
    };

    /**
     * An instance field, not static, because it reads ivyCacheRelativePath at call time, after
     * execute may have replaced that value.
     */
    private final Predicate<Path> inIvyCachePredicate = new Predicate<Path>() {
        @Override
        public boolean apply(@Nonnull Path path) {
            return path.startsWith(ivyCacheRelativePath.toString());
        }
    };

    /**
     * Ant calls the matching setters for attributes given in the build file; otherwise these
     * defaults reach ProtexServerProxy and the external-id lookup.
     */
    private String blackduckServerUri = "http://protex.example/";
    private String blackduckUser = "build-user@mail.example";
    private String blackduckPassword = "<password>";
    private String blackduckNamespace = "nexus";

    private Path buildRoot;
    private Path ivyCacheDirectory;
    private File output;

    /**
     * Defaults to ivy/cache; execute replaces it with the ivy cache directory relative to
     * buildRoot when one was set.
     */
    private Path ivyCacheRelativePath = new File("ivy/cache").toPath();

    /**
     * Walked over buildRoot in execute; its md5ToFilePathsMap supplies the checksum-to-paths
     * groups that createGavRecords reads.
     */
    @VisibleForTesting
    BinaryJarInventoryFileVisitor<Path> visitor = new BinaryJarInventoryFileVisitor<Path>();

    /**
     * Null until execute connects; populateBlackDuckInfo and getComponentForGav depend on these
     * being set first.
     */
    ProtexServerProxy protexServer;
    ComponentApi componentApi;
    ExternalIdApi externalIdApi;
    LicenseApi licenseApi;

    public void setBlackduckServerUri(String blackduckServerUri) {
        this.blackduckServerUri = blackduckServerUri;
    }

    public void setBlackduckUser(String blackduckUser) {
        this.blackduckUser = blackduckUser;
    }

    public void setBlackduckPassword(String blackduckPassword) {
        this.blackduckPassword = blackduckPassword;
    }

    public void setBlackduckNamespace(String blackduckNamespace) {
        this.blackduckNamespace = blackduckNamespace;
    }

    /**
     * Also hands the root to the visitor, so the visitor is configured as soon as Ant sets the
     * attribute.
     */
    public void setBuildRoot(String buildRoot) {
        this.buildRoot = new File(buildRoot).toPath();
        visitor.setBuildRoot(this.buildRoot);
    }

    /**
     * Stored as given; execute relativizes it against buildRoot, which Path.relativize only
     * accepts when both are absolute or both relative.
     */
    public void setIvyCacheDirectory(String ivyCacheDirectory) {
        this.ivyCacheDirectory = new File(ivyCacheDirectory).toPath();
    }

    public void setOutput(File output) {
        this.output = output;
    }

    @Override
    public void execute() {

        // buildRoot and output are required; a missing one fails with NullPointerException before
        // any walking or network work.
        Preconditions.checkNotNull(buildRoot);
        Preconditions.checkNotNull(output);

        // Must come before createGavRecords because inIvyCachePredicate reads the result; e.g.
        // root /b and cache /b/ivy/cache2 give ivy/cache2.
        if (ivyCacheDirectory != null) {
            ivyCacheRelativePath = buildRoot.relativize(ivyCacheDirectory);
        }

        try {
            // Throwables.propagate rethrows a walk IOException unchecked, which aborts the task.
            Files.walkFileTree(buildRoot, visitor);
        } catch (IOException e) {
            Throwables.propagate(e);
        }

        protexServer = new ProtexServerProxy(blackduckServerUri, blackduckUser, blackduckPassword, CONNECTION_TIMEOUT);

        // All three API handles come from this one proxy and are reused for every lookup in
        // createGavRecords.
        componentApi = protexServer.getComponentApi();
        externalIdApi = protexServer.getExternalIdApi();
        licenseApi = protexServer.getLicenseApi();

        List<RetrievedComponentInfo> buildComponents = createGavRecords(visitor.md5ToFilePathsMap);

        printXmlReport(buildComponents, output);
    }

    /**
     * Builds one record per distinct MD5. Only cache or grapes copies produce a GAV and a
     * knowledge-base lookup; other checksums get just a binary artifact name. Output order follows
     * HashSet iteration, so it can differ between runs.
     */
    private List<RetrievedComponentInfo> createGavRecords(Multimap<HashCode, Path> md5ToFilePathsMap) {

        List<RetrievedComponentInfo> gavComponents = Lists.newArrayList();

        Set<HashCode> keys = new HashSet<HashCode>(md5ToFilePathsMap.keySet());

        for (HashCode md5 : keys) {

            String md5string = md5.toString();
            Collection<Path> paths = md5ToFilePathsMap.get(md5);

            Path nexusRetrievedItemPath = NULL_PATH;
            String[] gavJarPathParts = new String[] {};

            Path ivyCachePath = Iterables.find(paths, inIvyCachePredicate, NULL_PATH);
            Path ivyGrapesPath = Iterables.find(paths, IN_IVY_GRAPES, NULL_PATH);

            // A cache copy takes precedence over a grapes copy when a checksum appears in both.
            if (!ivyCachePath.equals(NULL_PATH)) {
                nexusRetrievedItemPath = ivyCachePath;
                // Example: ivy/cache/org.foo/bar/1.2/bar-1.2.jar relativizes to
                // org.foo/bar/1.2/bar-1.2.jar and splits into org.foo, bar, 1.2 and bar-1.2.jar.
                // Splitting on / ties this to that separator, and the layout needs at least four
                // segments.
                gavJarPathParts = ivyCacheRelativePath.relativize(nexusRetrievedItemPath).toString().split("/");
            } else if (!ivyGrapesPath.equals(NULL_PATH)) {
                nexusRetrievedItemPath = ivyGrapesPath;
                gavJarPathParts = IVY_GRAPES_RELATIVE_PATH.relativize(nexusRetrievedItemPath).toString().split("/");
            }

            RetrievedComponentInfo retrievedComponentInfo;

            if (!nexusRetrievedItemPath.equals(NULL_PATH)) {
                // From the example the GAV is org.foo:bar:1.2, the cache directory is the jar's
                // parent and the binary artifact is bar-1.2.jar.
                retrievedComponentInfo = new RetrievedComponentInfo(gavJarPathParts[0] + ':' + gavJarPathParts[1] + ':' + gavJarPathParts[2]);
                retrievedComponentInfo.setRetrievedCacheDirectory(nexusRetrievedItemPath.getParent().toString());
                retrievedComponentInfo.setRetrievedBinaryArtifact(gavJarPathParts[3]);

                // bar-1.2.jar becomes bar-1.2-sources.jar, recorded only if that file exists
                // beside the binary once resolved against buildRoot.
                String sourceJar = gavJarPathParts[3].replace(".jar", "-sources.jar");

                if (new File(buildRoot.resolve(nexusRetrievedItemPath.getParent()).toString(), sourceJar).exists()) {
                    retrievedComponentInfo.setRetrievedSourceArtifact(sourceJar);
                }

                // A fault from the version or license calls ends that lookup but keeps the record;
                // getComponentForGav handles its own faults and returns null instead.
                try {
                    populateBlackDuckInfo(retrievedComponentInfo);
                } catch (SdkFault e) {
                    // no component information; say why
                    log(retrievedComponentInfo.getGav() + ": " + e.getFaultInfo().getErrorCode() + " " + e.getFaultInfo().getMessage());
                }
            } else {
                retrievedComponentInfo = new RetrievedComponentInfo();
                Path projectArtifactPath = Iterables.find(paths, IN_MODULE_ARTIFACT, NULL_PATH);

                if (!projectArtifactPath.equals(NULL_PATH)) {
                    retrievedComponentInfo.setRetrievedBinaryArtifact(projectArtifactPath.getFileName().toString());
                } else {
                    retrievedComponentInfo.setRetrievedBinaryArtifact(Iterables.get(paths, 0).getFileName().toString());
                }
            }

            retrievedComponentInfo.setMd5Sum(md5string);
            retrievedComponentInfo.setBuildTreeOccurences(paths);

            // determineUsage sees every path of the checksum, so usage reflects all places the
            // file appears, not only the path that gave the GAV.
            determineUsage(paths, retrievedComponentInfo);

            gavComponents.add(retrievedComponentInfo);

        }
        return gavComponents;
    }

    @SuppressWarnings("CHECKSTYLE:MagicNumber")
    private void determineUsage(Collection<Path> paths, RetrievedComponentInfo retrievedComponentInfo) {
        // Checks run in priority order, so a file found both as a module artifact and in a lib
        // directory is PROJECT_GENERATED. Iterables.find returns the NULL_PATH instance itself on
        // no match, which is what lets the identity comparison work.
        if (Iterables.find(paths, IN_MODULE_ARTIFACT, NULL_PATH) != NULL_PATH) {
            retrievedComponentInfo.setUsage(RetrievedComponentInfo.RetrievedComponentUsage.PROJECT_GENERATED);
        } else if (Iterables.find(paths, IN_MODULE_TARGET, NULL_PATH) != NULL_PATH) {
            retrievedComponentInfo.setUsage(RetrievedComponentInfo.RetrievedComponentUsage.SHIPPING);
        } else if (Iterables.find(paths, IN_MODULE_LIB, NULL_PATH) != NULL_PATH) {
            retrievedComponentInfo.setUsage(RetrievedComponentInfo.RetrievedComponentUsage.COMPILED_AGAINST);
        } else if (Iterables.find(paths, IN_TOOLS_RETRIEVED_OR_SYNC, NULL_PATH) != NULL_PATH) {
            retrievedComponentInfo.setUsage(RetrievedComponentInfo.RetrievedComponentUsage.TOOL);
        } else {
            retrievedComponentInfo.setUsage(RetrievedComponentInfo.RetrievedComponentUsage.UNKNOWN);
        }
    }

    /**
     * Leaves the knowledge-base fields untouched when the GA has no mapping or the component has
     * no versions. If no version name equals the GAV's third part, the first version supplies id,
     * name and licenses, while version and version id are set to empty strings.
     */
    private void populateBlackDuckInfo(RetrievedComponentInfo retrievedComponentInfo) throws SdkFault {

        String gav = retrievedComponentInfo.getGav();

        String componentId = getComponentForGav(blackduckNamespace, gav);

        if (componentId == null) {
            return;
        }

        List<Component> components = componentApi.getComponentVersions(componentId);

        Component componentToUse = components.isEmpty() ? null : components.get(0);

        if (componentToUse == null) {
            return;
        }

        String version = gav.split(":")[2];
        String versionToUse = "";
        String versionIdToUse = "";

        for (Component component : components) {
            if (version.equals(component.getVersionName())) {
                componentToUse = component;
                versionToUse = component.getVersionName();
                versionIdToUse = component.getComponentKey().getVersionId();
                break;
            }
        }

        retrievedComponentInfo.setKbComponentId(componentToUse.getComponentKey().getComponentId());
        retrievedComponentInfo.setKbComponentName(componentToUse.getComponentName());
        retrievedComponentInfo.setKbComponentVersion(versionToUse);
        retrievedComponentInfo.setKbComponentVersionId(versionIdToUse);

        retrievedComponentInfo.setKbComponentPrimaryLicense(licenseApi.getLicenseById(componentToUse.getPrimaryLicenseId()));

        // Lists.transform gives a view that maps each LicenseInfo to its id as it is read.
        List<String> licenseIds = Lists.transform(componentToUse.getLicenses(), new Function<LicenseInfo, String>() {
            public String apply(LicenseInfo input) {
                return input.getLicenseId();
            }
        });

        retrievedComponentInfo.setKbComponentLicenses(licenseApi.getLicensesById(licenseIds, GetBehavior.CONTINUE_IF_NOT_FOUND));
    }

    /**
     * Drops the last colon segment, so org.foo:bar:1.2 gives org.foo:bar. With one colon or none,
     * indexOf equals lastIndexOf and the string is returned unchanged.
     */
    final String getGaForGav(String gav) {
        if (gav.indexOf(':') == gav.lastIndexOf(':')) {
            return gav;
        }

        return gav.substring(0, gav.lastIndexOf(':'));
    }

    /**
     * Looks up the GA, not the full GAV, in the namespace to get a component id. A missing mapping
     * returns null quietly; any other fault is logged and also returns null, so callers see no
     * exception.
     */
    final String getComponentForGav(String namespace, String gav) {

        try {
            String ga = getGaForGav(gav);
            ProtexObjectKey key = externalIdApi.getObjectIdByExternalId(namespace, ga, ProtexObjectType.COMPONENT);
            return key.getObjectId();
        } catch (SdkFault fault) {

            if (ErrorCode.EXTERNAL_ID_MAPPING_NOT_FOUND.equals(fault.getFaultInfo().getErrorCode())) {
                return null;
            }

            log(fault.getFaultInfo().getErrorCode() + " " + fault.getFaultInfo().getMessage());
            return null;
        }
    }

    private void printXmlReport(List<RetrievedComponentInfo> buildComponents, File outputFile) {

        // Each record appends its own element under this buildComponents root.
        XMLBuilder2 builder = XMLBuilder2.create("buildComponents");

        for (RetrievedComponentInfo buildComponent : buildComponents) {
            buildComponent.append(builder);
        }

        Properties outputProperties = new Properties();
        // Explicitly identify the output as an XML document
        outputProperties.put(OutputKeys.METHOD, "xml");
        // Pretty-print the XML output (doesn't work in all cases)
        outputProperties.put(OutputKeys.INDENT, "yes");
        // Get 2-space indenting when using the Apache transformer
        outputProperties.put("{http://xml.apache.org/xslt}indent-amount", "2");
        // Keep the XML declaration header
        outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "no");

        // PrintWriter creates or truncates the file and encodes UTF-8; try-with-resources closes
        // it even when toWriter fails.
        try (PrintWriter writer = new PrintWriter(outputFile, Charsets.UTF_8.name())) {
            builder.toWriter(writer, outputProperties);
        } catch (IOException e) {
            Throwables.propagate(e);
        }

    }
}
