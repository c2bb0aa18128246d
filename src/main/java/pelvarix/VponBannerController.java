/*
 * Drives one banner view: it loads an ad, shows it in a new MRAID web view inside the banner, and
 * reloads it on a timer when the request asks for auto refresh. Each received ad replaces the old
 * web view and installs a BannerExposureListener, which measures how much of the ad is on screen
 * and writes the result into the controller's viewablePercent, visibleRect and screenRect. Pause
 * and stop cancel the refresh timer.
 */
package pelvarix;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.evrerio.ads.VponAdRequest;
import com.evrerio.ads.VponBanner;
import com.evrerio.pojo.VponObstructView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class VponBannerController extends BaseAdController {
  public VponBanner banner;
  public Timer refreshTimer;

  /**
   * The banner supplies the context and license key and is also set as the base controller's
   * container; the Timer made here is cancelled and replaced on each load.
   */
  public VponBannerController(VponBanner banner) {
    super(banner.getContext(), banner.getLicenseKey());
    this.refreshTimer = new Timer();
    this.banner = banner;
    this.setContainer(banner);
  }

  @Override
  public void onPause() {
    this.cancelRefreshTimer();
    // resume takes the cancelled refresh up again
    this.pendingResponse = this.request;
    super.onPause();
  }

  @Override
  public void onStop() {
    this.cancelRefreshTimer();
    super.onStop();
  }

  /**
   * A banner without an ad size fails with INVALID_REQUEST and never reaches the base load or the
   * refresh timer.
   */
  @Override
  public void loadAd(final AdResponse request, final AdController.AdLoadCallback callback) {
    if (this.banner.getAdSize() == null) {
      Logger.error("VponBannerController", "VponAdSize is null, fail to requestAd");
      this.notifyAdListener(VponAdRequest.VponErrorCode.INVALID_REQUEST);
    } else {
      super.loadAd(request, callback);
      if (this.destroyed) {
        return;
      }

      // A new load supersedes the response saved by onPause, and any earlier refresh timer is
      // cancelled before a fresh one is made.
      this.pendingResponse = null;
      if (this.refreshTimer != null) {
        this.cancelRefreshTimer();
      }

      final Timer timer = this.refreshTimer = new Timer();
      Logger.debug("VponBannerController", "refreshAdTimer is null ? " + (this.refreshTimer == null));
      // The refresh runs once, after refreshInterval; because the task calls loadAd again, each
      // load arms the next one, forming a chain. It holds the controller while it runs, so a
      // pause, stop or destroy on another thread cancels the timer it arms, or comes first and
      // leaves nothing to run.
      if (request.isAutoRefresh() && this.refreshTimer != null) {
        this.refreshTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            synchronized (VponBannerController.this) {
              // A task whose timer has since been cancelled (refreshTimer set to null) or replaced
              // by a newer load returns without reloading. The measurement session is finished
              // before the reload.
              if (VponBannerController.this.refreshTimer != timer) {
                return;
              }
              AdSessionController session = VponBannerController.this.getMeasureController();
              if (session != null) {
                session.finishSession();
              }

              VponBannerController.this.loadAd(request, callback);
            }
          }
        }, this.refreshInterval);
      }
    }

  }

  @Override
  public void onAdFailed(VponAdRequest.VponErrorCode errorCode) {
    super.onAdFailed(errorCode);
    this.banner.setVisibility(View.GONE);
  }

  @Override
  public void onAdReceived(AdData adConfig) {
    Logger.debug("VPON-AD-LIFECYCLE", "onReceived invoked!!");
    super.onAdReceived(adConfig);
    // an ad that comes after destroy is dropped, and no web view is made for it
    if (this.destroyed) {
      return;
    }
    // The previous web view is torn down first so that only one ad web view sits in the banner;
    // removeAllViews then clears anything else the banner held.
    this.destroyWebView();
    MraidWebView adWebView = new MraidWebView(this);
    this.webView = adWebView;
    this.setExposureListener(adWebView);
    if (this.webView != null) {
      this.bindWebView(this.webView, adConfig);
      this.banner.removeAllViews();
      this.banner.addView(this.webView);
      this.banner.setVisibility(View.VISIBLE);
    } else {
      Logger.error("VponBannerController", "vponWebView is null");
    }

    // A new exposure watcher is built for every received ad, and view tree callbacks are switched
    // on for it.
    this.viewTreeWatcher = new VponBannerController.BannerExposureListener(this.adView);
    this.setViewTreeListening(true);
  }

  @Override
  public String getAdSizeString() {
    return this.banner != null && this.banner.getAdSize() != null ? this.banner.getAdSize().toString() : null;
  }

  /**
   * The impression is withheld when the ad view or its direct parent has an alpha other than
   * exactly 1.0, so 0.99 blocks it. Ancestors higher up are not checked, and a null adView passes
   * straight to the base class.
   */
  @Override
  public void onImpression() {
    if (this.adView != null) {
      if (this.adView.getAlpha() != 1.0F) {
        Logger.debug("VponBannerController", "ad view adView.getAlpha() != 1, impression not sent");
        return;
      }

      if (this.adView.getParent() instanceof View && ((View) this.adView.getParent()).getAlpha() != 1.0F) {
        Logger.debug("VponBannerController", "ad view adView.parent.getAlpha() != 1, impression not sent");
        return;
      }
    }

    super.onImpression();
  }

  @Override
  public AdContainer.WebClient createWebViewClient() {
    return new BaseAdController.DefaultWebClient() {
      @Override
      public void onPageFinished(final WebView view) {
        super.onPageFinished(view);
        // After the page finishes, the web view is scrolled one pixel right and back, ending where
        // it started.
        VponBannerController.this.webView.scrollBy(1, 0);
        VponBannerController.this.webView.scrollBy(-1, 0);
      }
    };
  }

  /**
   * Synchronized on the controller, like the refresh task, so a task already running finishes
   * before the timer is cleared, and a task blocked on the lock then sees null and returns.
   */
  public final synchronized void cancelRefreshTimer() {
    if (this.refreshTimer != null) {
      this.refreshTimer.cancel();
      this.refreshTimer.purge();
      this.refreshTimer = null;
    }

  }

  /**
   * Inner exposure watcher that reads the owner's obstruction lists and writes measured exposure
   * back into the owner's fields.
   */
  public class BannerExposureListener extends AbsExposureListener {
    public final VponBannerController owner;

    public BannerExposureListener(View adView) {
      super(adView);
      this.owner = VponBannerController.this;
    }

    /**
     * When the ad is off screen, the scroll is only logged. Otherwise the base measurement runs,
     * and the exposure callback gets the owner's current percentage, the visible rect, a null full
     * rect and the screen rect.
     */
    @Override
    public void onScrollChanged() {
      if (!this.isAdVisibleOnScreen()) {
        Logger.debug("BannerExposureListener", "ad view not visible on screen");
      } else {
        super.onScrollChanged();
        if (this.owner.exposureCallback != null) {
          this.owner.exposureCallback.fireExposureChange(this.owner.viewablePercent, this.owner.visibleRect, null, this.owner.screenRect);
        }

      }
    }

    @Override
    public void onGlobalLayout() {
      if (!this.isAdVisibleOnScreen()) {
        Logger.debug("BannerExposureListener", "ad view not visible on screen");
      } else {
        super.onGlobalLayout();
      }
    }

    @Override
    public void onExposureReached() {
      Logger.debug("BannerExposureListener", "onAdViewVisible invoked!!");
      this.owner.viewablePercent = this.getMaxExposure();
      this.owner.visibleRect = this.getExposedRect();
      this.owner.scheduleObsPayload();
    }

    @Override
    public List<VponObstructView> getObstructViews() {
      return this.owner.obstructViews;
    }

    /**
     * friendlyObstructions serve as the ignored obstructions and obstructionViews as the overlap
     * views; the name reported is the license key.
     */
    @Override
    public List<VponObstructView> getIgnoredObstructs() {
      return this.owner.friendlyObstructions;
    }

    @Override
    public List<View> getOverlapViews() {
      return this.owner.obstructionViews;
    }

    @Override
    public String getAdName() {
      return this.owner.licenseKey;
    }

    /**
     * The percentage is logged with two decimals. fullRect is not kept, while the other values
     * overwrite the owner's fields.
     */
    @Override
    public void onExposureChanged(final double maxPercent, final Rect exposedRect, final Rect fullRect, final Rect screenRect) {
      Logger.debug("BannerExposureListener", "viewablePercent : " + String.format(Locale.TAIWAN, "%.2f", new Object[]{maxPercent}) + "%");
      this.owner.viewablePercent = maxPercent;
      this.owner.visibleRect = exposedRect;
      this.owner.screenRect = screenRect;
      if (exposedRect != null) {
        Logger.debug("BannerExposureListener", "rect : (" + exposedRect.left + "/" + exposedRect.top + "/" + exposedRect.right + "/" + exposedRect.bottom + ") ");
      }

    }
  }
}
