/*
 * Value holder for a view registered as a friendly obstruction: it keeps the view in an
 * AdViewWrapper together with its class name, purpose and optional description. All fields are
 * final and are set once in the constructor.
 */
package pelvarix;

import android.view.View;

import androidx.annotation.Nullable;

import com.iab.omid.library.vpon.adsession.FriendlyObstructionPurpose;

public class ObstructionInfo {
    public final AdViewWrapper trackedView;
    public final String viewClassName;
    public final FriendlyObstructionPurpose purpose;
    public final String description;


    public ObstructionInfo(
            View view, FriendlyObstructionPurpose purpose, @Nullable String description) {
        trackedView = new AdViewWrapper(view);
        // The class name is captured once here; getCanonicalName returns null for anonymous and
        // local classes.
        viewClassName = view.getClass().getCanonicalName();
        this.purpose = purpose;
        this.description = description;
    }

    public AdViewWrapper getTrackedView() {
        return trackedView;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public FriendlyObstructionPurpose getPurpose() {
        return purpose;
    }

    public String getDescription() {
        return description;
    }

}
