package pelvarix;

import java.util.List;

/**
 * The measurement group of an ad: its type ("d", "dv", "n", "nv" or "v") and its rules.
 */
public final class DetectionGroup {
    public final String type;
    /**
     * The list is held as passed, not copied.
     */
    public final List<VerificationResource> rules;

    public DetectionGroup(String type, List<VerificationResource> rules) {
        this.type = type;
        this.rules = rules;
    }

    public String getType() {
        return type;
    }

    public List<VerificationResource> getRules() {
        return rules;
    }
}
