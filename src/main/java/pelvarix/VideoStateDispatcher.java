/*
 * Receives playback callbacks from a video player and sends each one out three ways. Tracking URLs
 * on the VastAd are pinged over HTTP, the optional AdSessionController listener is notified, and
 * some events call back into the VideoAdController for impressions, clicks, muting and full
 * screen. reportEvent maps an event name to a URL list, and sendReport issues one request per URL
 * through the reporter. The fullScreen and completed flags gate full-screen changes, so repeated
 * callbacks neither reopen nor reclose it.
 */
package pelvarix;

import android.content.Context;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns player callbacks into VAST tracking pings and session listener calls.
 */
public class VideoStateDispatcher implements ViewershipListener {
  public VastAd adInfo;
  public AdSessionController.Listener listener;
  public VideoAdController controller;
  public HttpClientFactory reporter;
  /**
   * fullScreen is true between an accepted onFullscreen and the matching onExitFullscreen;
   * completed is set by onComplete and cleared by onRewind.
   */
  public boolean fullScreen;
  public boolean completed;

  public VideoStateDispatcher(VideoAdController controller, VastAd adInfo) {
    this.listener = null;
    this.reporter = null;
    this.fullScreen = false;
    this.completed = false;
    this.controller = controller;
    this.adInfo = adInfo;
    WeakReference<Context> contextRef = new WeakReference<>(controller.getContext());

    // Errors from creating the HTTP client are swallowed, which leaves reporter null. The context
    // is read once here, for the user agent string.
    try {
      this.reporter = HttpClientFactory.create(BaseWebView.buildUserAgent(contextRef.get()));
    } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
    }

  }

  public void setListener(AdSessionController.Listener listener) {
    this.listener = listener;
  }

  /**
   * Buffer events only reach the listener; no tracking URL is pinged for them.
   */
  @Override
  public void onBufferStart() {
    Logger.debug("VideoStateDispatcher", "onBufferStart invoked!!");
    if (this.listener != null) {
      this.listener.onBufferStart();
    }

  }

  @Override
  public void onBufferFinished() {
    Logger.debug("VideoStateDispatcher", "onBufferFinished invoked!!");
    if (this.listener != null) {
      this.listener.onBufferFinish();
    }

  }

  /**
   * Mutes as soon as the media loads, through AdControllers.setMuted, which casts the controller
   * to InReadAdController, so this dispatcher must be built with one.
   */
  @Override
  public void onLoaded() {
    Logger.debug("VideoStateDispatcher", "onLoaded invoked!!");
    if (this.controller != null) {
      AdControllers.setMuted(this.controller, true);
    }

  }

  @Override
  public void onRewind() {
    Logger.debug("VideoStateDispatcher", "onRewind invoked!!");
    this.completed = false;
    this.reportEvent("rewind");
    if (this.listener != null) {
      this.listener.onResume();
    }

  }

  @Override
  public void onMute() {
    Logger.debug("VideoStateDispatcher", "onMute invoked!!");
    this.reportEvent("mute");
    if (this.listener != null) {
      // Mute sends 0 and unmute sends 1 through onVolumeChange as the volume.
      this.listener.onVolumeChange(0L);
    }

  }

  @Override
  public void onUnMute() {
    Logger.debug("VideoStateDispatcher", "onUnMute invoked!!");
    this.reportEvent("unmute");
    if (this.listener != null) {
      this.listener.onVolumeChange(1L);
    }

  }

  @Override
  public void onComplete() {
    Logger.debug("VideoStateDispatcher", "onComplete invoked!!");
    this.completed = true;
    this.reportEvent("complete");
    if (this.listener != null) {
      this.listener.onComplete();
    }

  }

  @Override
  public void onPause() {
    Logger.debug("VideoStateDispatcher", "onPause invoked!!");
    this.reportEvent("pause");
    if (this.listener != null) {
      this.listener.onPause();
    }

  }

  @Override
  public void onResume() {
    Logger.debug("VideoStateDispatcher", "onResume invoked!!");
    this.reportEvent("resume");
    if (this.listener != null) {
      this.listener.onResume();
    }

  }

  /**
   * Progress is neither pinged nor forwarded; the quartile callbacks below carry the playback
   * milestones.
   */
  @Override
  public void onProgress(double progress) {
  }

  @Override
  public void onFirstQuartile() {
    Logger.debug("VideoStateDispatcher", "onFirstQuartile invoked!!");
    this.reportEvent("firstQuartile");
    if (this.listener != null) {
      this.listener.onFirstQuartile();
    }

  }

  @Override
  public void onMidPoint() {
    Logger.debug("VideoStateDispatcher", "onMidPoint invoked!!");
    this.reportEvent("midpoint");
    if (this.listener != null) {
      this.listener.onMidpoint();
    }

  }

  @Override
  public void onThirdQuartile() {
    Logger.debug("VideoStateDispatcher", "onThirdQuartile invoked!!");
    this.reportEvent("thirdQuartile");
    if (this.listener != null) {
      this.listener.onThirdQuartile();
    }

  }

  /**
   * Start counts as the impression. The controller is told first, then both the "start" tracking
   * events and the VAST impression URLs are pinged, and only then does the listener get the
   * duration and volume.
   */
  @Override
  public void onStart(float duration, float volume) {
    Logger.debug("VideoStateDispatcher", "onStart(" + duration + "/" + volume + ") invoked!!");
    if (this.controller != null) {
      this.controller.onImpression();
    }

    this.reportEvent("start");
    this.reportEvent("Impression");
    if (this.listener != null) {
      this.listener.onStart(duration, volume);
    }

  }

  @Override
  public void onError(int code) {
    Logger.error("VideoStateDispatcher", "onError(" + code + ") invoked!!");
    if (this.adInfo != null) {
      List<String> events;
      // Maps player error codes to VAST error categories: -1010 and -1007 mean an unsupported
      // media file, -1004 and -110 a timeout, and anything else is a general linear error.
      switch (code) {
        case -1010:
        case -1007:
          events = this.adInfo.getErrorUrls(VastAd.VastError.MEDIA_FILE_NOT_SUPPORTED_RUNTIME);
          break;
        case -1004:
        case -110:
          events = this.adInfo.getErrorUrls(VastAd.VastError.MEDIA_FILE_TIMEOUT);
          break;
        default:
          events = this.adInfo.getErrorUrls(VastAd.VastError.GENERAL_LINEAR_ERROR);
          break;
      }

      // A null list sends nothing. For code -110, each MEDIA_FILE_TIMEOUT URL is sent once.
      if (events != null) {
        Iterator<String> eventIt = events.iterator();

        while (eventIt.hasNext()) {
          String url = eventIt.next();
          Logger.debug("VideoStateDispatcher", "event.errors.url : " + url);
          this.sendReport(url);
        }
      }

    }
  }

  /**
   * A click goes to the controller first, then to the click tracking URLs, then to the listener as
   * a CLICK interaction.
   */
  @Override
  public void onClickThrough() {
    if (this.controller != null) {
      this.controller.onAdClicked();
    }

    this.reportEvent("ClickTracking");
    if (this.listener != null) {
      this.listener.onInteraction(InteractionType.CLICK);
    }

  }

  /**
   * Ignored after completion until onRewind clears completed, and ignored while already full
   * screen, so a second call sends no duplicate fullscreen ping.
   */
  @Override
  public void onFullscreen() {
    if (!this.completed && !this.fullScreen) {
      this.fullScreen = true;
      if (this.controller != null) {
        this.controller.openFullScreen();
      }

      this.reportEvent("fullscreen");
      if (this.listener != null) {
        this.listener.onPlayerStateChanged(PlayerState.FULLSCREEN);
      }

    }
  }

  /**
   * Acts only when full screen was entered through onFullscreen, so a back press through
   * handleBack outside full screen does nothing.
   */
  @Override
  public void onExitFullscreen() {
    if (this.fullScreen) {
      this.fullScreen = false;
      if (this.controller != null) {
        this.controller.closeFullScreen();
      }

      this.reportEvent("exitFullscreen");
      if (this.listener != null) {
        this.listener.onPlayerStateChanged(PlayerState.NORMAL);
      }

    }
  }

  /**
   * The back button while the video is full screen returns it to the page.
   */
  public void handleBack() {
    onExitFullscreen();
  }

  /**
   * "Impression" and "ClickTracking" are read from their own URL lists. Any other name, such as
   * "midpoint", is matched against tracking events by type, and their URLs are copied into a new
   * list. Nothing is sent when adInfo is null.
   */
  public final void reportEvent(String event) {
    Logger.debug("VideoStateDispatcher", "reportEvent(" + event + ") invoked!!");
    if (this.adInfo != null) {
      List<String> events;
      if ("Impression".equals(event)) {
        events = this.adInfo.getImpressionUrls();
      } else if ("ClickTracking".equals(event)) {
        events = this.adInfo.getClickTrackingUrls();
      } else {
        List<VastAd.TrackingEvent> items = this.adInfo.getTrackingEventsByType(event);
        events = new ArrayList<>();

        for (VastAd.TrackingEvent item : items) {
          events.add(item.getUrl());
        }
      }

      if (events != null) {
        Logger.debug("VideoStateDispatcher", "event.size : " + events.size());
        Iterator<String> iterator = events.iterator();

        while (iterator.hasNext()) {
          String url = iterator.next();
          this.sendReport(url);
        }
      }

    }
  }

  /**
   * Each ping is a separate request. A reply body is closed and discarded, and a failure is only
   * logged, with no retry.
   */
  public final void sendReport(String url) {
    this.reporter.get(url, new Callback<ResponseBody>() {
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
          try {
            response.body().close();
          } catch (Exception ignored) {
          }
        }

      }

      public void onFailure(Call<ResponseBody> call, Throwable t) {
        Logger.warn("VideoStateDispatcher", "report.onFailure : " + t.getMessage());
      }
    });
  }
}
