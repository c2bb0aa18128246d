package com.evrerio.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import adserver.StandInAdServer;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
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
    /**
     * Set in startServer, so every test gets its own server on a free port.
     */
    public StandInAdServer server;
    /**
     * Written from listener callbacks, which tests check from the test thread, so the list must
     * allow concurrent writers.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A set, so it ends up holding each distinct thread that called the listener; a test asserts
     * it holds only the main thread.
     */
    public final Set<Thread> listenerThreads = ConcurrentHashMap.newKeySet();
    public final List<VponAd> ads = new CopyOnWriteArrayList<>();

    /**
     * The library keeps process-wide singletons; each test is a fresh app process.
     */
    @Before
    public void freshProcess() {
        // Static fields keep their values between tests in the same JVM; each is nulled so the
        // next getInstance builds it again for this test's activity and server.
        DeviceInfo.instance = null;
        ConfigStore.instance = null;
        ConfigStore.scanPending = false;
        LastLocationProvider.instance = null;
        DeviceCapabilities.instance = null;
        VponUCB.instance = null;
        ViewManager.storedView = null;
        // Controllers left from an earlier test would otherwise still be registered here.
        AbsVponAdController.controllers.clear();
    }

    @Before
    public void startServer() {
        // Port 0 lets the OS pick a free port; baseUrl() carries the port it chose.
        server = StandInAdServer.start(0);
        // Must be set before any ad is built. Tests that point it at an unreachable address
        // overwrite it; stopServer clears it so no value reaches the next test.
        System.setProperty(HttpClientFactory.SERVER_SETTING, server.baseUrl());
    }

    /**
     * The test's ad is destroyed after it, as an app destroys its ads, so no refresh or
     * measurement outlives the test.
     */
    public <T extends VponAd> T destroyLater(T ad) {
        ads.add(ad);
        return ad;
    }

    @After
    public void stopServer() {
        // Ads are destroyed before the server stops, so no refresh or tracking request is still
        // running when the server goes away.
        for (VponAd ad : ads) {
            ad.destroy();
        }
        System.clearProperty(HttpClientFactory.SERVER_SETTING);
        server.stop();
    }

    public FrameLayout showLayout(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        return layout;
    }

    public Activity activity() {
        // setup() runs create, start and resume, so the activity is resumed and visible before an
        // ad is added.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public VponAdListener recorder() {
        return new VponAdListener() {
            public void onAdLoaded() { hear("loaded"); }
            public void onAdFailedToLoad(int code) { hear("failed:" + code); }
            public void onAdOpened() { hear("opened"); }
            public void onAdClosed() { hear("closed"); }
            public void onAdLeftApplication() { hear("left"); }
        };
    }

    /**
     * Makes a page's bridge call as a WebView does, on its own "JavaBridge" thread, and waits for
     * it; what it hands to the main thread runs on the next idle. What it throws fails the test.
     */
    public static void onBridgeThread(Runnable call) {
        // Without this handler the bridge thread's exception would only be logged and the test
        // would pass.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        bridge.start();
        try {
            // The call has finished once join returns, but whatever it posted to the main looper
            // runs only when the test idles.
            bridge.join();
        } catch (InterruptedException e) {
            // The interrupt flag is set again; the test goes on and its own assertions decide.
            Thread.currentThread().interrupt();
        }
        if (thrown.get() != null) {
            throw new AssertionError("the bridge call threw", thrown.get());
        }
    }

    public void hear(String event) {
        events.add(event);
        listenerThreads.add(Thread.currentThread());
    }

    /**
     * Runs the main looper, its clock in step with real time (for the HTTP threads), until done
     * or 10 s.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        // At most 200 rounds of 50 ms, which is the 10 s. The sleep gives the HTTP threads real
        // time, and idleFor moves the paused looper clock by the same 50 ms.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more, so a condition met during the last round still counts. Returns false
        // on time-out rather than throwing; callers assert the result.
        return done.getAsBoolean();
    }
}
