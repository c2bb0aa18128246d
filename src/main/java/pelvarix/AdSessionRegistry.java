/*
 * Keeps a process-wide list of known ad sessions and a sublist of started ones. It starts the
 * foreground monitor when the started list goes from empty to non-empty, and stops it when the
 * list empties again.
 */
package pelvarix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AdSessionRegistry {

	public final ArrayList<com.iab.omid.library.vpon.adsession.a> allSessions = new ArrayList<>();
	public final ArrayList<com.iab.omid.library.vpon.adsession.a> activeSessions = new ArrayList<>();

	public static AdSessionRegistry instance = new AdSessionRegistry();

	public static AdSessionRegistry getInstance() {
		return instance;
	}

	public void addSession(com.iab.omid.library.vpon.adsession.a adSession) {
		allSessions.add(adSession);
	}

	public void startSession(com.iab.omid.library.vpon.adsession.a session) {

		// Sampled before the add, so the monitor is started only on the empty-to-one transition
		// and later starts leave it alone.
		boolean hasActiveSession = hasActiveSessions();

		// Duplicates are not checked: starting one session twice stores two entries, and a single
		// endSession removes only one of them.
		activeSessions.add(session);

		if (!hasActiveSession) {
			ForegroundMonitor.getInstance().start();
		}

	}

	public void endSession(com.iab.omid.library.vpon.adsession.a session) {
		boolean hasActiveSession = hasActiveSessions();

		allSessions.remove(session);
		activeSessions.remove(session);

		// Stops the monitor only when this call empties the list; ending a session that never
		// started leaves it as it was.
		if (hasActiveSession && !hasActiveSessions()) {
			ForegroundMonitor.getInstance().stop();
		}
	}

	public Collection<com.iab.omid.library.vpon.adsession.a> getAllSessions() {
		return Collections.unmodifiableCollection(allSessions);
	}

	public Collection<com.iab.omid.library.vpon.adsession.a> getActiveSessions() {
		return Collections.unmodifiableCollection(activeSessions);
	}

	public boolean hasActiveSessions() {
		return activeSessions.size() > 0;
	}



}
