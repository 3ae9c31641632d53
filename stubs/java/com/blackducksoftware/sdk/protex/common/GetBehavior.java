// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.common;

public enum GetBehavior {
    CONTINUE_IF_NOT_FOUND
}
