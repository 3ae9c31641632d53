// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.externalid.data;

import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;

public class KbComponentObjectKey extends CodeCenterObjectKey {

    private final KbComponentIdToken objectId;

    public KbComponentObjectKey(KbComponentIdToken objectId) {
        this.objectId = objectId;
    }

    public KbComponentIdToken getObjectId() {
        return objectId;
    }
}
