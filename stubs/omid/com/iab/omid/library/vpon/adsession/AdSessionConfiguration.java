/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

public final class AdSessionConfiguration {
    private CreativeType creativeType;
    private ImpressionType impressionType;
    private Owner impressionOwner;
    private Owner mediaEventsOwner;
    private boolean isolateVerificationScripts;

    private AdSessionConfiguration() {}

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
            ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner,
            boolean isolateVerificationScripts) {
        if (creativeType == null) throw new IllegalArgumentException("CreativeType is null");
        if (impressionType == null) throw new IllegalArgumentException("ImpressionType is null");
        if (impressionOwner == null) throw new IllegalArgumentException("Impression owner is null");
        if (impressionOwner == Owner.NONE) throw new IllegalArgumentException("Impression owner is none");
        AdSessionConfiguration c = new AdSessionConfiguration();
        c.creativeType = creativeType;
        c.impressionType = impressionType;
        c.impressionOwner = impressionOwner;
        c.mediaEventsOwner = mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner;
        c.isolateVerificationScripts = isolateVerificationScripts;
        return c;
    }

    public boolean isNativeImpressionOwner() { return impressionOwner == Owner.NATIVE; }

    public boolean isNativeMediaEventsOwner() { return mediaEventsOwner == Owner.NATIVE; }

    public CreativeType getCreativeType() { return creativeType; }

    public ImpressionType getImpressionType() { return impressionType; }

    public Owner getImpressionOwner() { return impressionOwner; }

    public Owner getMediaEventsOwner() { return mediaEventsOwner; }

    public boolean isIsolateVerificationScripts() { return isolateVerificationScripts; }
}
