// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.policy.externalid;

import com.blackducksoftware.sdk.fault.SdkFault;

public interface ExternalIdApi {

    /** @throws SdkFault with ErrorCode.EXTERNAL_ID_MAPPING_NOT_FOUND if nothing is mapped to the external id */
    ProtexObjectKey getObjectIdByExternalId(String namespace, String externalId, ProtexObjectType type) throws SdkFault;
}
