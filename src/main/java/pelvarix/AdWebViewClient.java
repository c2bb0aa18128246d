package pelvarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.ads.BuildConfig;
import com.evrerio.ads.VponAdRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * This class is a WebViewClient class.
 */
public final class AdWebViewClient extends WebViewClient {

    public boolean loading = true;
    public boolean timedOut = false;
    public AdContainer adView;
    public AdContainer.WebClient listener;

    /**
     * Constructs an AdWebviewClient.
     *
     * @param container The ad container view.
     */
    public AdWebViewClient(AdContainer container) {
        adView = container;
        listener = container.getWebViewListener();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.verbose("VponWebViewClient", "onReceivedError:" + description);
        // From M the overload below reports the failure, and its default calls this one too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Only a failure of the banner URL itself fails the ad. Errors on subresources are
            // logged and ignored.
            if (adView.getAdData() != null
                    && adView.getAdData().getBannerUrl().equals(failingUrl)) {
                loading = false;
                adView.onAdFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Logger.verbose("VponWebViewClient", "onReceivedError:" + error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (adView.getAdData() != null
                    && adView.getAdData().getBannerUrl().equals(request.getUrl().toString())) {
                loading = false;
                adView.onAdFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // From Lollipop the WebResourceRequest overload does the interception, so this returns
        // null to load normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        WebResourceResponse resourceResponse = null;
        Uri uri = Uri.parse(url);
        if (uri != null) {
            resourceResponse = interceptMraid(uri.getLastPathSegment());
        }
        if (resourceResponse == null) {
            resourceResponse = super.shouldInterceptRequest(view, url);
        }
        return resourceResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        WebResourceResponse resourceResponse = null;
        // Every URL with a last path segment goes to interceptMraid, which returns null for
        // anything except mraid.js, so those load normally.
        if (request.getUrl() != null && request.getUrl().getLastPathSegment() != null) {
            resourceResponse = interceptMraid(request.getUrl().getLastPathSegment());
        } else {
            resourceResponse = super.shouldInterceptRequest(view, request);
        }
        return resourceResponse;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        Logger.verbose("VponWebViewClient", "onPageStarted(" + url + ") invoked!!");
        super.onPageStarted(view, url, favicon);
        if (!"about:blank".equals(url)) {
            listener.onPageStarted(view);
        }

        // if the webview hasn't finished loading within 3 seconds, report a timeout
        loading = true;
        // Both flags are reset on every page start, so each load gets its own 3-second window.
        timedOut = false;
        // Handler() binds to the looper of the calling thread, so the timeout check runs on the
        // same thread as the WebView callbacks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    Logger.verbose("VponWebViewClient", "onPageStarted load page timeout");
                    listener.onLoadTimeout(view);
                    timedOut = true;
                }
            }
        }, BuildConfig.TIMEOUT_WEBVIEW);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.verbose("VponWebViewClient", "onPageFinished(" + url + ") invoked!!");
        super.onPageFinished(view, url);
        if (this.adView.getAdData() == null) {
            Logger.verbose("VponWebViewClient", "getAdData null, WebViewStateListener.onPageFinished skipped");
            return;
        }
        if (this.adView.getAdData().getBannerUrl() == null) {
            Logger.verbose("VponWebViewClient", "getAdData().getBannerUrl() null, WebViewStateListener.onPageFinished skipped");
            return;
        }
        // Only https pages clear the loading flag. An http page leaves loading true, so the
        // 3-second timeout still fires.
        if (view.getUrl() == null || url == null || !url.contains("https")) {
            Logger.verbose("VponWebViewClient", "url null or doesn't contains https, WebViewStateListener.onPageFinished skipped");
            return;
        }

        loading = false;

        // The finished callback is sent only for the banner URL and only when no timeout was
        // reported, so the listener never sees both.
        if (adView.getAdData().getBannerUrl().equals(url) && !timedOut) {
            listener.onPageFinished(view);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        Logger.verbose("VponWebViewClient", "onLoadResource(" + url + ")");
    }

    public final ByteArrayInputStream openMraidStream() throws IOException {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            // output is assigned first, so it is never null when the finally block closes it.
            output = new ByteArrayOutputStream();

            WeakReference<Context> contextRef = new WeakReference<>(adView.getContext());
            OmServiceJs omServiceJs = new OmServiceJs(contextRef.get());
            String mraidJs = omServiceJs.getMraidJs();
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the encoding declared for the response.
            input = new ByteArrayInputStream(mraidJs.getBytes());
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) > -1) {
                output.write(buffer, 0, len);
            }

            output.flush();

            return new ByteArrayInputStream(output.toByteArray());

        } catch (IOException e) {
            Logger.error("VponWebViewClient", e.getMessage(), e);
            throw e;
        } finally {// close resources quietly
            try {
                output.close();
            } catch (IOException ignored) {
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final WebResourceResponse interceptMraid(String resourceName) {
        Logger.verbose("VponWebViewClient", ">>>>>>> shouldInterceptRequest " + resourceName);
        WebResourceResponse resourceResponse = null;
        // The match is exact on the last segment, so any path ending in mraid.js is served
        // locally. Marking the ad full screen is a side effect of that match.
        if ("mraid.js".equals(resourceName)) {
            Logger.verbose("VponWebViewClient", "include mraid.js");
            adView.setFullScreen(true);
            try {
                // If the stream cannot be built, null is returned and the WebView fetches the
                // resource itself.
                resourceResponse =
                        new WebResourceResponse("text/html", "UTF-8", openMraidStream());
            } catch (IOException e) {
                // already logged in openMraidStream()
            }

        }
        return resourceResponse;
    }
}
