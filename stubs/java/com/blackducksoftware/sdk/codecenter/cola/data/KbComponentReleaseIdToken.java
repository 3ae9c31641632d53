// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola.data;

public class KbComponentReleaseIdToken {

    private final String id;

    public KbComponentReleaseIdToken(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
