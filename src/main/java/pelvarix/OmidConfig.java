package pelvarix;

import com.evrerio.ads.BuildConfig;

/**
 * Switches the measurement log on; it is off in release builds.
 */
public final class OmidConfig {
    /**
     * Not final, so it can be switched at run time. It starts as the build's DEBUG flag.
     */
    public static boolean debug = BuildConfig.DEBUG;
}
