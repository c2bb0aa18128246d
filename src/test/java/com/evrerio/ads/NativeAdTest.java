package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iab.omid.library.vpon.adsession.VerificationScriptResource;
import com.iab.omid.library.vpon.adsession.a;
import com.pelvarix.ads.PelvarixNativeAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pelvarix.AdWebView;
import pelvarix.JavascriptBridge;
import pelvarix.NativeAdController;

public class NativeAdTest extends AdJobTestBase {
    /**
     * Holds every NativeAdData delivered to the load listener, in order.
     */
    final List<VponNativeAd.NativeAdData> loaded = new ArrayList<>();
    LinearLayout layout;
    ImageView icon;
    VponMediaView media;

    @Test
    public void jpegAdFillsTheLayoutCountsItsImpressionOnceAndOpensTheLink() {
        Activity activity = activity();
        VponNativeAd ad = load(activity, "native-key", new VponAdRequest.Builder());
        VponNativeAd.NativeAdData data = loaded.get(0);
        assertTrue(ad.isReady());
        // The four text fields are joined with '|' so one assertion checks them all.
        assertEquals("Stand-in native title|Stand-in native body text.|Learn More|Stand-in Sponsor", data.getTitle()
                + "|" + data.getBody() + "|" + data.getCallToAction() + "|" + data.getSocialContent());
        assertEquals(4.5, data.getRating().getValue(), 0);
        assertEquals(5.0, data.getRating().getScale(), 0);
        assertEquals(server.baseUrl() + "/img/icon.png", data.getIcon().getUrl());
        // Only the area is compared: 1200 × 627 = 752,400.
        assertEquals(1200 * 627, data.getCoverImage().getWidth() * data.getCoverImage().getHeight());

        show(activity, ad, data);
        // The icon and cover images download asynchronously; a JPEG cover appears as an ImageView
        // in the media view.
        assertTrue(idleUntil(() -> icon.getDrawable() != null && media.getChildAt(0) instanceof ImageView
                && ((ImageView) media.getChildAt(0)).getDrawable() != null));
        awaitImpression();
        ((NativeAdController) ad.adController).fireThirdPartyTracking();
        assertTrue(idleUntil(() -> count("/track") == 2));

        layout.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.baseUrl() + "/landing?fmt=na", intent.getDataString());
        assertTrue(idleUntil(() -> count("/click") == 1));
        // A click on the registered layout is reported with x set to -1.
        assertEquals("-1", server.hits("/click").get(0).params.get("x"));
        // The click adds no third-party tracking hits; the three came at impression.
        assertEquals(3, count("/track3p"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, native, left]", events.toString());
    }

    @Test
    public void mp4AdPlaysInTheTemplateIsMeasuredAndGoesFullscreen() {
        a.clearCreated();
        Activity activity = activity();
        TextView badge = new TextView(activity);
        VponNativeAd ad = load(activity, "native-video-key", new VponAdRequest.Builder()
                .addFriendlyObstruction(badge, VponAdRequest.FriendlyObstructionPurpose.VIDEO_CONTROLS, "play button"));
        show(activity, ad, loaded.get(0));
        AdWebView web = media.getVideoWebView();
        assertSame(web, media.getChildAt(0));
        // The mp4 cover is loaded as HTML data into the video web view.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("cover.mp4"));
        awaitImpression();
        // The fully visible media view is reported at 100.0 exposure.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("javascript:try{_internal_video.onExposureChange(100.0,"));

        // what the page's script calls as the video plays and the user taps it, then full screen
        JavascriptBridge page = (JavascriptBridge) shadowOf(web).getJavascriptInterface("_vpon_android");
        // The page is told to autoplay muted.
        assertEquals("{\"autoplay\":true,\"muted\":true}", page.getPlayerSettings());
        page.onMediaEvent("start", "{\"duration\":15,\"volume\":0}");
        page.onMediaEvent("volumeChange", "{\"volume\":0.5}");
        page.onMediaEvent("firstQuartile", "");
        page.onMediaClick();
        page.onPlayerStateChange("fullscreen");
        shadowOf(Looper.getMainLooper()).idle();
        // Going full screen and the click each start an activity; the landing-page one carries the
        // click URL.
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/landing?fmt=na",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        ActivityController<VponAdActivity> screen = Robolectric.buildActivity(VponAdActivity.class, full).setup();
        // The same web view moves into the full-screen activity's container, and returns to the
        // media view once that activity is destroyed.
        assertSame(web, ((ViewGroup) screen.get().findViewById(R.id.container)).getChildAt(0));
        assertEquals("javascript:try{_internal_video.enterFullscreen();}catch(e){console.log(e);}",
                shadowOf(web).getLastEvaluatedJavascript());
        // back on the full screen tells the page to pause
        screen.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("_internal_android.onPause()"));
        // The page reporting the normal state is what finishes the full-screen activity.
        page.onPlayerStateChange("normal");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertSame(web, media.getChildAt(0));
        // The media click is counted once at /click.
        assertTrue(idleUntil(() -> count("/click") == 1));

