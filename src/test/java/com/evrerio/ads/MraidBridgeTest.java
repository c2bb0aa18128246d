package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pelvarix.MraidWebView;
import pelvarix.AdWebViewClient;
import pelvarix.InterstitialController;
import pelvarix.NativeBridgeImpl;

public class MraidBridgeTest extends AdJobTestBase {
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Robolectric grants the app every permission its manifest requests; this takes the request
     * for WRITE_EXTERNAL_STORAGE out of the app's package, or puts it back.
     */
    static void setGranted(Context context, boolean granted) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            // Removing the permission replaces the entry with null rather than shrinking the
            // array. Granting fills every null slot with WRITE, so granting has an effect only
            // where a null slot exists.
            if (info.requestedPermissions[i] == null || info.requestedPermissions[i].equals(WRITE)) {
                info.requestedPermissions[i] = granted ? WRITE : null;
            }
        }
    }

    static WebResourceRequest get(final String url, final boolean mainFrame) {
        // This is a fixed GET request with no redirect, no gesture and no headers; only the URL
        // and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void creativeScriptDrivesTheShownInterstitial() throws Exception {
        Activity activity = activity();
        VponInterstitialAd ad = InterstitialTest.loadReady(activity, recorder());
        InterstitialController controller = (InterstitialController) ad.adManager;
        ActivityController<VponAdActivity> shown = InterstitialTest.show(ad);
        VponAdActivity adActivity = shown.get();
        assertTrue(idleUntil(() -> events.contains("opened")));
        NativeBridgeImpl bridge = bridgeOf(controller);
        MraidWebView webView = controller.webView;

        // A sub-frame request for mraid.js is answered by the client itself, with the script it
        // fetched from /sdk/mraid3.js on the server.
        WebResourceResponse mraid = ((AdWebViewClient) shadowOf(controller.webView).getWebViewClient())
                .shouldInterceptRequest(controller.webView, get(server.baseUrl() + "/ads/mraid.js", false));
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        InputStream in = mraid.getData();
        for (int b = in.read(); b >= 0; b = in.read()) {
            script.write(b);
        }
        assertTrue(script.toString(), script.toString().contains("stand-in"));
        assertFalse(server.hits("/sdk/mraid3.js").isEmpty());

        // Bridge methods run off the main thread, as page script would call them. The UI changes
        // they post take effect only after the main looper idles.
        onBridgeThread(() -> bridge.setInitialProperties("{\"expandProperties\":{\"useCustomClose\":true},"
                + "\"orientationProperties\":{\"forceOrientation\":\"landscape\",\"allowOrientationChange\":false}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, adActivity.getRequestedOrientation());
        // useCustomClose true hides the default close button.
        assertEquals(View.GONE, adActivity.findViewById(R.id.vpon_interstitial_default_close_btn).getVisibility());
        assertEquals("mraid.PLACEMENT_TYPE.INTERSTITIAL", bridge.getPlacementType());
        // Although the activity was forced to landscape, the reported app orientation stays
        // portrait.
        assertEquals("portrait", new JSONObject(bridge.getCurrentAppOrientation()).getString("orientation"));

        onBridgeThread(() -> bridge.open("https://landing.example/page"));
        assertEquals("https://landing.example/page", nextIntent().getDataString());
        onBridgeThread(() -> bridge.click("{\"position\":{\"x\":\"5\",\"y\":\"6\"}}"));
        // The click's x and y arrive as strings and are appended to the click URL, so 5 and 6
        // become x=5&y=6.
        assertEquals(server.baseUrl() + "/click?fmt=mi&x=5&y=6", nextIntent().getDataString());
        bridge.playVideo("https://media.example/v.mp4");
        assertEquals("video/*", nextIntent().getType());
        bridge.createCalendarEvent("{\"description\":\"Sale\",\"location\":\"Taipei\","
                + "\"start\":\"2027-01-02T10:00:00+08:00\",\"end\":\"2027-01-02T11:00:00+08:00\"}");
        Intent event = nextIntent();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Sale", event.getStringExtra("title"));
        // End minus begin is 3,600,000 ms, the one hour between the two times, which share the
        // same offset.
        assertEquals(3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
        // an event without an end time is still made
        bridge.createCalendarEvent("{\"description\":\"Sale\",\"start\":\"2027-01-02T10:00:00+08:00\"}");
        event = nextIntent();
        assertTrue(event.hasExtra("beginTime") && !event.hasExtra("endTime"));
        // the page is given no location
        boolean[] granted = {true, true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.baseUrl(),
                (origin, allow, retain) -> { granted[0] = allow; granted[1] = retain; });
        // Both flags start true, so this shows the callback was given false for both allow and
        // retain.
        assertFalse(granted[0] || granted[1]);

        // With the back button disabled, pressing back leaves the activity open.
        bridge.enableBackButton(false);
        adActivity.onBackPressed();
        assertFalse(adActivity.isFinishing());
        onBridgeThread(bridge::close);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adActivity.isFinishing());
        // The open and click calls each add "left"; playVideo and the calendar events add none.
        assertEquals("[loaded, opened, left, left, closed]", events.toString());
        // Listener callbacks all ran on the main thread, even though the bridge was called from
        // another thread.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), listenerThreads);
        // Closing drops the controller's web view and destroys it. The reference kept earlier is
        // what lets the destroy be checked.
        assertNull(controller.webView);
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    static NativeBridgeImpl bridgeOf(InterstitialController controller) {
        return (NativeBridgeImpl) shadowOf(controller.webView).getJavascriptInterface("_vpon_android");
    }

    @Test
    public void initialPropertiesAndSupportsFollowTheirRules() {
        Activity activity = activity();
        InterstitialController controller = (InterstitialController) InterstitialTest.loadReady(activity, recorder()).adManager;
        NativeBridgeImpl bridge = bridgeOf(controller);

        bridge.setInitialProperties("{\"expandProperties\":{\"useCustomClose\":false},"
                + "\"orientationProperties\":{\"forceOrientation\":\"sideways\",\"allowOrientationChange\":true}}");
        // An unknown forceOrientation falls back to NONE, and allowOrientationChange true enables
        // the sensor.
        assertEquals("NONE", controller.getAdData().getForceOrientation().name());
        assertTrue(controller.getAdData().isSensorEnabled());
        // a broken property set changes nothing
        bridge.setInitialProperties("{\"orientationProperties\":{\"forceOrientation\":\"portrait\"}}");
        assertEquals("NONE", controller.getAdData().getForceOrientation().name());

        assertEquals("1", bridge.supports("calendar"));
        assertEquals("1", bridge.supports("inLineVideo"));
        assertEquals("1", bridge.supports("storePicture"));
        assertEquals("0", bridge.supports("vpaid"));
        // Feature names are matched case-sensitively.
        assertEquals("0", bridge.supports("inlinevideo"));
        setGranted(activity, false);
        // storePicture is supported only while the app holds write permission.
        assertEquals("0", bridge.supports("storePicture"));
    }

    @Test
    public void storePictureNeedsWritePermissionAndAWebImage() {
        Activity activity = activity();
        NativeBridgeImpl bridge = bridgeOf((InterstitialController) InterstitialTest.loadReady(activity, recorder()).adManager);
        String image = server.baseUrl() + "/img/picture.png";

        setGranted(activity, false);
        // Without write permission nothing is inserted.
        bridge.storePicture(image);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        setGranted(activity, true);
        // A file URL inserts nothing even with the permission; only the http image is stored, and
        // only once.
        bridge.storePicture("file:///sdcard/picture.png");
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        bridge.storePicture(image);
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
