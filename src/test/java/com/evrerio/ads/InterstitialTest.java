package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pelvarix.AdWebViewClient;
import pelvarix.InterstitialController;

public class InterstitialTest extends AdJobTestBase {

    /**
     * Loads the interstitial and finishes its page as the WebView would (by the time-out, the
     * page being http).
     */
    static VponInterstitialAd loadReady(Activity activity, VponAdListener listener) {
        VponInterstitialAd ad = new VponInterstitialAd(activity, "interstitial-key");
        ad.setAdListener(listener);
        ad.loadAd(new VponAdRequest.Builder().build());
        InterstitialController controller = (InterstitialController) ad.adManager;
        // The controller creates its web view asynchronously, so the view must exist before its
        // shadow is read.
        assertTrue(idleUntil(() -> controller.webView != null));
        String url = shadowOf(controller.webView).getLastLoadedUrl();
        AdWebViewClient client = (AdWebViewClient) shadowOf(controller.webView).getWebViewClient();
        // Only onPageStarted is delivered. Advancing the main looper three seconds lets the load
        // time-out finish the page, after which isReady() is expected to be true.
        client.onPageStarted(controller.webView, url, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ad;
    }

    /**
     * show() and the activity it starts, built from the started intent.
     */
    static ActivityController<VponAdActivity> show(VponInterstitialAd ad) {
        ad.show();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VponAdActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the started intent passes its extras on, so the activity can find the ad's
        // controller.
        return Robolectric.buildActivity(VponAdActivity.class, intent).setup();
    }

    @Test
    public void interstitialOpensInItsActivityAndClosesWithItsButton() {
        Activity activity = activity();
        VponInterstitialAd ad = loadReady(activity, recorder());
        assertTrue(ad.isReady());
        VponAdActivity adActivity = show(ad).get();
        View close = adActivity.findViewById(R.id.vpon_interstitial_default_close_btn);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The opened event and the /imp hit arrive asynchronously after setup, hence the waits.
        assertTrue(idleUntil(() -> events.contains("opened")));
        assertTrue(idleUntil(() -> !server.hits("/imp").isEmpty()));

        close.performClick();
        assertTrue(adActivity.isFinishing());
        assertEquals("[loaded, opened, closed]", events.toString());
    }

    @Test
    public void showWorksOnceAndOnlyWhenReady() {
        Activity activity = activity();
        VponInterstitialAd early = new VponInterstitialAd(activity, "interstitial-key");
        early.show();
        // Calling show() before any load starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        VponInterstitialAd ad = loadReady(activity, recorder());
        show(ad);
        // A shown ad is no longer ready, and a second show() starts no activity.
        assertFalse(ad.isReady());
        ad.show();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void activityFinishesWithoutAControllerToShow() {
        // With no extra, or with an extra naming no loaded ad, the activity finishes itself during
        // setup.
        assertTrue(Robolectric.buildActivity(VponAdActivity.class, new Intent()).setup().get().isFinishing());
        Intent unknown = new Intent().putExtra("k3y_vp0n_controller_", "no-such-ad");
        assertTrue(Robolectric.buildActivity(VponAdActivity.class, unknown).setup().get().isFinishing());
    }
}
