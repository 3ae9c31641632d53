// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.fault;

public enum ErrorCode {
    EXTERNAL_ID_MAPPING_FOR_EXTERNAL_ID_NOT_FOUND
}
