/*
 * A FrameLayout that renders a native ad's cover media. setNativeAd stores the cover URL,
 * call-to-action and ad info, then renderContent picks a renderer from the cover URL's MIME type.
 * JPEG and PNG go to an ImageView filled by an async download, and GIF to a WebView page. MP4 goes
 * to a JavaScript-enabled AdWebView loading an HTML template with the ad info inserted, and any
 * other type loads the URL itself in an AdWebView. Each renderer first removes all children. The
 * two AdWebView fields expose the created web views so setNativeAd can attach the native ad's
 * JavaScript bridges.
 */
package com.evrerio.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvarix.ads.PelvarixNativeAd;

import java.util.Formatter;
import java.util.HashMap;

import pelvarix.ActivityChecker;
import pelvarix.AdWebView;
import pelvarix.Logger;
import pelvarix.OmServiceJs;

public class VponMediaView extends FrameLayout {

    /**
     * This single instance is shared by every child added here.
     */
    public static final ViewGroup.LayoutParams FILL_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Source URL whose MIME type chooses the renderer. Each renderer also loads this URL.
     */
    public String coverUrl = null;
    public String callToAction = null;
    /**
     * Ad info text that renderVideoWebView inserts into the video HTML template.
     */
    public String htmlContent = null;
    /**
     * Assigned only by renderVideoWebView and stays null until that runs.
     */
    public AdWebView videoWebView;
    /**
     * Assigned only by renderUrlWebView.
     */
    public AdWebView urlWebView;

    /**
     * All four constructors make the view clickable and set the same "VponMediaView" tag.
     */
    public VponMediaView(Context context) {
        super(context);
        this.setClickable(true);
        this.setTag("VponMediaView");
    }

