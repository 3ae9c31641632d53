// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.externalid;

import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectKey;
import com.blackducksoftware.sdk.codecenter.externalid.data.CodeCenterObjectType;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

public interface ExternalIdApi {

    /**
     * @throws SdkFault with ErrorCode.EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND if nothing is mapped to the
     *         external id
     */
    CodeCenterObjectKey getObjectIdByExternalId(String namespace, String externalId, CodeCenterObjectType type)
            throws SdkFault;
}
