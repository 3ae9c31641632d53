// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola;

import com.blackducksoftware.sdk.codecenter.cola.data.KbComponent;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentIdToken;
import com.blackducksoftware.sdk.codecenter.cola.data.KbComponentRelease;
import com.blackducksoftware.sdk.codecenter.fault.SdkFault;

import java.util.List;

public interface ColaApi {

    /** One release per version of the component; empty if the component has none. */
    List<KbComponentRelease> getKbComponentReleases(KbComponentIdToken componentId) throws SdkFault;

    KbComponent getKbComponent(KbComponentIdToken componentId) throws SdkFault;
}
