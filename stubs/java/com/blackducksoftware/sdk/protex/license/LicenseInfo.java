// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.license;

public class LicenseInfo {

    private final String licenseId;

    public LicenseInfo(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseId() {
        return licenseId;
    }
}
