package pelvarix;

/**
 * Defines types of features that MRAID provides. Use {@link #fromValue(String)} to retrieve a corresponding FeatureType.
 */
public enum FeatureType {
    /**
     * Defines constant for the SMS.
     */
    SMS("sms"),
    /**
     * Defines constant for the Tel.
     */
    TEL("tel"),
    /**
     * Defines constant for the Calendar.
     */
    CALENDAR("calendar"),
    /**
     * Defines constant for the StorePicture.
     */
    STORE_PICTURE("storePicture"),
    /**
     * Defines constant for the InlineVideo.
     */
    INLINE_VIDEO("inLineVideo"),
    /**
     * Defines constant for VPAID.
     */
    VPAID("vpaid"),
    /**
     * Defines constant for the Location.
     */
    LOCATION("location");
    /**
     * Wire string as used in MRAID; fromValue matches it case-sensitively, e.g. "inLineVideo" but
     * not "inlinevideo".
     */
    public String value;

    FeatureType(String value) {
        this.value = value;
    }

    /**
     * Returns the {@link FeatureType} corresponding to the given MRAID feature String, or null.
     *
     * @param feature the MRAID feature <tt>String</tt> to match on
     * @return the corresponding {@link FeatureType}
     */
    public static FeatureType fromValue(String feature) {
        // Null, empty and unknown strings all give null, so callers must check the result.
        if (feature == null || feature.isEmpty()) {
            return null;
        } else {
            for (FeatureType v : values()) {
                if (v.value.equals(feature)) {
                    return v;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Returns the wire string, not the constant name.
        return this.value;
    }
}
