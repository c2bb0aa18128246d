package pelvarix;

import java.util.List;

/**
 * A measurement vendor's verification (a VAST Verification, or a rule of the ad's measurement
 * group): its key, parameters and script URLs.
 */
public final class VerificationResource {
    public final String vendorKey;
    public final String parameters;
    public final List<String> scriptUrls;

    public VerificationResource(String vendorKey, String parameters, List<String> scriptUrls) {
        this.vendorKey = vendorKey;
        this.parameters = parameters;
        // The list is kept as passed, so later changes by the caller show here. No field is
        // checked for null.
        this.scriptUrls = scriptUrls;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getParameters() {
        return parameters;
    }

    public List<String> getScriptUrls() {
        return scriptUrls;
    }
}
