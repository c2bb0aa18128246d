/*
 * Configures a WebView for ad content and sends lifecycle events into the page. The constructor
 * applies the web settings: JavaScript and DOM storage on, file and content access off, and
 * network images blocked at first. It also sets a full-size layout and allows content debugging
 * only for debuggable apps. loadUrl remembers the last distinct URL; when that same URL is
 * requested again, it adds a timestamp query parameter so the page is fetched anew. Each
 * fire*Event method builds a JavaScript call into window._internal_android and hands it to
 * runScript, which posts it to the main thread.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrerio.ads.BuildConfig;

import java.util.Map;

public class BaseWebView extends WebView implements AdContainer.LifecycleListener {
    /**
     * Last URL passed to loadUrl that differed from the one before it, starting as about:blank. On
     * pre-KitKat devices runScript also routes javascript: URLs through loadUrl, so such a script
     * can become this value.
     */
    public String currentUrl = "about:blank";

    public BaseWebView(Context context) {
        super(context);
        initWebSettings();
        setContentDescription("VponWebView");
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A scale of 0 leaves the initial zoom to the WebView default, which the wide-viewport and
        // overview settings below then shape.
        setInitialScale(0);
        setVerticalScrollBarEnabled(false);
        // The setter is static and needs KitKat, so it affects every WebView in the process;
        // debugging is on only when the app is flagged debuggable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setWebContentsDebuggingEnabled(isDebuggable(context));
        }
    }


    /**
     * Returns false for a null context or application info; otherwise tests the FLAG_DEBUGGABLE
     * bit of the application flags.
     */
    private static boolean isDebuggable(Context context) {
        ApplicationInfo info = context != null ? context.getApplicationInfo() : null;
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Starts from the platform default agent, or from the http.agent system property if
     * WebSettings throws. Characters outside 32–126 are escaped, and the SDK prefix and version
     * are appended; with no agent at all, the result is only that suffix.
     */
    public static String buildUserAgent(Context context) {
        String origUA;
        try {
            origUA = WebSettings.getDefaultUserAgent(context);
        }catch (Exception e){
            origUA = System.getProperty("http.agent");
        }
        StringBuilder sb = new StringBuilder();
        if (null != origUA) {
            final int max = origUA.length();
            for (int i = 0; i < max; i++) {
                char c = origUA.charAt(i);
                if (c > 31 && c < 127) {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
        }

        // Appended with no separating space, straight after the last character of the original
        // agent.
        sb.append("(Mobile; " + BuildConfig.PRE_FIX + BuildConfig.VERSION_NAME + ")");

        return sb.toString();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        Logger.verbose("VponWebView", "loadUrl(" + url + ") invoked!!");
        // Example: loading an address twice stores it on the first call. The second call loads it
        // with ?_dynamic=<millis> appended, or &_dynamic when a query already exists. Because
        // currentUrl keeps the plain address, every later repeat also gets a fresh parameter.
        if (currentUrl.equals(url)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("_dynamic", String.valueOf(System.currentTimeMillis()));
            super.loadUrl(builder.toString());
        } else {
            super.loadUrl(url);
            currentUrl = url;
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    /**
     * clearCache(true) also removes disk files. Network images are blocked again afterwards,
     * matching the state initWebSettings leaves.
     */
    public void clearCacheAndHistory() {
        clearCache(true);
        clearHistory();
        setBlockLoadImage(true);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Does nothing if getSettings returns null.
     */
    public void setBlockLoadImage(boolean needBlockNetworkDownload){
        WebSettings settings = getSettings();
        if (settings != null) {
            settings.setBlockNetworkImage(needBlockNetworkDownload);
        }
    }
    /**
     * Runs from the constructor and ends with network images blocked, so images load only after
     * setBlockLoadImage(false).
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebSettings() {

        this.setBackgroundColor(Color.TRANSPARENT);


        final WebSettings settings = this.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportZoom(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // The mixed-content mode constant exists only from Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            settings.setDomStorageEnabled(true);
        // disable access from file URLs
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        // disable access to local files
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            settings.setGeolocationEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setBlockNetworkImage(true);

        }
    }

    /**
     * Posting to the main looper lets callers use any thread, but the script runs later, not
     * before this returns. From KitKat, evaluateJavascript runs it with no result callback, and
     * the leading javascript: parses as a statement label. Earlier versions need that prefix
     * because the script is loaded as a URL.
     */
    public void runScript(final String script) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    evaluateJavascript(script, null);
                } else {
                    loadUrl(script);
                }
            }
        });
    }

    @Override
    public void fireImpressionEvent(){
        Logger.verbose("VponWebView", "fireImpressionEvent");
        // The try/catch keeps a missing window._internal_android or onImpression from throwing
        // into the page; the error is only logged to the console.
        String script = "javascript:try{window._internal_android.onImpression();console.log(\"onImpression\");}catch(e){console.log(e);}";
        runScript(script);
    }

    @Override
    public void fireShowEvent(){
        Logger.verbose("VponWebView", "fireShowEvent");
        String script = "javascript:try{window._internal_android.onShow();console.log(\"onShow\");}catch(e){console.log(e);}";
        runScript(script);
    }

    @Override
    public void fireResumeEvent(){
        Logger.verbose("VponWebView", "fireResumeEvent");
        String script = "javascript:try{window._internal_android.onResume();console.log(\"onResume\");}catch(e){console.log(e);}";
        runScript(script);
    }

    @Override
    public void firePauseEvent(){
        Logger.verbose("VponWebView", "firePauseEvent");
        String script = "javascript:try{window._internal_android.onPause();console.log(\"onPause\");}catch(e){console.log(e);}";
        runScript(script);
    }

}
