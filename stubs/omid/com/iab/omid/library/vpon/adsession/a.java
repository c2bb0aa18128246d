/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

import android.view.View;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The ad session. Read-back: fields below, isStarted(), isFinished(), c(), created(). */
public final class a extends AdSession {
    private static final List<a> CREATED = Collections.synchronizedList(new ArrayList<a>());

    public final AdSessionContext context;
    /** Ordered log appended to by AdEvents and MediaEvents, e.g. "impression", "playerStateChange:FULLSCREEN". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<Obstruction> obstructions = Collections.synchronizedList(new ArrayList<Obstruction>());

    private final String id = UUID.randomUUID().toString();
    private final Publisher publisher = new Publisher();
    private volatile WeakReference<View> adView = new WeakReference<View>(null);
    private volatile boolean started;
    private volatile boolean finished;

    a(AdSessionConfiguration configuration, AdSessionContext context) {
        this.context = context;
        CREATED.add(this);
    }

    public static List<a> created() {
        synchronized (CREATED) {
            return new ArrayList<a>(CREATED);
        }
    }

    public static void clearCreated() { CREATED.clear(); }

    @Override
    public synchronized void start() {
        // Here start only sets a flag; the library also notifies the measurement script.
        if (!started && !finished) started = true;
    }

    /**
     * Only a flag here; the library also tells the measurement script the session ended.
     */
    @Override
    public synchronized void finish() { finished = true; }

    @Override
    public void registerAdView(View view) { adView = new WeakReference<View>(view); }

    @Override
    public synchronized void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (!finished) obstructions.add(new Obstruction(view, purpose, detailedReason));
    }

    @Override
    public String getAdSessionId() { return id; }

    /** The registered ad view (null if none or collected). */
    public View c() { return adView.get(); }

    /** True while started and not finished. */
    public boolean f() { return started && !finished; }

    public boolean isStarted() { return started; }

    public boolean isFinished() { return finished; }

    public Publisher getAdSessionStatePublisher() { return publisher; }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    public static final class Obstruction {
        public final View view;
        public final FriendlyObstructionPurpose purpose;
        public final String reason;

        Obstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
            this.view = view;
            this.purpose = purpose;
            this.reason = reason;
        }
    }

    /** Records what the library pushes: each call as {"a"|"b", json, timestamp} or {"foreground", flag}. */
    public static final class Publisher {
        public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

        public void a(String json, long timestamp) { calls.add(new Object[] {"a", json, timestamp}); }

        public void b(String json, long timestamp) { calls.add(new Object[] {"b", json, timestamp}); }

        public void a(boolean foreground) { calls.add(new Object[] {"foreground", foreground}); }
    }
}
