// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.common;

public class ComponentKey {

    private String componentId;
    private String versionId;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
