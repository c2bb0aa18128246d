package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iab.omid.library.vpon.adsession.a;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pelvarix.MraidWebView;
import pelvarix.AdWebViewClient;
import pelvarix.DetectionGroup;
import pelvarix.HttpClientFactory;
import pelvarix.NativeBridgeImpl;
import pelvarix.OpenMeasureController;
import pelvarix.VponBannerController;

public class BannerTest extends AdJobTestBase {

    /**
     * Loads the banner's page as the WebView would; the page is http, so the client reports the
     * load by its 3 s time-out.
     */
    public static MraidWebView finishPage(VponBanner banner) {
        // Once the ad is loaded, the banner's only child is its WebView.
        MraidWebView webView = (MraidWebView) banner.getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        AdWebViewClient client = (AdWebViewClient) shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so the page's start and finish are reported to the
        // client here.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // The looper clock must pass the full 3 s. With less, the load is not reported and no
        // "loaded" event or impression follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return webView;
    }

    VponBanner load(String key, VponAdSize size) {
        Activity activity = activity();
        // destroyLater stops any refresh once the test ends.
        VponBanner banner = destroyLater(new VponBanner(activity, key, size));
        showLayout(activity).addView(banner);
        // The listener is set before loadAd because some failures, such as a missing size, are
        // reported within loadAd itself.
        banner.setAdListener(recorder());
        banner.loadAd(new VponAdRequest.Builder().build());
        return banner;
    }

    @Test
    public void bannerShowsItsAdCountsTheImpressionOnceAndOpensTheClick() {
        VponBanner banner = load("banner-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> banner.getChildCount() == 1));
        assertEquals(View.VISIBLE, banner.getVisibility());
        MraidWebView webView = finishPage(banner);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.baseUrl() + "/creative/banner.html?om="));
        assertEquals("[loaded]", events.toString());
        assertTrue(banner.isReady());

