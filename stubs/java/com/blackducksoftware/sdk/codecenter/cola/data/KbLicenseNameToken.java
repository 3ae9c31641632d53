// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbLicenseNameToken {

    private final String name;

    public KbLicenseNameToken(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
