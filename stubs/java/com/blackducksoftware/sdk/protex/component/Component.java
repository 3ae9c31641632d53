// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.component;

import com.blackducksoftware.sdk.protex.common.ComponentKey;
import com.blackducksoftware.sdk.protex.license.LicenseInfo;

import java.util.List;

public class Component {

    private final ComponentKey componentKey;
    private final String componentName;
    private final String versionName;
    private final List<LicenseInfo> licenses;

    public Component(ComponentKey componentKey, String componentName, String versionName, List<LicenseInfo> licenses) {
        this.componentKey = componentKey;
        this.componentName = componentName;
        this.versionName = versionName;
        this.licenses = licenses;
    }

    public ComponentKey getComponentKey() {
        return componentKey;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    /** The first of the component's licences, or null if it has none. */
    public String getPrimaryLicenseId() {
        return licenses.isEmpty() ? null : licenses.get(0).getLicenseId();
    }

    public List<LicenseInfo> getLicenses() {
        return licenses;
    }
}
