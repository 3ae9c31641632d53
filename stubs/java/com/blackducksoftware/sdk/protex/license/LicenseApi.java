// Stand-in for the Black Duck SDK (no registry serves it): answers from a knowledge-base properties file.
package com.blackducksoftware.sdk.protex.license;

import com.blackducksoftware.sdk.fault.SdkFault;
import com.blackducksoftware.sdk.protex.common.GetBehavior;

import java.util.List;

public interface LicenseApi {

    /** @throws SdkFault if the knowledge base has no such licence */
    GlobalLicense getLicenseById(String licenseId) throws SdkFault;

    /** The licences the knowledge base has, in the order asked; unknown ids are left out. */
    List<GlobalLicense> getLicensesById(List<String> licenseIds, GetBehavior behavior) throws SdkFault;
}
