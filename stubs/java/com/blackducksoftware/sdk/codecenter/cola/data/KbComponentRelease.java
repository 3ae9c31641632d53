// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponentRelease {

    private final KbComponentReleaseIdToken id;
    private final String name;
    private final String version;

    public KbComponentRelease(KbComponentReleaseIdToken id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public KbComponentReleaseIdToken getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
