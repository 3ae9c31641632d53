// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.component;

import com.blackducksoftware.sdk.fault.SdkFault;

import java.util.List;

public interface ComponentApi {

    /** One Component per version of the component; empty if the component has none. */
    List<Component> getComponentVersions(String componentId) throws SdkFault;
}
