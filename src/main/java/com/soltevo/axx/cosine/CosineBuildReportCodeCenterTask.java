/*
 * An Ant task that inventories the jars in a build tree and writes an XML report about them.
 * execute walks the build root with the jar visitor and opens a Code Center connection. It then
 * turns each distinct MD5 into one record. Jars found in the Ivy cache or ivy/grapes get a
 * group:artifact:version from their path and, where the knowledge base knows it, component data
 * and licenses. Other jars count as locally built. Every record also gets its hash, all its
 * locations and a usage class, and the records are written as XML.
 */
package com.soltevo.axx.cosine;

import com.blackducksoftware.sdk.codecenter.client.util.CodeCenterServerProxyV7_0;
import com.blackducksoftware.sdk.codecenter.cola.ColaApi;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.blackducksoftware.sdk.codecenter.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectType;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentObjectKey;
import com.blackducksoftware.sdk.codecenter.fault.ErrorCode;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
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

import lombok.Setter;

import org.apache.tools.ant.Task;

public class CosineBuildReportCodeCenterTask extends Task {
  private static final long CONNECTION_TIMEOUT = 600000;
  /**
   * Default result for Iterables.find. A lookup that matches nothing returns this very object,
   * which callers test with equals or by identity.
   */
  private static final Path NULL_PATH = new File("").toPath();