        ad.destroy();
        // destroy() leaves the ad not ready.
        assertFalse(ad.isReady());
        assertEquals(1, a.created().size());
        a session = a.created().get(0);
        assertEquals("Vpon", session.context.getPartner().getName());
        assertFalse(session.context.getOmidJsScriptContent().isEmpty());
        VerificationScriptResource verification = session.context.getVerificationScriptResources().get(0);
        assertEquals("stand-in-vendor " + server.baseUrl() + "/om/verify.js param1", verification.getVendorKey()
                + " " + verification.getResourceUrl() + " " + verification.getVerificationParameters());
        assertSame(badge, session.obstructions.get(0).view);
        assertEquals("play button", session.obstructions.get(0).reason);
        assertSame(layout, session.c());
        assertEquals("[loaded, impression, start, volumeChange:1.0, firstQuartile, adUserInteraction:CLICK,"
                + " playerStateChange:FULLSCREEN, playerStateChange:NORMAL]", session.events.toString());
        assertTrue(session.isStarted() && session.isFinished());
        // Going full screen and destroying the ad add no third-party hits.
        assertEquals(3, count("/track3p"));
    }

    @Test
    public void unknownKeyGivesNoFill() {
        VponNativeAd ad = destroyLater(new VponNativeAd(activity(), "no-such-key"));
        ad.withNativeAdLoadedListener(d -> loaded.add(d));
        ad.setAdListener(recorder());
        ad.loadAd(new VponAdRequest.Builder().build());
        assertTrue(idleUntil(() -> !events.isEmpty()));
        // An unknown key reports failure with code 3, and the native listener is never called.
        assertEquals("[failed:3]", events.toString());
        assertTrue(loaded.isEmpty());
        assertFalse(ad.isReady());
    }

    @Test
    public void parseAdDataKeepsDefaultsForMissingOrBadValues() {
        NativeAdController controller = new NativeAdController(RuntimeEnvironment.getApplication(), "k");
        controller.nativeAdData = new VponNativeAd.NativeAdData();
        controller.nativeAdData.setTitle("kept");
        controller.linkUrl = "old";
        // Worked example: the empty title keeps "kept". icon_w "wide" is not a number, so the icon
        // stays 128x128. cover_w 640 is taken, while cover_h "tall" leaves the height at 627. r_s
        // 4 gives 4.0 for both value and scale. With no link parameter, linkUrl stays "old". For
        // tracking, thr_track is kept, the ftp URL in tr0 is dropped, the upper-case HTTP in tr1
        // is accepted, and tr9 is kept but tr10 is not. The cut-off thr_track_array JSON adds
        // nothing and throws nothing.
        VponNativeAd.NativeAdData data = controller.parseAdData(Uri.parse("http://h/n?title=&icon_url=i.png&icon_w=wide"
                + "&cover_url=c.jpg&cover_w=640&cover_h=tall&r_s=4&thr_track=http://first&tr0=ftp://no&tr1=HTTP://yes"
                + "&tr9=http://nine&tr10=http://ten&thr_track_array=" + Uri.encode("{\"urls\":[\"http://a\"")));
        assertEquals("kept", data.getTitle());
        assertEquals("128x128 640x627 c.jpg", data.getIcon().getWidth() + "x" + data.getIcon().getHeight() + " "
                + data.getCoverImage().getWidth() + "x" + data.getCoverImage().getHeight() + " " + data.getCoverUrl());
        assertEquals(4.0, data.getRating().getValue(), 0);
        assertEquals(4.0, data.getRating().getScale(), 0);
        assertNull(data.getBody());
        assertEquals("old", controller.linkUrl);
        assertEquals(Arrays.asList("http://first", "HTTP://yes", "http://nine"), controller.thirdPartyTrackingUrls);
    }

    @Test
    public void mediaViewRendersByCoverType() {
        VponMediaView view = new VponMediaView(activity());
        view.htmlContent = "{}";
        String base = server.baseUrl();
        // JPEG and PNG covers render as a single ImageView.
        for (String url : new String[]{base + "/img/a.jpg", base + "/img/a.png"}) {
            view.coverUrl = url;
            view.renderContent();
            assertTrue(url, view.getChildCount() == 1 && view.getChildAt(0) instanceof ImageView);
        }
        // A GIF cover goes into a plain WebView with the server as base URL, plus a second child
        // tagged for clicks.
        view.coverUrl = base + "/img/a.gif";
        view.renderContent();
        assertEquals(WebView.class, view.getChildAt(0).getClass());
        assertTrue(shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("/img/a.gif"));
        assertEquals(base, shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("MEDIAVIEW_WEBVIEW_CLICK", view.getChildAt(1).getTag());
        // An mp4 cover uses the view's video web view as its only child.
        view.coverUrl = base + "/media/a.mp4";
        view.renderContent();
        assertSame(view.videoWebView, view.getChildAt(0));
        assertEquals(1, view.getChildCount());
        // An HTML cover loads its URL directly in the URL web view.
        view.coverUrl = base + "/creative/a.html";
        view.renderContent();
        assertSame(view.urlWebView, view.getChildAt(0));
        assertEquals(view.coverUrl, shadowOf(view.urlWebView).getLastLoadedUrl());
        // the legacy ad and its copy show an mp4 cover too
        PelvarixNativeAd legacy = new PelvarixNativeAd(activity(), "native-key");
        destroyLater(legacy.vponAd);
        legacy.setAdCoverImage(base + "/media/a.mp4", 1280, 720);
        // Both the legacy ad and a copy made from it carry the mp4 cover into the media view.
        for (PelvarixNativeAd ad : new PelvarixNativeAd[]{legacy, new PelvarixNativeAd(legacy)}) {
            VponMediaView legacyView = new VponMediaView(activity());
            legacyView.setNativeAd(ad);
            assertSame(legacyView.videoWebView, legacyView.getChildAt(0));
        }
    }

    @Test
    public void downloadAndDisplayImageLeavesTheViewWithoutAnImage() {
        ImageView view = new ImageView(activity());
        ColorDrawable before = new ColorDrawable();
        view.setImageDrawable(before);
        // A null image and an image whose URL is the text "null" both leave the earlier drawable
        // in place.
        VponNativeAd.downloadAndDisplayImage(null, view);
        VponNativeAd.downloadAndDisplayImage(new VponNativeAd.NativeAdData.Image(1, 1, "null"), view);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, view.getDrawable());
    }

    VponNativeAd load(Activity activity, String key, VponAdRequest.Builder request) {
        VponNativeAd ad = destroyLater(new VponNativeAd(activity, key));
        ad.withNativeAdLoadedListener(d -> {
            events.add("native");
            loaded.add(d);
        });
        ad.setAdListener(recorder());
        ad.loadAd(request.build());
        assertTrue(idleUntil(() -> !loaded.isEmpty()));
        return ad;
    }

    /**
     * The app's own layout: title, icon and media view, registered for interaction.
     */
    void show(Activity activity, VponNativeAd ad, VponNativeAd.NativeAdData data) {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(data.getTitle());
        icon = new ImageView(activity);
        media = new VponMediaView(activity);
        layout.addView(title);
        // Fixed sizes give the icon and the media view an area on screen to measure.
        layout.addView(icon, new LinearLayout.LayoutParams(64, 64));
        layout.addView(media, new LinearLayout.LayoutParams(300, 200));
        showLayout(activity).addView(layout);
        VponNativeAd.downloadAndDisplayImage(data.getIcon(), icon);
        media.setNativeAd(ad, data);
        // Registering the layout makes a click anywhere on it open the ad's link.
        ad.registerViewForInteraction(layout);
    }

    void awaitImpression() {
        // the exposure watcher measures every 250 ms of the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One impression produces a single /imp hit and three third-party tracking hits.
        assertTrue(idleUntil(() -> count("/imp") == 1 && count("/track3p") == 3));
    }

    int count(String path) {
        int n = 0;
        for (adserver.Hit hit : server.hits(path)) {
            // Only hits whose path is exactly the one asked for are counted, so "/track" is not
            // raised by "/track3p" hits.
            n += hit.path.equals(path) ? 1 : 0;
        }
        return n;
    }
}
