// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.license;

public class GlobalLicense {

    private final String name;

    public GlobalLicense(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
