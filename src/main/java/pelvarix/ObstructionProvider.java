package pelvarix;

import android.view.View;

import org.json.JSONObject;

/**
 * Walks a view tree for measurement: the state of one view and the children to visit.
 */
public interface ObstructionProvider {
    JSONObject getViewState(View view);

    void visitChildren(View view, JSONObject state, ObstructionVisitor visitor, boolean uncounted, boolean hidden);

    interface ObstructionVisitor {
        void visit(View view, ObstructionProvider provider, JSONObject state, boolean hidden);
    }
}
