/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        if (a.blank(vendorKey)) throw new IllegalArgumentException("VendorKey is null or empty");
        if (resourceUrl == null) throw new IllegalArgumentException("ResourceURL is null");
        if (a.blank(verificationParameters)) throw new IllegalArgumentException("VerificationParameters is null or empty");
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public String getVendorKey() { return vendorKey; }

    public URL getResourceUrl() { return resourceUrl; }

    public String getVerificationParameters() { return verificationParameters; }
}
