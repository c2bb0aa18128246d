/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {
    private Partner partner;
    private WebView webView;
    private String omidJsScriptContent;
    private List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext() {}

    private static AdSessionContext make(Partner partner, WebView webView, String script,
            List<VerificationScriptResource> resources) {
        AdSessionContext c = new AdSessionContext();
        c.partner = partner;
        c.webView = webView;
        c.omidJsScriptContent = script;
        c.verificationScriptResources = Collections.unmodifiableList(new ArrayList<VerificationScriptResource>(resources));
        return c;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl,
            String customReferenceData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (a.blank(omidJsScriptContent)) throw new IllegalArgumentException("OM SDK JS script content is null or empty");
        if (verificationScriptResources == null) throw new IllegalArgumentException("VerificationScriptResources is null");
        // contentUrl and customReferenceData are ignored here, while the library keeps them in its
        // context.
        return make(partner, null, omidJsScriptContent, verificationScriptResources);
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (webView == null) throw new IllegalArgumentException("WebView is null");
        return make(partner, webView, null, Collections.<VerificationScriptResource>emptyList());
    }

    /** True for a native context, false for an HTML (web view) one. */
    public boolean isNative() { return webView == null; }

    public Partner getPartner() { return partner; }

    public String getOmidJsScriptContent() { return omidJsScriptContent; }

    public List<VerificationScriptResource> getVerificationScriptResources() { return verificationScriptResources; }
}
