// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.client.util;

import com.blackducksoftware.sdk.KnowledgeBase;
import com.blackducksoftware.sdk.codecenter.cola.ColaApi;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentReleaseIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseNameToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbLicenseSummary;
import com.blackducksoftware.sdk.codecenter.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.codecenter.externalid.data.KbComponentObjectKey;
import com.blackducksoftware.sdk.codecenter.fault.ErrorCode;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * In place of a Code Center server: serverUri is a file: URI of a knowledge-base properties file (see
 * KnowledgeBase), read again by every call; a call raises SdkFault if the file can't be read. User, password and
 * timeout are not used.
 */
public class CodeCenterServerProxyV7_0 {

    private final String serverUri;

    public CodeCenterServerProxyV7_0(String serverUri, String userName, String password, long timeout) {
        this.serverUri = serverUri;
    }

    public ColaApi getColaApi() {
        return new ColaApi() {
            @Override
            public List<KbComponentRelease> getKbComponentReleases(KbComponentIdToken componentId) throws SdkFault {
                KnowledgeBase knowledgeBase = readKnowledgeBase();
                String name = knowledgeBase.getComponentName(componentId.getId());
                List<KbComponentRelease> releases = new ArrayList<>();
                for (String version : knowledgeBase.getVersionNames(componentId.getId())) {
                    releases.add(new KbComponentRelease(
                            new KbComponentReleaseIdToken(KnowledgeBase.getVersionId(componentId.getId(), version)),
                            name, version));
                }
                return releases;
            }

            @Override
            public KbComponent getKbComponent(KbComponentIdToken componentId) throws SdkFault {
                KnowledgeBase knowledgeBase = readKnowledgeBase();
                List<KbLicenseSummary> licenses = new ArrayList<>();
                for (String licenseId : knowledgeBase.getLicenseIds(componentId.getId())) {
                    String name = knowledgeBase.getLicenseName(licenseId);
                    licenses.add(new KbLicenseSummary(new KbLicenseNameToken(name == null ? licenseId : name)));
                }
                return new KbComponent(licenses);
            }
        };
    }

    public ExternalIdApi getExternalIdApi() {
        // The type argument is ignored, and any mapping found comes back as a component key,
        // whereas the real API looks the external id up for the object type it is given.
        return (namespace, externalId, type) -> {
            String componentId = readKnowledgeBase().getComponentId(namespace, externalId);
            if (componentId == null) {
                throw new SdkFault(ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND,
                        "No mapping for external id " + externalId + " in namespace " + namespace);
            }
            KbComponentIdToken token = new KbComponentIdToken();
            token.setId(componentId);
            return new KbComponentObjectKey(token);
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
