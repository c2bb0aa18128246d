/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

public final class AdSessionConfiguration {
    private Owner impressionOwner;
    private Owner mediaEventsOwner;

    private AdSessionConfiguration() {}

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        if (creativeType == null) throw new IllegalArgumentException("CreativeType is null");
        if (impressionType == null) throw new IllegalArgumentException("ImpressionType is null");
        if (impressionOwner == null) throw new IllegalArgumentException("Impression owner is null");
        if (impressionOwner == Owner.NONE) throw new IllegalArgumentException("Impression owner is none");
        // Unlike the library, creative type, impression type and isolation are not kept.
        AdSessionConfiguration c = new AdSessionConfiguration();
        c.impressionOwner = impressionOwner;
        c.mediaEventsOwner = mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner;
        return c;
    }

    public boolean isNativeImpressionOwner() { return impressionOwner == Owner.NATIVE; }

    public boolean isNativeMediaEventsOwner() { return mediaEventsOwner == Owner.NATIVE; }
}
