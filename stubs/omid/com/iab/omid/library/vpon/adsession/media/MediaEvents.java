/* Stand-in for the Open Measurement SDK (com.iab.omid.library.vpon), which no registry serves: records what the library tells it for runs and tests. */
package com.iab.omid.library.vpon.adsession.media;

import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.a;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Appends named events to the session's log; calls after the session finished are ignored. */
public final class MediaEvents {
    private static final Map<AdSession, MediaEvents> BY_SESSION =
            Collections.synchronizedMap(new WeakHashMap<AdSession, MediaEvents>());

    private final a session;

    private MediaEvents(a session) { this.session = session; }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) throw new IllegalArgumentException("AdSession is null");
        synchronized (BY_SESSION) {
            if (BY_SESSION.containsKey(adSession)) throw new IllegalStateException("MediaEvents already exists for AdSession");
            MediaEvents events = new MediaEvents((a) adSession);
            BY_SESSION.put(adSession, events);
            return events;
        }
    }

    /**
     * Duration and volume are ignored here; the library passes them to the measurement script.
     */
    public void start(float duration, float mediaPlayerVolume) { record("start"); }

    public void firstQuartile() { record("firstQuartile"); }

    public void midpoint() { record("midpoint"); }

    public void thirdQuartile() { record("thirdQuartile"); }

    public void complete() { record("complete"); }

    public void pause() { record("pause"); }

    public void resume() { record("resume"); }

    public void bufferStart() { record("bufferStart"); }

    public void bufferFinish() { record("bufferFinish"); }

    public void volumeChange(float mediaPlayerVolume) { record("volumeChange:" + mediaPlayerVolume); }

    public void playerStateChange(PlayerState playerState) { record("playerStateChange:" + playerState); }

    public void adUserInteraction(InteractionType interactionType) { record("adUserInteraction:" + interactionType); }

    private void record(String event) {
        if (!session.isFinished()) session.events.add(event);
    }
}
