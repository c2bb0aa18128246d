/*
 * An older full-screen host for AdContainer controllers only, which finds the controller by the id
 * in its launch intent. It finishes when the id, the controller or its ad view is missing, and
 * otherwise shows that ad view. It also registers dataListener, so AdData changes keep reapplying
 * orientation and close-button state. The lifecycle callbacks forward resume, pause and close to
 * the controller. Only a LANDSCAPE setting changes orientation, and back closes the ad only when
 * the controller allows it.
 */
package com.pelvarix.widget;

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

import com.evrerio.ads.R;

import pelvarix.AdContainer;
import pelvarix.AdControllers;
import pelvarix.AdData;
import pelvarix.Logger;

@Deprecated
public final class PelvarixActivity extends Activity {

  /**
   * This is null when onCreate finishes early, and onResume and onPause check for that.
   */
  public AdContainer controller = null;

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.info(TAG, "onCreate invoked!!");
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null) {
      String controllerId = intent.getStringExtra("k3y_vp0n_controller_");

      if (controllerId != null && !controllerId.isEmpty()) {
        // The cast throws ClassCastException when the id belongs to a controller that is not an
        // AdContainer.
        controller = (AdContainer) AdControllers.getController(controllerId);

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

        controller.setActivity(this);

        View view = controller.getAdView();

        // This must precede setContentView below, which is why the window is set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                             WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        //register DataChangeListener
        controller.setDataListener(dataListener);

        //set orientation
        AdData data = controller.getAdData();
        // This reads data without a null check, so getAdData() must not return null here.
        applyOrientation(data.getForceOrientation());

        // remove view from its parent if exist
        if (view.getParent() instanceof ViewGroup) {
          ((ViewGroup)view.getParent()).removeView(view);
        }

        // The view was already detached from any old parent just above, since a View can have only
        // one parent.
        setContentView(view);

        // This runs after the view is shown. hideCloseButton searches the controller's ad view,
        // and later changes arrive through dataListener.
        hideCloseButton(data.isCloseButtonHidden());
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

    // Resume, then refresh under the view lock only when the AdData has at least one event URL.
    if (controller != null) {
      controller.resume();
      synchronized (controller.getViewLock()) {
        if (controller.getAdData().getEventUrls() != null &&
            !controller.getAdData().getEventUrls().isEmpty()) {
          controller.refresh();
        }
      }
    }
  }

  @Override
  public void onPause() {
    Logger.info(TAG, "onPause invoked!!");
    Logger.info(TAG, "vponAdController is null ? " + (controller == null));

    if (controller != null) {
      controller.pause();
    }

    super.onPause();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Logger.info(TAG, "onConfigurationChanged invoked!!");
    super.onConfigurationChanged(newConfig);

    Logger.info(TAG, "orientation : " + newConfig.orientation);
  }

  @Override
  public void onBackPressed() {
    Logger.info(TAG, "onBackPressed invoked!!");

    // While the controller is not closeable, the back press is ignored and the activity stays.
    // Otherwise onClose runs and super finishes the activity.
    if (!controller.isCloseable()) {
      return;
    }

    if (controller != null) {
      controller.onClose();
    }

    super.onBackPressed();
  }

  /**
   * A true argument hides the close button and false does nothing. It never shows the button
   * again.
   */
  public final void hideCloseButton(boolean hide) {
    if (hide) {
      final View adView = controller.getAdView();
      if (adView != null) {
        final View closeButton = adView.findViewById(R.id.vpon_interstitial_default_close_btn);
        if (closeButton != null) {
          // runOnUiThread runs the task at once on the UI thread and posts it otherwise.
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
  public final void applyOrientation(AdContainer.ForceOrientation orientation) {
    // Orientation is left unchanged on API 26.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      return;
    }

    Logger.info(TAG, "Activity.getResources().getConfiguration().orientation : "
            + this.getResources().getConfiguration().orientation);

    // Only LANDSCAPE changes anything, and PORTRAIT or other values keep the current requested
    // orientation. A null value throws NullPointerException at the switch.
    switch (orientation) {
      case LANDSCAPE:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
    }
  }

  /**
   * This is set on the controller in onCreate before the content is shown, so each later AdData
   * change reapplies landscape and may hide the close button.
   */
  public AdContainer.DataChangeListener dataListener = new AdContainer.DataChangeListener() {
    @Override
    public void onDataChanged(AdData data) {
        //set orientation
        applyOrientation(data.getForceOrientation());

        hideCloseButton(data.isCloseButtonHidden());
    }
  };

  private static final String TAG = "PelvarixActivity";
}
