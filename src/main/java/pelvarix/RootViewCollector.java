package pelvarix;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import org.json.JSONObject;

/**
 * Supplies the distinct root views of active ad sessions as the children to visit, each handled by
 * the delegate.
 */
public class RootViewCollector implements ObstructionProvider {
    public final ObstructionProvider delegate;

    public RootViewCollector(final ObstructionProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject getViewState(View rootView) {

        // The root has no geometry of its own, so this returns a zero rect.
        return RectJson.build(0, 0, 0, 0);
    }

    @Override
    public void visitChildren(View rootView, JSONObject state, ObstructionProvider.ObstructionVisitor obstructionVisitor, boolean uncounted, boolean hidden) {
        for (View view : getRootViews()) {
            obstructionVisitor.visit(view, delegate, state, hidden);
        }
    }

    // Distinct root views of the active sessions, ordered by ascending z
    @NonNull
    public ArrayList<View> getRootViews() {
        ArrayList<View> rootViews = new ArrayList<>();
        AdSessionRegistry registry = AdSessionRegistry.getInstance();
        if (registry != null) {
            Collection<com.iab.omid.library.vpon.adsession.a> sessions = registry.getActiveSessions();
            // Identity map, so roots are deduplicated by reference, not by equals; sized for the
            // number of sessions.
            IdentityHashMap seenRoots = new IdentityHashMap((sessions.size() * 2) + 3);
            for (com.iab.omid.library.vpon.adsession.a session : sessions) {
                View sessionView = session.c();
                // Sessions whose view is missing or not visible add no root.
                if (sessionView != null && ViewUtils.isViewVisible(sessionView)) {
                    View rootView = sessionView.getRootView();
                    if (rootView != null) {
                        if (seenRoots.containsKey(rootView)) {
                            continue;
                        } else {
                            seenRoots.put(rootView, rootView);
                            float rootZ = ViewUtils.getViewZ(rootView);
                            int size = rootViews.size();
                            // Insertion sort: moves past items with larger z, so equal z keeps
                            // arrival order. For z values 2, 0 and then 1, the list ends up
                            // ordered 0, 1, 2.
                            while (size > 0 && ViewUtils.getViewZ(rootViews.get(size - 1)) > rootZ) {
                                size--;
                            }
                            rootViews.add(size, rootView);
                        }
                    }
                }
            }
        }
        return rootViews;
    }
}
