package com.evrerio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import adserver.Hit;

import com.evrerio.view.VponVideoView;
import com.iab.omid.library.vpon.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.vpon.adsession.VerificationScriptResource;
import com.iab.omid.library.vpon.adsession.a;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.HttpClientFactory;

/**
 * In-read video and its open measurement, run as an app runs them: the ad in
 * a scrolling page, the VAST chain from the stand-in server, Robolectric's MediaPlayer as player.
 */
public class InReadAdTest extends AdJobTestBase {
    ScrollView scroll;
    LinearLayout page;
    VponVideoView video;
    ShadowMediaPlayer player;
    /**
     * 0 means the shadow prepares the player at once; -1 means it waits for
     * invokePreparedListener.
     */
    int preparationDelay = 0;

    /** The ad between two screens of text, loaded; its media (10 s, 640x360) known to the player shadow. */
    VponInReadAd load(String key, VponAdRequest.Builder request) {
        String media = server.baseUrl() + "/media/video.mp4";
        // Registered before load, so the player created during load finds its 10000 ms duration
        // and its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(10000, preparationDelay));
        // Applies to every player the shadow creates, setting the video size by reflection.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        Activity activity = activity();
        scroll = new ScrollView(activity);
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page);
        activity.setContentView(scroll);
        // 3000 px of filler put the ad's top at y=3000 in the page; scrollAdTo depends on this
        // number.
        page.addView(new View(activity), new LinearLayout.LayoutParams(-1, 3000));
        VponInReadAd ad = destroyLater(new VponInReadAd(activity, key));
        page.addView(ad);
        page.addView(new View(activity), new LinearLayout.LayoutParams(-1, 3000));
        ad.setAdListener(recorder());
        ad.loadAd(request.build());
        // The result is not asserted; each test checks events afterwards.
        idleUntil(() -> !events.isEmpty());
        // A failed load adds no child, so video and player stay unset.
        if (ad.getChildCount() > 0) {
            video = (VponVideoView) ad.getChildAt(0);
            player = shadowOf(video.mediaPlayer);
            assertEquals(DataSource.toDataSource(media), player.getDataSource());
        }
        return ad;
    }

    /** The user scrolls the ad's top to y on screen; the host's next frame tells the tree observer. */
    void scrollAdTo(int y) {
        // scrollTo(0, 3000 - y) puts the ad's top at y on screen; for example, y=0 scrolls by
        // 3000.
        scroll.scrollTo(0, 3000 - y);
        // The dispatch method is not public, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host draws the texture view for the first time. */
    void surfaceAvailable() {
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /** A frame rendered at the given position. */
    void frameAt(int ms) {
        player.setCurrentPosition(ms);
        // The position is set before the update so the update reports it. 2600, 5100 and 7600 ms
        // are just past the 2500, 5000 and 7500 ms quarter marks of the 10 s media.
        video.textureView.getSurfaceTextureListener().onSurfaceTextureUpdated(null);
    }

    Hit hit(String path) {
        // Waits up to 5000 ms. A null result fails the test with the path as its message.
        Hit found = server.awaitHit(path, 5000);
        assertNotNull(path, found);
        return found;
    }

    @Test
    public void inReadVideoPlaysReportsToVastAndOmAndGoesFullscreen() throws Exception {
        a.clearCreated();
        Application app = RuntimeEnvironment.getApplication();
        View closeButton = new View(app);
        VponInReadAd ad = load("inread-key", new VponAdRequest.Builder().addFriendlyObstruction(
                closeButton, VponAdRequest.FriendlyObstructionPurpose.CLOSE_AD, "close button"));
        assertEquals("[loaded]", events.toString());
        assertEquals(1, server.hits("/vast/inline.xml").size());
        // The ad starts muted, which is also the session's first volumeChange:0.0.
        hit("/event/mute");

        // This offset centres the ad in the scroll view.
        int middle = (scroll.getHeight() - ad.getHeight()) / 2;
        scrollAdTo(middle);
        surfaceAvailable();
        assertTrue(video.mediaPlayer.isPlaying());
        hit("/event/start");
        hit("/event/impression");
        hit("/event/wrapper-impression");
        frameAt(2600);
        frameAt(5100);
        frameAt(7600);
        hit("/event/firstQuartile");
        hit("/event/midpoint");
        hit("/event/thirdQuartile");

        // Only a quarter of the ad's height is left on screen, and the player pauses.
        scrollAdTo(scroll.getHeight() - ad.getHeight() / 4);
        assertFalse(video.mediaPlayer.isPlaying());
        hit("/event/pause");
        scrollAdTo(middle);
        assertTrue(video.mediaPlayer.isPlaying());
        hit("/event/resume");
        ad.pause();
        assertFalse(video.mediaPlayer.isPlaying());
        ad.resume();
        assertTrue(video.mediaPlayer.isPlaying());

        video.audioSwitcherButton.performClick();
        hit("/event/unmute");
        video.moreButton.performClick();
        hit("/event/clicktracking");
        assertEquals(server.baseUrl() + "/landing?fmt=vi",
                shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, opened, left]", events.toString());

        // full screen, on the same player
        video.restoreButton.performClick();
        hit("/event/fullscreen");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VponAdActivity> fullScreen = Robolectric.buildActivity(VponAdActivity.class, intent).setup();
        VponAdActivity full = fullScreen.get();
        assertSame(video.mediaPlayer, full.videoView.mediaPlayer);
        assertTrue(video.mediaPlayer.isPlaying());
        full.onBackPressed();
        hit("/event/exitFullscreen");
        assertTrue(full.isFinishing());
        // the closing activity pauses the player; the page's exposure check plays it on inline
        fullScreen.pause().stop().destroy();
        assertFalse(video.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(video.mediaPlayer.isPlaying());

        player.invokeCompletionListener();
        hit("/event/complete");
        assertEquals(View.VISIBLE, video.completeCover.getVisibility());
        // a player I/O error: VAST error 402 by its extra code
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("code=402", hit("/event/error").query);
        ad.destroy();
        page.removeView(ad);
        assertEquals("[loaded, opened, left, closed]", events.toString());
        assertEquals(0, ad.getChildCount());
        // Going full screen and back does not repeat the click tracking.
        assertEquals(1, server.hits("/event/clicktracking").size());

        // The whole ad, including full screen, uses a single session.
        assertEquals(1, a.created().size());
        a session = a.created().get(0);
        assertEquals("Vpon", session.context.getPartner().getName());
        // The path is relative to the module directory, so the test must run from there.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/vpon_omsdk-v1.js")), "UTF-8"),
                session.context.getOmidJsScriptContent());
        VerificationScriptResource verification = session.context.getVerificationScriptResources().get(0);
        assertEquals("stand-in-vendor", verification.getVendorKey());
        assertEquals(server.baseUrl() + "/om/verify.js", verification.getResourceUrl().toString());
        assertEquals("stand-in-params", verification.getVerificationParameters());
        assertSame(closeButton, session.obstructions.get(0).view);
        assertEquals(FriendlyObstructionPurpose.CLOSE_AD, session.obstructions.get(0).purpose);
        assertEquals("close button", session.obstructions.get(0).reason);
        assertSame(ad, session.c());
        assertTrue(session.isStarted() && session.isFinished());
        // The whole list is compared, so both the order of events and their count matter.
        assertEquals("[loaded, volumeChange:0.0, impression, start, firstQuartile, midpoint, thirdQuartile,"
                + " pause, resume, pause, resume, volumeChange:1.0, adUserInteraction:CLICK, pause,"
                + " playerStateChange:FULLSCREEN, resume, volumeChange:1.0, playerStateChange:NORMAL, pause, resume, complete]",
                session.events.toString());
    }

    @Test
    public void verificationWithoutParametersPlaysWithoutSession() {
        a.clearCreated();
        // Without verification parameters the video still plays, but no session is created.
        VponInReadAd ad = load("inread-noverify-key", new VponAdRequest.Builder());
        scrollAdTo(0);
        surfaceAvailable();
        hit("/event/start");
        // the video's parts follow its width, also back at 320
        video.layout(0, 0, 640, 360);
        video.layout(0, 0, 320, 180);
        assertEquals(320, video.advertiseImage.getLayoutParams().width);
        page.removeView(ad);
        assertEquals("[loaded, opened, closed]", events.toString());
        assertEquals(0, a.created().size());
    }

    @Test
    public void aSurfaceDrawnBeforeThePlayerIsPreparedPlaysOncePrepared() {
        preparationDelay = -1;
        load("inread-noverify-key", new VponAdRequest.Builder());
        surfaceAvailable();
        // A surface alone does not start playback before the player is prepared.
        assertFalse(video.mediaPlayer.isPlaying());
        player.invokePreparedListener();
        assertTrue(video.mediaPlayer.isPlaying());
        hit("/event/start");
    }

    @Test
    public void tapsBeforeAListenerIsSetDoNothing() {
        VponVideoView view = (VponVideoView) LayoutInflater.from(activity()).inflate(R.layout.vpon_inread_ad_container, null);
        // The view is inflated with no ad or listener. These taps must not throw; the test passes
        // by completing.
        view.restoreButton.performClick();
        view.learnMorePanel.performClick();
        view.textureView.performClick();
    }

    @Test
    public void failuresReachTheListener() {
        // Each case pairs a key with its expected listener code.
        String[][] cases = {{"no-such-key", "3"}, {"inread-broken-key", "0"}, {"inread-empty-key", "3"}, {"inread-loop-key", "3"}};
        for (String[] c : cases) {
            events.clear();
            load(c[0], new VponAdRequest.Builder());
            assertEquals(c[0], "[failed:" + c[1] + "]", events.toString());
        }
        // the wrapper chain stops after 5 hops
        assertEquals(5, server.hits("/vast/loop.xml").size());
        events.clear();
        System.setProperty(HttpClientFactory.SERVER_SETTING, "http://127.0.0.1:1");
        load("inread-key", new VponAdRequest.Builder());
        assertEquals("[failed:2]", events.toString());
    }
}
