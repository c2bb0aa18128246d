/*
 * A full-screen activity that looks up an ad controller by an id passed in its launch intent and
 * builds its content by controller kind. An AdContainer of type "mi" shows the controller's own
 * view, with orientation and close button taken from AdData. Type "na" inflates a portrait video
 * layout and moves a stored view into it, and a VideoAdController gets a full-screen video view.
 * The later lifecycle, back and configuration callbacks repeat the same split to resume, pause,
 * close or re-lay out the ad. A missing intent, id, controller or ad view finishes the activity at
 * once, leaving controller null.
 */
package com.evrerio.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evrerio.view.VponVideoView;

import pelvarix.AdContainer;
import pelvarix.AdController;
import pelvarix.AdControllers;
import pelvarix.AdData;
import pelvarix.DeviceInfo;
import pelvarix.Logger;
import pelvarix.VideoAdController;

public class VponAdActivity extends Activity {
    private static final String TAG = "VponAdActivity";

    /**
     * controller stays null when onCreate finishes early. Every later callback tests it with
     * instanceof, which is false for null, so nothing is forwarded.
     */
    public AdController controller = null;
    public View displayView = null;
    public VponVideoView videoView = null;

    /**
     * These are static forwarders for code that holds the activity as a reference, and
     * dataListener uses updateCloseButton.
     */
    public static void applyOrientationTo(VponAdActivity activity,
            AdContainer.ForceOrientation orientation, boolean sensorEnable) {
        activity.applyOrientation(orientation, sensorEnable);
    }

    public static void updateCloseButton(VponAdActivity activity, boolean hide) {
        activity.hideCloseButton(hide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate invoked!!");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String controllerId = intent.getStringExtra("k3y_vp0n_controller_");

            if (controllerId != null && !controllerId.isEmpty()) {
                // The launcher must have made the controller available to
                // AdControllers.getController under this same id beforehand.
                controller = AdControllers.getController(controllerId);

                if (controller == null) {
                    Logger.error(TAG, "Primary controller not found, terminate this thread!!");
                    this.finish();
                    return;
                }

                if (controller.getAdView() == null) {
                    Logger.error(TAG, "Primary view not found, terminate this thread!!");
                    this.finish();
                    return;
                }

                // The activity is handed to the controller before any window flags or content are
                // set.
                controller.setActivity(this);
                displayView = controller.getAdView();

                // This must come before setContentView, which every show method below calls,
                // because requesting a feature after content is set throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                // FLAG_SECURE keeps the window's content out of screenshots and off non-secure
                // displays.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

                // An AdContainer whose type is neither "mi" nor "na" gets no content view but
                // still receives data updates.
                if (controller instanceof AdContainer) {

                    String vendorCode = ((AdContainer) controller).getAdType();
                    if ("mi".equals(vendorCode)) {
                        showDisplayView();
                    } else if ("na".equals(vendorCode)) {
                        showVideoLayout();
                    }

                    ((AdContainer) controller).setDataListener(dataListener);
                } else if (controller instanceof VideoAdController) {
                    showVideoView();
                }


            } else {
                Logger.error(TAG, "Primary key not found, terminate this thread!!");
                this.finish();
            }
        } else {
            Logger.error(TAG, "Primary key not found, terminate this thread!!");
            this.finish();
        }
    }

    @Override
    public void onStart() {
        Logger.info(TAG, "onStart invoked!!");
        super.onStart();
        // The video view is bound here and again on each configuration change, so the device
        // orientation passed to adjustFullScreenPanel() stays current.
        if (controller instanceof VideoAdController) {
            bindVideoView();
        }
    }

