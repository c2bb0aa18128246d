/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class AdEvents {
    private static final Map<AdSession, AdEvents> BY_SESSION =
            Collections.synchronizedMap(new WeakHashMap<AdSession, AdEvents>());

    private final a session;
    private boolean impression;

    private AdEvents(a session) { this.session = session; }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        synchronized (BY_SESSION) {
            if (BY_SESSION.containsKey(adSession)) throw new IllegalStateException("AdEvents already exists for AdSession");
            AdEvents events = new AdEvents((a) adSession);
            BY_SESSION.put(adSession, events);
            return events;
        }
    }

    public synchronized void impressionOccurred() {
        checkRunning();
        if (impression) throw new IllegalStateException("Impression event can only be sent once");
        impression = true;
        session.events.add("impression");
    }

    public void loaded() {
        checkRunning();
        session.events.add("loaded");
    }

    private void checkRunning() {
        if (!session.isStarted()) throw new IllegalStateException("AdSession is not started");
        if (session.isFinished()) throw new IllegalStateException("AdSession is finished");
    }
}
