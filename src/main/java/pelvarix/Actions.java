package pelvarix;

import android.graphics.Rect;
import android.location.Location;
import android.webkit.WebView;

/**
 * Controller operations for AdData. The nested listener and bridge types extend LifecycleListener,
 * so they must also handle create, destroy, pause and resume.
 */
public interface Actions extends AdController<AdData> {
  void setFullScreen(boolean fullScreen);

  Rect getVisibleRect();

  boolean isCloseable();

  void setCloseable(boolean closeable);

  boolean isMuted();

  void setDataChangeListener(DataChangeListener dataChangeListener);

  void setProperty(String key, String value);

  Object getViewLock();

  String getPlacementId();

  String getAdPosition();

  double getVolume();

  public interface DataListener extends AdLoadCallback<AdData> {
  }

  public interface DataChangeListener {
    void onDataChanged(AdData adData);
  }

  public interface SizeListener extends LifecycleListener {
    /**
     * Takes the same argument shape as WebViewBridge.setGeometry.
     */
    void onGeometryChanged(double value, Rect firstRect, Rect secondRect, Rect thirdRect);

    void onLoad();

    void onClose();
  }

  public interface WebViewBinder {
    void attachWebView(WebView webView);

    void bindWebView(WebView webView);

    void detachWebView(WebView webView);
  }

  /**
   * Each constant carries a lower-case string, returned by getValue, that differs in case from
   * name().
   */
  enum ForceOrientation {
    NONE("none"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    public String value;

    ForceOrientation(String s) {
      this.value = s;
    }

    public String getValue() {
      return this.value;
    }
  }

  WebViewBinder getWebViewListener();

  public interface WebViewBridge extends LifecycleListener {
    void close();

    void loadContent(String first, String second, String third, boolean flag);

    void open();

    void setGeometry(double value, Rect firstRect, Rect secondRect, Rect thirdRect);

    void setLocation(Location location);

    void setPlacementType(String placementType);

    void setSize(int width, int height);

    void setVideoType(int videoType);
  }

  public interface LifecycleListener {
    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();
  }
}
