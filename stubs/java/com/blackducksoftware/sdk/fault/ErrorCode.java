// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.fault;

public enum ErrorCode {
    EXTERNAL_ID_MAPPING_NOT_FOUND
}
