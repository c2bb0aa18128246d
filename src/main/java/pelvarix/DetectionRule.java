package pelvarix;

import java.util.List;

/**
 * One rule of the "om" group: a vendor key, its parameters and the script URLs.
 */
public final class DetectionRule {
    public final String key;
    public final String param;
    public final List<String> urls;

    public DetectionRule(String key, String param, List<String> urls) {
        this.key = key;
        this.param = param;
        this.urls = urls;
    }

    public String getKey() {
        return key;
    }

    public String getParam() {
        return param;
    }

    public List<String> getUrls() {
        return urls;
    }
}
