/*
 * Holds what is known of one jar found in the build tree and writes it as one component element of
 * an XML report. That knowledge covers its GAV, checksum, cached binary and source artifacts,
 * every place it occurs in the tree, how it is used, and the knowledge-base component and licenses
 * matched to it. Fields are filled through the Lombok setters and are all read by append. usage
 * has no default and append calls its toString, so usage must be set before append runs.
 */
package com.soltevo.axx.cosine;

import com.blackducksoftware.sdk.protex.license.GlobalLicense;
import com.google.common.collect.Lists;
import com.jamesmurty.utils.XMLBuilder2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A jar of the build tree and what a Protex server knows of it; the Protex twin of KbComponentCodeCenterInfo.
 */
@Setter
class RetrievedComponentInfo {

    /**
     * Each usage is written to the report by its text, not by its constant name; for example
     * COMPILED_AGAINST appears as RequiredForCompile, which is the text the report test expects.
     */
    enum RetrievedComponentUsage {
        PROJECT_GENERATED("ProjectGenerated"),
        SHIPPING("Shipping"),
        COMPILED_AGAINST("RequiredForCompile"),
        TOOL("BuildTool"),
        UNKNOWN("Unknown");

        private final String usage;

        RetrievedComponentUsage(String usage) {
            this.usage = usage;
        }

        @Override
        public String toString() {
            return usage;
        }
    }

    @Getter
    private final String gav;
    /**
     * Text fields start empty, not null, so append can pass them straight to text() and a jar with
     * nothing matched still gets every element, just empty.
     */
    private String md5Sum = "";
    private String retrievedCacheDirectory = "";
    private String retrievedBinaryArtifact = "";
    private String retrievedSourceArtifact = "";
    /**
     * Every path where the same jar occurs in the build tree; append writes one buildTreePath
     * element for each entry.
     */
    private Collection<Path> buildTreeOccurences = Lists.newArrayList();

    private RetrievedComponentUsage usage;

    private String kbComponentId = "";
    private String kbComponentName = "";
    private String kbComponentVersion = "";
    private String kbComponentVersionId = "";
    /**
     * Stays null when no primary license was matched; append then writes an empty primaryLicense
     * element.
     */
    private GlobalLicense kbComponentPrimaryLicense;
    private List<GlobalLicense> kbComponentLicenses = Lists.newArrayList();

    /**
     * Without a GAV the gav element is written empty, as for the project-generated and tool jars
     * in the report test.
     */
    RetrievedComponentInfo() {
        this("");
    }

    RetrievedComponentInfo(String gav) {
        this.gav = gav;
    }

    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_INFERRED")
    public void append(XMLBuilder2 builder) {

        // Each element(...).up() pair adds a child and climbs back, so the next child becomes its
        // sibling; componentRoot therefore ends as the component element itself.
        XMLBuilder2 componentRoot = builder.element("component")
                .element("gav").text(gav).up()
                .element("md5").text(md5Sum).up()
                .element("cacheDirectory").text(retrievedCacheDirectory).up()
                .element("binaryArtifact").text(retrievedBinaryArtifact).up()
                .element("sourceArtifact").text(retrievedSourceArtifact).up()
                .element("usage").text(usage.toString()).up()

                .element("kbComponentId").text(kbComponentId).up()
                .element("kbComponentName").text(kbComponentName).up()
                .element("kbComponentVersion").text(kbComponentVersion).up()
                .element("kbComponentVersionId").text(kbComponentVersionId).up()

                .element("primaryLicense").text(kbComponentPrimaryLicense == null ? "" : kbComponentPrimaryLicense.getName()).up()
                .element("primaryLicenseApproval").text("TODO").up();

        // These loops call element on componentRoot without up(); each call returns the new child,
        // which is dropped, so every later call still adds to componentRoot.
        for (Path path : buildTreeOccurences) {
            componentRoot.element("buildTreePath").text(path.toString());
        }

        for (GlobalLicense license : kbComponentLicenses) {
            // Each alternate license is nested as alternateLicense/license, so a reader collects
            // the names by the license tag.
            componentRoot.element("alternateLicense").element("license").text(license.getName()).up();
        }

        componentRoot.element("sourcePublishRequired").text(Boolean.toString(false));
    }
}