        // The impression and the tracking call are sent only after the page has finished.
        assertTrue(idleUntil(() -> !server.hits("/imp").isEmpty() && !server.hits("/track").isEmpty()));
        assertEquals("100", server.hits("/imp").get(0).params.get("cur"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onImpression"));

        NativeBridgeImpl bridge = (NativeBridgeImpl) shadowOf(webView).getJavascriptInterface("_vpon_android");
        // The coordinates are sent as JSON strings and come back as x=12&y=34 in the click URL.
        onBridgeThread(() -> bridge.click("{\"position\":{\"x\":\"12\",\"y\":\"34\"}}"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "/click?fmt=mb&x=12&y=34", intent.getDataString());
        // "left" is posted from the bridge thread to the main looper, so it is heard only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, left]", events.toString());
        // Every listener call arrives on the main thread, even when the page triggered it from
        // JavaBridge.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), listenerThreads);
        assertTrue(idleUntil(() -> !server.hits("/click").isEmpty()));
        // A click does not count the impression again.
        assertEquals(1, server.hits("/imp").size());

        // the ad's "om" group measures the page in an HTML session, finished with the banner
        a session = a.created().get(a.created().size() - 1);
        assertFalse(session.context.isNative());
        assertSame(banner, session.c());
        assertEquals("[loaded, impression]", session.events.toString());

        // the page's close, on the WebView's own thread, takes the ad out
        onBridgeThread(bridge::close);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(session.isFinished());
    }

    @Test
    public void refreshFollowsTheAdsIntervalPauseAndResumeUntilDestroy() throws InterruptedException {
        VponBanner refreshing = load("banner-refresh-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> refreshing.getChildCount() == 1));
        // The ad served for this key sets a 1000 ms refresh interval.
        assertEquals(1000L, ((VponBannerController) refreshing.adManager).refreshInterval);
        refreshing.loadAd(new VponAdRequest.Builder().build());
        assertTrue(idleUntil(() -> server.hits("/api/ad").size() == 3));
        refreshing.destroy();
        // 2.5 s of real time covers two 1 s intervals, so a surviving timer would have sent a
        // fourth request by the next idle.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.hits("/api/ad").size());
        assertEquals(0, refreshing.getChildCount());
        // an ad that answers after destroy is not shown
        VponBanner late = load("banner-key", VponAdSize.BANNER);
        // Destroyed right after loadAd, before the server has answered.
        late.destroy();
        assertTrue(idleUntil(() -> server.hits("/api/ad").size() == 4));
        // This gives the late answer time to come back and be handled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, late.getChildCount());

        // the page hears the pause and the resume; the refresh comes again at the ad's 30 s
        VponBanner banner = load("banner-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> banner.getChildCount() == 1));
        MraidWebView webView = finishPage(banner);
        assertTrue(idleUntil(() -> server.hits("/imp").size() == 1));
        VponBannerController controller = (VponBannerController) banner.adManager;
        banner.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onPause"));
        // Pausing drops the refresh timer.
        assertNull(controller.refreshTimer);
        assertFalse(controller.isActive());
        banner.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onResume"));
        // This banner's load was the fifth request. After resume, 29 s on the looper clock sends
        // no refresh and 30 s sends one, so the 30 s count starts again at resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(5, server.hits("/api/ad").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(idleUntil(() -> server.hits("/api/ad").size() == 6));
        // The refresh replaces the WebView with a new one.
        assertTrue(idleUntil(() -> banner.getChildAt(0) != webView));
        // the refreshed ad is checked for viewability and counted too
        finishPage(banner);
        assertTrue(idleUntil(() -> server.hits("/imp").size() == 2));
    }

    @Test
    public void sessionFinishedBeforeItsPostedStartIsNotStarted() {
        Activity activity = activity();
        OpenMeasureController finished = new OpenMeasureController(activity, new DetectionGroup("om", Collections.emptyList()), false);
        finished.webView = new WebView(activity);
        finished.createSession();
        // startSession on the bridge thread posts the start to the main looper, and finishSession
        // runs before that start. On idle, the posted start must leave the finished session
        // unstarted.
        onBridgeThread(finished::startSession);
        finished.finishSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.created().get(a.created().size() - 1).isStarted());
    }

    @Test
    public void noSizeIsAnInvalidRequestAndNothingIsSent() throws InterruptedException {
        // A null size fails with code 1 inside loadAd, without idling.
        load("banner-key", null);
        assertEquals("[failed:1]", events.toString());
        // The 300 ms of real time gives any request sent anyway time to reach the server.
        Thread.sleep(300);
        assertTrue(server.hits("/api/ad").isEmpty());
    }

    @Test
    public void unknownKeyIsNoFillAndHidesTheBanner() {
        VponBanner banner = load("unknown-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> !events.isEmpty()));
        assertEquals("[failed:3]", events.toString());
        // After a no-fill the banner is hidden with GONE.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void unreachableServerOrPageIsANetworkErrorToldOnce() {
        VponBanner banner = load("banner-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> banner.getChildCount() == 1));
        MraidWebView webView = (MraidWebView) banner.getChildAt(0);
        WebResourceRequest page = MraidBridgeTest.get(shadowOf(webView).getLastLoadedUrl(), true);
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
        // A main-frame load error is reported as NETWORK_ERROR (2), once, through the WebView
        // client.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, page, offline);
        assertEquals("[failed:2]", events.toString());

        events.clear();
        // Nothing listens on port 1, so the ad request fails and is reported as code 2; stopServer
        // clears this setting.
        System.setProperty(HttpClientFactory.SERVER_SETTING, "http://127.0.0.1:1");
        load("banner-key", VponAdSize.BANNER);
        assertTrue(idleUntil(() -> !events.isEmpty()));
        assertEquals("[failed:2]", events.toString());
    }

    @Test
    public void xmlBannerNeedsItsIdAndReadsItsSize() {
        Activity activity = activity();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bannerId, "banner-key").addAttribute(R.attr.adSize, "IAB_MRECT").build();
        assertEquals(VponAdSize.IAB_MRECT, new VponBanner(activity, attrs).getAdSize());
        try {
            // This is a banner built without bannerId; the caught exception is how the test
            // passes.
            new VponBanner(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adSize, "BANNER").build());
            throw new AssertionError("a banner without bannerId was built");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void measureKeepsTheAdRatio() {
        VponBanner banner = new VponBanner(activity(), "banner-key", VponAdSize.BANNER);
        // BANNER is 320x50, a 6.4:1 ratio. An exact 640 width gives a height of 100, and an exact
        // 100 height gives a width of 640.
        int exactly640 = MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY);
        banner.measure(exactly640, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("640x100", banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight());
        banner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals("640x100", banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight());
        // a container wider than the ad fits the height, a narrower one the width
        banner.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals("640x100", banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight());
        // At most 320x200: a width of 320 gives a height of 50.
        banner.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals("320x50", banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight());
        // without a size the layout's own measure stands
        VponBanner sizeless = new VponBanner(activity(), "banner-key", (VponAdSize) null);
        sizeless.measure(exactly640, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A banner without a size or children keeps the FrameLayout's measure: the exact 640 width
        // and a height of 0.
        assertEquals("640x0", sizeless.getMeasuredWidth() + "x" + sizeless.getMeasuredHeight());
    }
}
