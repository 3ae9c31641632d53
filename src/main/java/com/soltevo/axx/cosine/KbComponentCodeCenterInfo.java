/*
 * Holds one build artifact's checksum, locations, usage and knowledge-base match, filled through
 * setters and then written by append as a component element on a caller's XMLBuilder2. String
 * fields start empty, so an artifact with no match still produces every element, with empty text.
 * The nested enum supplies the text written for the usage element.
 */
package com.soltevo.axx.cosine;

import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.google.common.collect.Lists;
import com.jamesmurty.utils.XMLBuilder2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

class KbComponentCodeCenterInfo {

    /**
     * toString returns the display text, e.g. COMPILED_AGAINST is written as RequiredForCompile.
     */
    enum KbComponentUsage {
        PROJECT_GENERATED("ProjectGenerated"),
        SHIPPING("Shipping"),
        COMPILED_AGAINST("RequiredForCompile"),
        TOOL("BuildTool"),
        UNKNOWN("Unknown");

        private final String usage;

        KbComponentUsage(String usage) {
            this.usage = usage;
        }

        @Override
        public String toString() {
            return usage;
        }
    }

    private String gav = "";
    private String md5Sum = "";
    private String retrievedCacheDirectory = "";
    private String retrievedBinaryArtifact = "";
    private String retrievedSourceArtifact = "";
    /**
     * Replaced wholesale by setBuildTreeOccurences; append emits one buildTreePath element per
     * entry.
     */
    private Collection<Path> buildTreeOccurences = Lists.newArrayList();

    /**
     * No default: it must be set before append, which calls toString on it.
     */
    private KbComponentUsage usage;

    private String kbComponentId = "";
    private String kbComponentName = "";
    private String kbComponentVersion = "";
    private String kbComponentVersionId = "";
    private List<KbLicenseSummary> kbComponentLicenses = Lists.newArrayList();

    /**
     * Used for artifacts without a GAV; the gav element is then written empty.
     */
    KbComponentCodeCenterInfo() {
        gav = "";
    }

    /**
     * The GAV string is stored as given and written verbatim into the gav element.
     */
    KbComponentCodeCenterInfo(String gav) {
        this.gav = gav;
    }

    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_INFERRED")
    public void append(XMLBuilder2 builder) {

        // Fields are written as child elements in a fixed order; each up() returns to
        // componentRoot so the next element becomes a sibling.
        XMLBuilder2 componentRoot = builder.element("component");

        boolean componentRequiresSourcePublish = false;

        componentRoot
                .element("gav").text(gav).up()
                .element("md5").text(md5Sum).up()
                .element("cacheDirectory").text(retrievedCacheDirectory).up()
                .element("binaryArtifact").text(retrievedBinaryArtifact).up()
                .element("sourceArtifact").text(retrievedSourceArtifact).up()
                .element("usage").text(usage.toString()).up()

                .element("kbComponentId").text(kbComponentId).up()
                .element("kbComponentName").text(kbComponentName).up()
                .element("kbComponentVersion").text(kbComponentVersion).up()
                .element("kbComponentVersionId").text(kbComponentVersionId).up();

        componentRoot
                .element("primaryLicense").text("TODO").up()
                .element("primaryLicenseApproval").text("TODO").up();

        // TODO : Need to get licenses from Blackduck and determine breakdown of unconditional vs.
        // alternate licenses. For now, everything is in alternate.

        for (Path path : buildTreeOccurences) {
            // One buildTreePath element per occurrence, in the collection's iteration order, each
            // built directly on componentRoot.
            componentRoot.element("buildTreePath").text(path.toString());
        }

        for (KbLicenseSummary license : kbComponentLicenses) {
            // Each license gets its own alternateLicense wrapper holding a license element with
            // the name token's name.
            componentRoot.element("alternateLicense").element("license").text(license.getNameToken().getName()).up();
        }

        componentRequiresSourcePublish = componentRequiresSourcePublish && KbComponentUsage.SHIPPING.equals(usage);

        componentRoot.element("sourcePublishRequired").text(Boolean.toString(componentRequiresSourcePublish));
    }

    public String getGav() {
        return gav;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public void setMd5Sum(String md5Sum) {
        this.md5Sum = md5Sum;
    }

    public String getRetrievedCacheDirectory() {
        return retrievedCacheDirectory;
    }

    public void setRetrievedCacheDirectory(String retrievedCacheDirectory) {
        this.retrievedCacheDirectory = retrievedCacheDirectory;
    }

    public String getRetrievedBinaryArtifact() {
        return retrievedBinaryArtifact;
    }

    public void setRetrievedBinaryArtifact(String retrievedBinaryArtifact) {
        this.retrievedBinaryArtifact = retrievedBinaryArtifact;
    }

    public String getRetrievedSourceArtifact() {
        return retrievedSourceArtifact;
    }

    public void setRetrievedSourceArtifact(String retrievedSourceArtifact) {
        this.retrievedSourceArtifact = retrievedSourceArtifact;
    }

    public KbComponentUsage getUsage() {
        return usage;
    }

    public void setUsage(KbComponentUsage usage) {
        this.usage = usage;
    }

    public Collection<Path> getBuildTreeOccurences() {
        return buildTreeOccurences;
    }

    /**
     * Stores the caller's collection reference, so later changes to that collection show up in
     * append.
     */
    public void setBuildTreeOccurences(Collection<Path> buildTreeOccurences) {
        this.buildTreeOccurences = buildTreeOccurences;
    }

    public String getKbComponentId() {
        return kbComponentId;
    }

    public void setKbComponentId(String kbComponentId) {
        this.kbComponentId = kbComponentId;
    }

    public String getKbComponentName() {
        return kbComponentName;
    }

    public void setKbComponentName(String kbComponentName) {
        this.kbComponentName = kbComponentName;
    }

    public String getKbComponentVersion() {
        return kbComponentVersion;
    }

    public void setKbComponentVersion(String kbComponentVersion) {
        this.kbComponentVersion = kbComponentVersion;
    }

    public String getKbComponentVersionId() {
        return kbComponentVersionId;
    }

    public void setKbComponentVersionId(String kbComponentVersionId) {
        this.kbComponentVersionId = kbComponentVersionId;
    }

    public List<KbLicenseSummary> getKbComponentLicenses() {
        return kbComponentLicenses;
    }

    /**
     * Stores the caller's list reference; append reads a name token from each entry.
     */
    public void setKbComponentLicenses(List<KbLicenseSummary> kbComponentLicenses) {
        this.kbComponentLicenses = kbComponentLicenses;
    }
}
