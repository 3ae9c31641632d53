// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.externalid.data;

public enum CodeCenterObjectType {
    KB_COMPONENT
}
