// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.client.util;

import com.blackducksoftware.sdk.KnowledgeBase;
import com.blackducksoftware.sdk.fault.ErrorCode;
import com.blackducksoftware.sdk.fault.SdkFault;
import com.blackducksoftware.sdk.protex.common.ComponentKey;
import com.blackducksoftware.sdk.protex.common.GetBehavior;
import com.blackducksoftware.sdk.protex.component.Component;
import com.blackducksoftware.sdk.protex.component.ComponentApi;
import com.blackducksoftware.sdk.protex.license.GlobalLicense;
import com.blackducksoftware.sdk.protex.license.LicenseApi;
import com.blackducksoftware.sdk.protex.license.LicenseInfo;
import com.blackducksoftware.sdk.protex.policy.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.protex.policy.externalid.ProtexObjectKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * In place of a Protex server: serverUri is a file: URI of a knowledge-base properties file (see KnowledgeBase),
 * read again by every call; a call raises SdkFault if the file can't be read. User, password and timeout are
 * not used.
 */
public class ProtexServerProxy {

    private final String serverUri;

    public ProtexServerProxy(String serverUri, String userName, String password, long timeout) {
        this.serverUri = serverUri;
    }

    public ComponentApi getComponentApi() {
        return componentId -> {
            KnowledgeBase knowledgeBase = readKnowledgeBase();
            List<LicenseInfo> licenses = new ArrayList<>();
            for (String licenseId : knowledgeBase.getLicenseIds(componentId)) {
                licenses.add(new LicenseInfo(licenseId));
            }
            List<Component> versions = new ArrayList<>();
            for (String versionName : knowledgeBase.getVersionNames(componentId)) {
                ComponentKey key = new ComponentKey();
                key.setComponentId(componentId);
                key.setVersionId(KnowledgeBase.getVersionId(componentId, versionName));
                versions.add(new Component(key, knowledgeBase.getComponentName(componentId), versionName, licenses));
            }
            return versions;
        };
    }

    public ExternalIdApi getExternalIdApi() {
        // The type argument is ignored, and any mapping found comes back as a key holding the
        // component id, whereas the real API looks the external id up for the object type it is
        // given.
        return (namespace, externalId, type) -> {
            String componentId = readKnowledgeBase().getComponentId(namespace, externalId);
            if (componentId == null) {
                throw new SdkFault(ErrorCode.EXTERNAL_ID_MAPPING_NOT_FOUND,
                        "No mapping for external id " + externalId + " in namespace " + namespace);
            }
            return new ProtexObjectKey(componentId);
        };
    }

    public LicenseApi getLicenseApi() {
        return new LicenseApi() {
            @Override
            public GlobalLicense getLicenseById(String licenseId) throws SdkFault {
                String name = readKnowledgeBase().getLicenseName(licenseId);
                if (name == null) {
                    throw new SdkFault(null, "No licence " + licenseId);
                }
                return new GlobalLicense(name);
            }

            @Override
            public List<GlobalLicense> getLicensesById(List<String> licenseIds, GetBehavior behavior) throws SdkFault {
                KnowledgeBase knowledgeBase = readKnowledgeBase();
                List<GlobalLicense> licenses = new ArrayList<>();
                for (String licenseId : licenseIds) {
                    String name = knowledgeBase.getLicenseName(licenseId);
                    if (name != null) {
                        licenses.add(new GlobalLicense(name));
                    }
                }
                return licenses;
            }
        };
    }

    private KnowledgeBase readKnowledgeBase() throws SdkFault {
        try {
            return KnowledgeBase.read(serverUri);
        } catch (IOException e) {
            throw new SdkFault(null, e.getMessage());
        }
    }
}
