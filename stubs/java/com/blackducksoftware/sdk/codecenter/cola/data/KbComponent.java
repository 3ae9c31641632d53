// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.codecenter.cola.data;

import java.util.List;

public class KbComponent {

    private final List<KbLicenseSummary> declaredLicenses;

    public KbComponent(List<KbLicenseSummary> declaredLicenses) {
        this.declaredLicenses = declaredLicenses;
    }

    public List<KbLicenseSummary> getDeclaredLicenses() {
        return declaredLicenses;
    }
}
