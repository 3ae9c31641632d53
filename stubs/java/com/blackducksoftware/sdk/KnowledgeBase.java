// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The knowledge base that a stand-in server proxy answers from: the Java properties file named by the
 * proxy's server URI (a file: URI). Keys:
 * externalId.&lt;namespace&gt;.&lt;externalId&gt; = componentId, component.&lt;id&gt;.name, component.&lt;id&gt;.versions
 * (comma-separated version names), component.&lt;id&gt;.licenses (comma-separated licence ids, the first is the
 * primary one) and license.&lt;id&gt;.name.
 */
public final class KnowledgeBase {

    private final Properties properties = new Properties();

    private KnowledgeBase() {
    }

    public static KnowledgeBase read(String serverUri) throws IOException {
        File file;
        try {
            file = new File(URI.create(serverUri));
        } catch (IllegalArgumentException e) {
            throw new IOException("Server URI " + serverUri + " names no knowledge-base file (a file: URI is needed)", e);
        }
        KnowledgeBase knowledgeBase = new KnowledgeBase();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            knowledgeBase.properties.load(reader);
        } catch (IOException e) {
            throw new IOException("Cannot read knowledge-base file " + file + " (" + e + ")", e);
        }
        return knowledgeBase;
    }

    /** The component id mapped to an external id, or null. */
    public String getComponentId(String namespace, String externalId) {
        return properties.getProperty("externalId." + namespace + "." + externalId);
    }

    public String getComponentName(String componentId) {
        return properties.getProperty("component." + componentId + ".name");
    }

    public List<String> getVersionNames(String componentId) {
        return getList("component." + componentId + ".versions");
    }

    public static String getVersionId(String componentId, String versionName) {
        return componentId + ":" + versionName;
    }

    public List<String> getLicenseIds(String componentId) {
        return getList("component." + componentId + ".licenses");
    }

    /** The name of a licence, or null if the knowledge base has no such licence. */
    public String getLicenseName(String licenseId) {
        return properties.getProperty("license." + licenseId + ".name");
    }

    private List<String> getList(String key) {
        List<String> values = new ArrayList<>();
        for (String value : properties.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
