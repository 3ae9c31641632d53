// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbLicenseSummary {

    private final KbLicenseNameToken nameToken;

    public KbLicenseSummary(KbLicenseNameToken nameToken) {
        this.nameToken = nameToken;
    }

    public KbLicenseNameToken getNameToken() {
        return nameToken;
    }
}
