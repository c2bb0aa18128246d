/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks and pushes each
 * change to every session in AdSessionRegistry and to an optional listener. The shared instance is
 * passed to register with the Application, and then start() turns on delivery. Any activity start
 * marks the app foregrounded, while a stop re-checks process importance and the focus of session
 * views. The state is recorded even while not monitoring, but sessions and the listener hear of it
 * only between start() and stop().
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

/**
 * A class for detailed application lifecycle monitoring.
 */

public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Interface definition for the callback that indicates
     * whether your application is in the foreground or not.
     */

    public interface ForegroundListener {
        /**
         * Called when foreground state is changed.
         * @param foreground a Boolean to indicate whether your application is in the foreground
         */
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Gates notification in setBackgrounded; start() sets it and stop() clears it.
     */
    public boolean monitoring;
    /**
     * Last computed state; start() and stop() reset it to false, so the first qualifying stop
     * after start reports a change.
     */
    public boolean backgrounded;

    public ForegroundListener listener;

    @SuppressLint("StaticFieldLeak")
    public static ForegroundMonitor instance = new ForegroundMonitor();
    public static ForegroundMonitor getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any activity becoming visible counts as foreground; setBackgrounded does nothing if the
        // state is already false.
        setBackgrounded(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        // Below API 16 stops are ignored, so once an activity has started the state stays
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            boolean stopped = getAppProcessInfo().importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            boolean isViewNotFocused = true;

            // A focused view in an active session keeps the app in the foreground: with importance
            // not foreground but one such session passing f() and its c() view having window
            // focus, stopped is true, isViewNotFocused is false, so backgrounded stays false.
            for (com.iab.omid.library.vpon.adsession.a session : AdSessionRegistry.getInstance().getActiveSessions()) {
                if (session.f()) {
                    View view = session.c();
                    if (view != null && view.hasWindowFocus()) {
                        isViewNotFocused = false;
                    }
                }
            }

            boolean backgrounded = stopped && isViewNotFocused;
            setBackgrounded(backgrounded);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Only an Application context registers; an Activity or other context is silently ignored and
     * no callbacks will arrive.
     */
    public void register(@NonNull Context context) {
        if (context instanceof Application) {
            ((Application)context).registerActivityLifecycleCallbacks(this);
        }

    }

    public void start() {
        monitoring = true;
        backgrounded = false;
        updateOmidState();
    }

    /**
     * Does not unregister the lifecycle callbacks or update sessions; it only stops notifications
     * and drops the listener.
     */
    public void stop() {
        monitoring = false;
        backgrounded = false;
        listener = null;
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @VisibleForTesting
    public ActivityManager.RunningAppProcessInfo getAppProcessInfo() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info;
    }

    /**
     * Acts only on a real change, so repeated starts or stops send nothing; sessions are updated
     * before the listener, which receives the inverse flag.
     */
    public final void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded != backgrounded) {
            this.backgrounded = backgrounded;
            if (monitoring) {
                updateOmidState();
                if (listener != null) {
                    listener.onForegroundChanged(!backgrounded);
                }
            }
        }
    }

    /**
     * Goes over all sessions, not just active ones, passing true when the app is in the
     * foreground.
     */
    public final void updateOmidState() {
        boolean inForeground = !backgrounded;
        for (com.iab.omid.library.vpon.adsession.a session : AdSessionRegistry.getInstance().getAllSessions()) {
            session.getAdSessionStatePublisher().a(inForeground);
        }
    }
}
