package com.evrerio.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import adserver.StandInAdServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evrerio.consent.VponUCB;

import pelvarix.AbsVponAdController;
import pelvarix.ConfigStore;
import pelvarix.DeviceCapabilities;
import pelvarix.DeviceInfo;
import pelvarix.HttpClientFactory;
import pelvarix.LastLocationProvider;

/**
 * What the job tests share: the stand-in ad server in-process, the library pointed at it, an
 * activity with a layout, and a listener that records what it hears.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdJobTestBase {
    public StandInAdServer server;
    public final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The library keeps process-wide singletons; each test is a fresh app process.
     */
    @Before
    public void freshProcess() {
        DeviceInfo.instance = null;
        ConfigStore.instance = null;
        ConfigStore.scanPending = false;
        LastLocationProvider.instance = null;
        DeviceCapabilities.instance = null;
        VponUCB.instance = null;
        ViewManager.storedView = null;
        AbsVponAdController.controllers.clear();
    }

    @Before
    public void startServer() {
        server = StandInAdServer.start(0);
        System.setProperty(HttpClientFactory.SERVER_SETTING, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpClientFactory.SERVER_SETTING);
        server.stop();
    }

    public FrameLayout showLayout(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        return layout;
    }

    public Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public VponAdListener recorder() {
        return new VponAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(int code) { events.add("failed:" + code); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        };
    }

    /**
     * Runs the main looper, its clock in step with real time (for the HTTP threads), until done
     * or 10 s.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }
}