  /**
   * Paths are relative to the build root; for example, modules/core/target/x.jar matches because
   * its third element is target.
   */
  private static final Predicate<Path> IN_MODULE_TARGET = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2 &&
          "target".equals(path.getName(2).toString());
    }
  };
  private static final Predicate<Path> IN_MODULE_LIB = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2 &&
          "lib".equals(path.getName(2).toString());
    }
  };
  /**
   * Narrower than IN_MODULE_TARGET: it matches modules/<module>/target/artifacts/..., so
   * determineUsage checks it first.
   */
  private static final Predicate<Path> IN_MODULE_ARTIFACT = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return "modules".equals(path.getName(0).toString()) && path.getNameCount() > 2 &&
          "target".equals(path.getName(2).toString()) &&
          "artifacts".equals(path.getName(3).toString());
    }
  };
  /**
   * Matches tools/retrieved/... or tools/sync/...; the anchored regex rejects names such as
   * retrieved2.
   */
  private static final Predicate<Path> IN_TOOLS_RETRIEVED_OR_SYNC = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return "tools".equals(path.getName(0).toString()) &&
          path.getName(1).toString().matches("^(retrieved|sync)$");
    }
  };

  /**
   * Relative to the build root, like the paths the visitor records.
   */
  private static final Path IVY_GRAPES_RELATIVE_PATH = new File("ivy/grapes").toPath();

  private static final Predicate<Path> IN_IVY_GRAPES = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return path.startsWith(IVY_GRAPES_RELATIVE_PATH.toString());
    }
  };

  /**
   * An instance field rather than a constant, because it reads ivyCacheRelativePath, which execute
   * may replace.
   */
  private final Predicate<Path> inIvyCachePredicate = new Predicate<Path>() {
    @Override
    public boolean apply(@Nonnull Path path) {
      return path.startsWith(ivyCacheRelativePath.toString());
    }
  };

  @Setter
  private String blackduckServerUri = "http://kb-server.example/";
  @Setter
  private String blackduckUser = "readonly";
  @Setter
  private String blackduckPassword = "CHANGE_ME";
  @Setter
  private String blackduckNamespace = "nexus";
  private Path buildRoot;
  private Path ivyCacheDirectory;
  private File output;

  /**
   * Default cache location relative to the build root, used unless setIvyCacheDirectory was called
   * before execute.
   */
  private Path ivyCacheRelativePath = new File("ivy/cache").toPath();

  @VisibleForTesting
  BinaryJarInventoryFileVisitor<Path> visitor = new BinaryJarInventoryFileVisitor<>();
  /**
   * Created in execute. The two APIs below are taken from it, so the lookup methods only work
   * after execute has connected.
   */
  CodeCenterServerProxyV7_0 codeCenterServer;
  ColaApi colaApi;
  ExternalIdApi externalIdApi;

  /**
   * Specify the build root directory, which will be recursively walked for each build
   * artifact, and then hashed by checksum.
   *
   * @param buildRoot the root build directory
   */
  public void setBuildRoot(String buildRoot) {
    this.buildRoot = new File(buildRoot).toPath();
    // Keeps the visitor's root in step, so the recorded paths are relative to the same directory
    // the predicates assume.
    visitor.setBuildRoot(this.buildRoot);
  }

  /**
   * Set the local Ivy cache directory.
   *
   * @param ivyCacheDirectory the Ivy cache directory
   */
  public void setIvyCacheDirectory(String ivyCacheDirectory) {
    this.ivyCacheDirectory = new File(ivyCacheDirectory).toPath();
  }

  public void setOutput(File output) {
    this.output = output;
  }

  @Override
  public void execute() {
    Preconditions.checkNotNull(buildRoot);
    Preconditions.checkNotNull(output);

    if (ivyCacheDirectory != null) {
      // For example, root /w/build and cache /w/build/ivy/cache give ivy/cache, which becomes the
      // prefix for the cache predicate and for GAV parsing.
      ivyCacheRelativePath = buildRoot.relativize(ivyCacheDirectory);
    }
    try {
      Files.walkFileTree(buildRoot, visitor);
    } catch (IOException e) {
      // Throwables.propagate wraps the checked IOException in a RuntimeException and throws it, so
      // the task stops before contacting the server.
      Throwables.propagate(e);
    }
    codeCenterServer = new CodeCenterServerProxyV7_0(blackduckServerUri, blackduckUser,
        blackduckPassword,
        CONNECTION_TIMEOUT);
    colaApi = codeCenterServer.getColaApi();
    externalIdApi = codeCenterServer.getExternalIdApi();

    List<KbComponentCodeCenterInfo> buildComponents = createGavRecords(visitor.md5ToFilePathsMap);
    printXmlReport(buildComponents, output);
  }

  private List<KbComponentCodeCenterInfo> createGavRecords(Multimap<HashCode, Path>
                                                               md5ToFilePathsMap) {
    List<KbComponentCodeCenterInfo> gavComponents = Lists.newArrayList();
    // Iterates a copy of the distinct hashes; each hash produces exactly one report record.
    Set<HashCode> keys = new HashSet<>(md5ToFilePathsMap.keySet());
    for (HashCode md5 : keys) {
      String md5string = md5.toString();
      Collection<Path> paths = md5ToFilePathsMap.get(md5);

      // Try to determine the retrieved Nexus artifact; first with the ivy cache
      // and if that fails then try ivy/grapes.
      // If neither gives us anything, it was generated locally (or it is a source artifact ...)
      Path nexusRetrievedItemPath = NULL_PATH;
      String[] gavJarPathParts = new String[]{};
      // A copy in the Ivy cache wins over one in ivy/grapes. With neither, the parts array stays
      // empty and the jar is handled as locally built.
      Path ivyCachePath = Iterables.find(paths, inIvyCachePredicate, NULL_PATH);
      Path ivyGrapesPath = Iterables.find(paths, IN_IVY_GRAPES, NULL_PATH);
      if (!ivyCachePath.equals(NULL_PATH)) {
        nexusRetrievedItemPath = ivyCachePath;
        // Example: ivy/cache/org.foo/bar/1.2/bar-1.2.jar relativizes to
        // org.foo/bar/1.2/bar-1.2.jar, which splits into group, artifact, version and file name.
        gavJarPathParts = ivyCacheRelativePath.relativize(nexusRetrievedItemPath).toString()
            .split("/");
      } else if (!ivyGrapesPath.equals(NULL_PATH)) {
        nexusRetrievedItemPath = ivyGrapesPath;
        gavJarPathParts = IVY_GRAPES_RELATIVE_PATH.relativize(nexusRetrievedItemPath).toString()
            .split("/");
      }

      KbComponentCodeCenterInfo retrievedComponentInfo;
      // Fill out fully ...
      if (!nexusRetrievedItemPath.equals(NULL_PATH)) {
        // The GAV joins the first three parts, for example org.foo:bar:1.2.
        retrievedComponentInfo = new KbComponentCodeCenterInfo(
            gavJarPathParts[0] + ':' + gavJarPathParts[1] + ':' + gavJarPathParts[2]);
        retrievedComponentInfo.setRetrievedCacheDirectory(
            nexusRetrievedItemPath.getParent().toString());
        retrievedComponentInfo.setRetrievedBinaryArtifact(gavJarPathParts[3]);
        String sourceJar = gavJarPathParts[3].replace(".jar", "-sources.jar");
        // The sources jar is looked for beside the binary, resolved against the build root because
        // the recorded path is relative. It is recorded only if it exists.
        if (new File(buildRoot.resolve(nexusRetrievedItemPath.getParent()).toString(), sourceJar).exists()) {
          retrievedComponentInfo.setRetrievedSourceArtifact(sourceJar);
        }

        try {
          // A knowledge-base fault is logged, and the record is kept with only its path-derived
          // data.
          populateBlackDuckInfo(retrievedComponentInfo);
        } catch (SdkFault fault) {
          // continue without knowledge-base data, saying why
          log(retrievedComponentInfo.getGav() + ": " + fault.getFaultInfo().getErrorCode() + " "
              + fault.getFaultInfo().getMessage());
        }
      } else {
        // Must have been a locally (re)generated artifact
        retrievedComponentInfo = new KbComponentCodeCenterInfo();
        // For local builds, a copy under a module's target/artifacts supplies the file name.
        // Otherwise the first recorded path does; it always exists, because every key came from at
        // least one put.
        Path projectArtifactPath = Iterables.find(paths, IN_MODULE_ARTIFACT, NULL_PATH);
        if (!projectArtifactPath.equals(NULL_PATH)) {
          retrievedComponentInfo.setRetrievedBinaryArtifact(projectArtifactPath.getFileName()
              .toString());
        } else {
          retrievedComponentInfo.setRetrievedBinaryArtifact(Iterables.get(paths, 0).getFileName()
              .toString());
        }
      }

      retrievedComponentInfo.setMd5Sum(md5string);
      // Every location with this hash is stored, not only the one the GAV came from.
      retrievedComponentInfo.setBuildTreeOccurences(paths);

      determineUsage(paths, retrievedComponentInfo);

      gavComponents.add(retrievedComponentInfo);
    }

    return gavComponents;
  }

  /**
   * Usage comes from where the copies sit, not from the GAV. The first matching test wins, so a
   * jar in both a module's target/artifacts and its lib is PROJECT_GENERATED. The != test against
   * NULL_PATH works because find returns that same default object when nothing matches.
   */
  private void determineUsage(Collection<Path> paths,
                              KbComponentCodeCenterInfo retrievedComponentInfo) {
    // Determine usage. Order is important.
    // Project-generated is a project artifact
    if (Iterables.find(paths, IN_MODULE_ARTIFACT, NULL_PATH) !=
        NULL_PATH) {
      retrievedComponentInfo.setUsage(KbComponentCodeCenterInfo.KbComponentUsage.PROJECT_GENERATED);
    }
    // Shipping is in modules/*/target, only (not modules/*/target/artifacts)
    else if (Iterables.find(paths, IN_MODULE_TARGET, NULL_PATH) !=
        NULL_PATH) {
      retrievedComponentInfo.setUsage(KbComponentCodeCenterInfo.KbComponentUsage.SHIPPING);
    }
    // Compiled against is in modules/*/lib
    else if (Iterables.find(paths, IN_MODULE_LIB, NULL_PATH) !=
        NULL_PATH) {
      retrievedComponentInfo
          .setUsage(KbComponentCodeCenterInfo.KbComponentUsage.COMPILED_AGAINST);
    }
    // Tools are in tools/{retrieved,sync}
    else if (Iterables.find(paths, IN_TOOLS_RETRIEVED_OR_SYNC, NULL_PATH) !=
        NULL_PATH) {
      retrievedComponentInfo.setUsage(KbComponentCodeCenterInfo.KbComponentUsage.TOOL);
    }
    // Tools retrieved into ivy/grapes
    else if (Iterables.find(paths, IN_IVY_GRAPES, NULL_PATH) !=
        NULL_PATH) {
      retrievedComponentInfo.setUsage(KbComponentCodeCenterInfo.KbComponentUsage.TOOL);
    }
    // Everything else unknown (or really, actual build tree location unknown)
    else {
      retrievedComponentInfo.setUsage(KbComponentCodeCenterInfo.KbComponentUsage.UNKNOWN);
    }
  }

  private void populateBlackDuckInfo(KbComponentCodeCenterInfo retrievedComponentInfo)
      throws SdkFault {
    String gav = retrievedComponentInfo.getGav();
    // A null id, from a missing external-id mapping or a logged fault, leaves the record without
    // knowledge-base fields.
    String componentId = getComponentForGav(blackduckNamespace, gav);
    if (componentId == null) {
      return;
    }
    final KbComponentIdToken componentIdToken = new KbComponentIdToken();
    componentIdToken.setId(componentId);
    List<KbComponentRelease> components = colaApi.getKbComponentReleases(componentIdToken);

    // Default to the first of the releases known under that component
    KbComponentRelease componentToUse = components.isEmpty() ? null : components.get(0);
    // A component with no releases also leaves the record unfilled.
    if (componentToUse == null) {
      return;
    }

    // If there is one matching our component's version, just use that
    String version = gav.split(":")[2];
    // Example: for org.foo:bar:1.2 the version is 1.2. If no release reports exactly 1.2, the
    // first release still supplies the id and name, but the stored version stays empty.
    String versionToUse = "";
    String versionIdToUse = "";
    for (KbComponentRelease component : components) {
      if (version.equals(component.getVersion())) {
        componentToUse = component;
        versionToUse = component.getVersion();
        versionIdToUse = "";
        break;
      }
    }

    retrievedComponentInfo.setKbComponentId(componentToUse.getId().getId());
    retrievedComponentInfo.setKbComponentName(componentToUse.getName());
    retrievedComponentInfo.setKbComponentVersion(versionToUse);
    retrievedComponentInfo.setKbComponentVersionId(versionIdToUse);
    // Licenses come from the component rather than the chosen release, which takes one more server
    // call.
    List<KbLicenseSummary> licenses = colaApi.getKbComponent(componentIdToken).getDeclaredLicenses();
    retrievedComponentInfo.setKbComponentLicenses(licenses);
  }

  @VisibleForTesting
  final String getGaForGav(String gav) {
    // Equal first and last colon positions mean at most one colon. So org.foo:bar, or a string
    // with no colon, is returned unchanged, while org.foo:bar:1.2 loses everything from its last
    // colon on.
    if (gav.indexOf(':') == gav.lastIndexOf(':')) {
      // we don't have a version
      return gav;
    } else {
      return gav.substring(0, gav.lastIndexOf(':'));
    }
  }

  @VisibleForTesting
  final String getComponentForGav(String namespace, String gav) {
    // try to get the component using external ids
    try {
      String ga = getGaForGav(gav);
      // Looks the component up by group:artifact alone within the given namespace, asking for the
      // KB_COMPONENT object type.
      KbComponentObjectKey key = (KbComponentObjectKey)
          externalIdApi.getObjectIdByExternalId(namespace, ga,
              CodeCenterObjectType.KB_COMPONENT);
      return key.getObjectId().getId();
    } catch (SdkFault fault) {
      // A missing mapping is an expected result and returns null without logging; any other fault
      // is logged before null is returned.
      if (ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND.equals(fault.getFaultInfo().getErrorCode())) {
        return null;
      }
      log(fault.getFaultInfo().getErrorCode() + " " + fault.getFaultInfo().getMessage());
      // we will bail
      return null;
    }
  }

  private void printXmlReport(List<KbComponentCodeCenterInfo> buildComponents, File outputFile) {
    XMLBuilder2 builder = XMLBuilder2.create("buildComponents");

    for (KbComponentCodeCenterInfo buildComponent : buildComponents) {
      // Each record appends its own element under the buildComponents root.
      buildComponent.append(builder);
    }

    Properties outputProperties = new Properties();
    outputProperties.put(OutputKeys.METHOD, "xml");
    outputProperties.put(OutputKeys.INDENT, "yes");
    // A transformer output property in the xml.apache.org namespace that sets two spaces per
    // indent level.
    outputProperties.put("{http://xml.apache.org/xslt}indent-amount", "2");
    outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "no");

    // The writer encodes UTF-8, truncates any existing file and is closed by try-with-resources.
    // Open or write failures are rethrown unchecked.
    try (PrintWriter writer = new PrintWriter(outputFile, Charsets.UTF_8.name())) {
      builder.toWriter(writer, outputProperties);
    } catch (IOException e) {
      Throwables.propagate(e);
    }
  }
}
