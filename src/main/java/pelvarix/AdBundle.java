/*
 * Pairs an ad tag string with a list of verification resources; both are set in the constructor
 * and read through getters.
 */
package pelvarix;

import java.util.List;

public final class AdBundle {

    public String adTag;
    public List<VerificationResource> ads;

    public AdBundle(String adTag, List<VerificationResource> verificationResources) {
        this.adTag = adTag;
        this.ads = verificationResources;
    }

    public String getAdTag() {
        return adTag;
    }

    public List<VerificationResource> getAds() {
        return ads;
    }
}
