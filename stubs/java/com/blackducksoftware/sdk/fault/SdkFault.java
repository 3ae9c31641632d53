// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.fault;

public class SdkFault extends Exception {

    private static final long serialVersionUID = 1L;

    private final SdkFaultDetails faultInfo;

    /** @param errorCode null for a fault that has no SDK error code here (such as an unreadable knowledge base) */
    public SdkFault(ErrorCode errorCode, String message) {
        super(message);
        this.faultInfo = new SdkFaultDetails(errorCode, message);
    }

    public SdkFaultDetails getFaultInfo() {
        return faultInfo;
    }
}
