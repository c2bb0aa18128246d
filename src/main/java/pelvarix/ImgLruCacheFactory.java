/*
 * Supplies the splash image disk cache as a VideoSink, built fresh on each getAd call from a
 * weakly held context.
 */
package pelvarix;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ImgLruCacheFactory implements AdSupplier {
  public WeakReference<Context> cacheRef;
  public String cacheName;

  public ImgLruCacheFactory(Context context) {
    this.cacheRef = new WeakReference<>(context);
  }

  public void prepare() {
    this.cacheName = "it only use splash advertising image LRU cache.";
    if (this.cacheRef.get() == null) {
      Log.e("ImgLruCacheFactory", "something wrong (context == null)");
    }

  }

  @Override
  public VideoSink getAd() {
    // prepare runs first to set the name. If the context has been collected, it only logs. Any
    // exception during construction leaves the result null, which callers must handle.
    VideoSink storage = null;
    this.prepare();

    try {
      // The splash image disk cache is named "pelvarix_splash_image_cache" and capped at 30000000.
      storage = new VideoSink(this.cacheRef.get(), "pelvarix_splash_image_cache", 30000000);
      storage.setName(this.cacheName);
    } catch (Exception ex) {
      Log.e("ImgLruCacheFactory", "call create throw exception.", ex);
      Log.e("ImgLruCacheFactory", "unable to create PelvarixDiskLruCache.");
    }

    return storage;
  }
}