    @Override
    public void onRestart() {
        Logger.info(TAG, "onRestart invoked!!");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume invoked!!");
        super.onResume();

        // The container resumes first. Then, while holding its view lock, it refreshes only when
        // the current AdData has at least one event URL, so getAdData() must not be null here.
        if (controller instanceof AdContainer) {
            ((AdContainer) controller).resume();
            synchronized (((AdContainer) controller).getViewLock()) {
                if (((AdContainer) controller).getAdData().getEventUrls() != null &&
                        !((AdContainer) controller).getAdData().getEventUrls().isEmpty()) {
                    ((AdContainer) controller).refresh();
                }
            }
        } else if (controller instanceof VideoAdController) {
            if(videoView!=null) {
                videoView.resumePlayback();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause invoked!!");

        // The else branch also runs for a null controller, which is why videoView is checked.
        if (controller instanceof AdContainer) {
            ((AdContainer) controller).pause();
        } else {
            if(videoView!=null) {
                videoView.pausePlayback();
            }
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info(TAG, "onConfigurationChanged invoked!!");
        super.onConfigurationChanged(newConfig);

        Logger.info(TAG, "orientation : " + newConfig.orientation);
        if (controller instanceof VideoAdController) {
            bindVideoView();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.info(TAG, "onBackPressed invoked!!");
        if (controller instanceof AdContainer) {
            String vendorCode = ((AdContainer) controller).getAdType();
            // "mi" can cancel the back press through isCloseable(). "na" pauses the ad instead, and
            // video hands the event to its state dispatcher. All of these except a refused "mi"
            // then continue to super.
            if ("mi".equals(vendorCode)) {
                if (!((AdContainer) controller).isCloseable()) {
                    return;
                }

                controller.onClose();
            } else if ("na".equals(vendorCode)) {
                AdControllers.pauseAd(controller);
            }
        } else if (controller instanceof VideoAdController) {
            AdControllers.getVideoStateDispatcher(controller).handleBack();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super runs first here. Only the "na" type has work after the activity ends: its
        // controller goes to AdControllers.attachStoredView.
        if (controller instanceof AdContainer) {
            String vendorCode = ((AdContainer) controller).getAdType();
            if ("na".equals(vendorCode)) {
                AdControllers.attachStoredView(controller);
            }
        }
    }

    /**
     * A View can have only one parent, and addView throws IllegalStateException when it already
     * has one, so the view is detached first.
     */
    public void attachView(@NonNull View view, @NonNull ViewGroup parent) {
        if (view.getParent() != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        parent.addView(view);
    }

    /**
     * This sets videoView, which bindVideoView, onResume and onPause rely on, and until then they
     * do nothing for video.
     */
    public final void showVideoView() {
        videoView = AdControllers.createFullScreenVideoView(controller);
        setContentView(videoView);
    }

    public final void showDisplayView() {
        // The same one-parent rule as attachView applies. Orientation and close button are then
        // taken from AdData, and dataListener repeats both on each later change.
        if (displayView.getParent() instanceof ViewGroup) {
            ((ViewGroup) displayView.getParent()).removeView(displayView);
        }
        setContentView(displayView);
        AdData data = ((AdContainer) controller).getAdData();
        applyOrientation(data.getForceOrientation(), data.isSensorEnabled());
        hideCloseButton(data.isCloseButtonHidden());
    }

    public final void showVideoLayout() {
        // This layout fixes portrait regardless of AdData. prepareFullScreen runs before the
        // stored view is read, and when ViewManager holds none the container stays empty.
        setContentView(R.layout.activity_vpon_video);
        FrameLayout container = findViewById(R.id.container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AdControllers.prepareFullScreen(controller);
        View moveToView = ViewManager.getStoredView();
        if (moveToView != null) {
            attachView(moveToView, container);
        }
    }

    public final void hideCloseButton(boolean hide) {
        // Only true acts, and false never shows the button again. runOnUiThread runs the task at
        // once on the UI thread and posts it otherwise.
        if (hide) {
            final View adView = controller.getAdView();
            if (adView != null) {
                final View closeButton = adView.findViewById(R.id.vpon_interstitial_default_close_btn);
                if (closeButton != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public final void applyOrientation(AdContainer.ForceOrientation orientation, boolean sensorEnable) {
        // Orientation is left unchanged on API 26.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        Logger.info(TAG, "Activity.getResources().getConfiguration().orientation : "
                + this.getResources().getConfiguration().orientation);

        // PORTRAIT and LANDSCAPE fix the orientation. Any other value locks the current one when
        // the sensor is off, or else lets the system choose. orientation must be non-null, because
        // a switch on a null enum throws NullPointerException.
        switch (orientation) {
            case PORTRAIT:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case LANDSCAPE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                if (!sensorEnable) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
        }


    }

    /**
     * This does nothing until showVideoView has set videoView. The controller then lays out the
     * panel for the orientation DeviceInfo reports at this moment.
     */
    public final void bindVideoView() {
        if (controller instanceof VideoAdController && videoView != null) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(getBaseContext());

            ((VideoAdController) controller).adjustFullScreenPanel(videoView, deviceInfo.getOrientation());
        }
    }

    /**
     * The listener is registered only for AdContainer controllers, in onCreate.
     */
    public AdContainer.DataChangeListener dataListener = new AdContainer.DataChangeListener() {
        @Override
        public void onDataChanged(AdData data) {
            //set orientation
            applyOrientation(data.getForceOrientation(), data.isSensorEnabled());
            updateCloseButton(VponAdActivity.this, data.isCloseButtonHidden());
        }
    };
}
