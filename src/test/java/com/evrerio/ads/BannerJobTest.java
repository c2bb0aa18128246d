package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import adserver.StandInAdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pelvarix.AdWebView2;
import pelvarix.AdWebViewClient;
import pelvarix.HttpClientFactory;

@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {
    StandInAdServer server;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = StandInAdServer.start(0);
        System.setProperty(HttpClientFactory.SERVER_SETTING, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    VponAdListener listener() {
        return new VponAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(int code) { events.add("failed:" + code); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        };
    }

    void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bannerLoadsShowsAndClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        VponBanner banner = new VponBanner(activity, "banner-key", VponAdSize.BANNER);
        layout.addView(banner);
        banner.setAdListener(listener());
        banner.loadAd(new VponAdRequest.Builder().build());
        idleUntil(() -> banner.getChildCount() > 0);
        AdWebView2 webView = (AdWebView2) banner.getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/creative/banner.html"));
        AdWebViewClient client = (AdWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("[loaded]", events.toString());
        idleUntil(() -> !server.hits("/imp").isEmpty());
        assertEquals(1, server.hits("/imp").size());
        System.out.println(server.hits("/imp").get(0));
    }
}
