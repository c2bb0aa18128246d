package pelvarix;

/**
 * Switches the measurement log on; it is off in release builds.
 */
public final class OmidConfig {
    public static boolean debug = com.evrerio.ads.BuildConfig.DEBUG;
}