    public VponMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
        this.setTag("VponMediaView");
    }

    public VponMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setClickable(true);
        this.setTag("VponMediaView");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VponMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setClickable(true);
        this.setTag("VponMediaView");
    }

    public AdWebView getVideoWebView()
    {
        return videoWebView;
    }

    @Deprecated
    public void setNativeAd(PelvarixNativeAd pelvarixNativeAd) {
        // Unlike the other overload, this one sets no callToAction and attaches no JavaScript
        // bridge.
        this.coverUrl = pelvarixNativeAd.getAdCoverImage().getUrl();
        // A copy has no VponNativeAd, so the video page gets no ad data from it.
        this.htmlContent = pelvarixNativeAd.vponAd != null ? pelvarixNativeAd.vponAd.getAdInfo() : "{}";
        renderContent();
    }

    /**
     * renderContent must run before the bridge steps, because it is what creates the web views. An
     * MP4 cover sets videoWebView, which gets both the JavaScript interface and the video bridge.
     * A cover of any other non-image type sets urlWebView, which gets setJsBridge.
     */
    public void setNativeAd(VponNativeAd nativeAd, VponNativeAd.NativeAdData adData) {
        this.coverUrl = nativeAd.coverUrlOf(adData);
        this.callToAction = adData.getCallToAction();
        Logger.verbose("VponMediaView", "coverUrl : " + this.coverUrl);
        Logger.verbose("VponMediaView", "callToAction : " + this.callToAction);
        this.htmlContent = nativeAd.getAdInfo();
        renderContent();

        if(this.videoWebView != null)
        {
            nativeAd.addJavascriptInterface(this.videoWebView);
            nativeAd.setVideoJsBridge(this.videoWebView);
        }

        if(this.urlWebView != null)
        {
            nativeAd.setJsBridge(this.urlWebView);
        }
    }

    /**
     * A null or empty cover URL only logs an error. Nothing is removed or rendered, so any earlier
     * children stay.
     */
    public final void renderContent() {

        if ((this.coverUrl != null) && (!this.coverUrl.isEmpty())) {
            String mimeType = ActivityChecker.getMimeType(this.coverUrl);
            Logger.verbose("VponMediaView", "mimeType : " + mimeType);
            // Stays -1 unless one of the five types matches. -1 falls to the default branch and
            // loads the URL in a web view.
            byte kind = -1;
            // Each case checks the hash, then confirms the type with equals. A mismatched string
            // leaves kind at -1.
            switch(mimeType.hashCode()) {
                case -1662095187:
                    if(mimeType.equals("video/webm")) {
                        // Example: "video/webm" sets kind 4, but no case handles 4, so it takes
                        // the default branch like an unknown type.
                        kind = 4;
                    }
                    break;
                case -1487394660:
                    if (mimeType.equals("image/jpeg")) {
                        kind = 0;
                    }
                    break;
                case -879267568:
                    if (mimeType.equals("image/gif")) {
                        kind = 2;
                    }
                    break;
                case -879258763:
                    if (mimeType.equals("image/png")) {
                        kind = 1;
                    }
                    break;
                case 1331848029:
                    if (mimeType.equals("video/mp4")) {
                        kind = 3;
                    }
                    break;

            } //end switch

            switch(kind) {
                case 0:
                case 1:
                    renderImage();
                    return;

                case 2:
                    renderHtmlImage();
                    return;

                case 3:
                    renderVideoWebView();
                    break;
                default:
                    renderUrlWebView();
                    return;
            }
        } else {
            Logger.error("VponMediaView", "throws exception???");
        }
    }

    /**
     * The ImageView is added before the download starts, so it fills the view at once and stays
     * empty if the download fails. The cover URL goes in under "_Key_cover", and the success
     * callback reads the drawable back by the same key.
     */
    public final void renderImage() {
        this.removeAllViews();
        final ImageView imageView = new ImageView(this.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(FILL_PARAMS);
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("_Key_cover", this.coverUrl);
        this.addView(imageView);
        (new VponNativeAd.DownloadImagesTask(new VponNativeAd.ImageDownloadListener() {
            public void onDownloadSuccess(HashMap<String, Drawable> imageMap) {
                Logger.verbose("VponMediaView", "onDownloadSuccess invoked!!");
                imageView.setImageDrawable(imageMap.get("_Key_cover"));
            }

            public void onDownloadFailed() {
                Logger.error("VponMediaView", "downloadImage failed");
            }
        })).execute(new HashMap[]{hashMap});
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void renderHtmlImage() {
        this.removeAllViews();
        WebView webview = new WebView(this.getContext());
        webview.setClickable(false);
        webview.setLongClickable(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setLayoutParams(FILL_PARAMS);
        // The base URL is the cover URL's scheme plus "://" plus its authority, so the page loads
        // under the cover's own origin.
        Uri uri = Uri.parse(this.coverUrl);
        Formatter fmt = new Formatter();
        // The URL is HTML-encoded before it replaces %1$s, so quotes or angle brackets in it
        // cannot break out of the src attribute.
        String html = fmt.format("<!DOCTYPE html> <html><head><meta charset='UTF-8'>" + "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" + "<meta http-equiv='X-UA-Compatible' content='ie=edge'>" + "<style>body {" + "margin: 0;" + "padding: 0;" + "position: relative;" + "overflow: hidden;" + "}" + "img{" + "width: 100vw;" + "height: 100vh;" + "}" + "</style>" + "</head>" + "<body><image src='%1$s'/>" + "</body></html>", new Object[]{TextUtils.htmlEncode(this.coverUrl)}).toString();
        webview.loadDataWithBaseURL(uri.getScheme() + "://" + uri.getAuthority(), html, "text/html", "utf-8", null);

        this.addView(webview);

        //將此FrameLayout作為一個浮貼在webview上方的誘餌View接受點擊事件並轉換為父View的點擊事件
        FrameLayout clickOverlay = new FrameLayout(this.getContext());
        clickOverlay.setLayoutParams(FILL_PARAMS);
        clickOverlay.setTag("MEDIAVIEW_WEBVIEW_CLICK");
        clickOverlay.setClickable(true);
        clickOverlay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Logger.debug("VponMediaView", "onclick(" + view.getTag() + ") invoked!!");
                VponMediaView.this.performClick();
            }
        });
        // Added last, so FrameLayout draws it above the WebView and it receives touches first.
        this.addView(clickOverlay);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public final void renderVideoWebView() {
        this.removeAllViews();
        this.videoWebView = new AdWebView(this.getContext());

        this.videoWebView.setVerticalScrollBarEnabled(false);
        this.videoWebView.setLayoutParams(FILL_PARAMS);
        this.videoWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips the call while a layout pass is already running, and otherwise re-lays out
                // this view after the page finishes loading.
                if(!VponMediaView.this.isInLayout()) {
                    VponMediaView.this.requestLayout();
                }
            }
        });
        this.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings;
        // getSettings() is checked for null, so if it returns none the page still loads, just with
        // default settings.
        if((webSettings = this.videoWebView.getSettings()) != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // setMixedContentMode exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setGeolocationEnabled(true);
            // Enable HTML5 support for application's caches
            webSettings.setAppCacheEnabled(true);
            // Set whether DatabaseStorage API should be used.
            webSettings.setDatabaseEnabled(true);

            // The web view will not fetch images from the network.
            webSettings.setBlockNetworkImage(true);
        }

        OmServiceJs engine = new OmServiceJs(this.getContext());
        // The ad info replaces the REPLACE_MACRO_CONTENT marker in the template. The page is then
        // loaded with a null base URL.
        String html = engine.getNativeVideoHtml().replace("REPLACE_MACRO_CONTENT", htmlContent);

        videoWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // Both web view renderers use the same "webview" tag.
        this.videoWebView.setTag("webview");
        this.addView(this.videoWebView);
    }

    public final void renderUrlWebView() {
        this.removeAllViews();
        // No layout params are set, so addView gives it FrameLayout's default params, which fill
        // the parent.
        this.urlWebView = new AdWebView(this.getContext());
        this.urlWebView.setClickable(false);
        this.urlWebView.setLongClickable(false);

        Uri uri = Uri.parse(this.coverUrl);

        // Loads the cover URL directly, with none of the settings that the video web view gets.
        this.urlWebView.loadUrl(this.coverUrl);
        urlWebView.setTag("webview");

        this.addView(urlWebView);

        //將此FrameLayout作為一個浮貼在webview上方的誘餌View接受點擊事件並轉換為父View的點擊事件
        FrameLayout clickOverlay = new FrameLayout(this.getContext());
        clickOverlay.setLayoutParams(FILL_PARAMS);
        clickOverlay.setTag("MEDIAVIEW_WEBVIEW_CLICK");
        clickOverlay.setClickable(true);
        clickOverlay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Logger.debug("VponMediaView", "onclick(" + view.getTag() + ") invoked!!");
                VponMediaView.this.performClick();
            }
        });
        // Same overlay as in renderHtmlImage: it sits on top and turns a tap into this view's
        // performClick().
        this.addView(clickOverlay);
    }
}
