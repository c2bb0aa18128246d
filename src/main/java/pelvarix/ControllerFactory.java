/*
 * The static create goes through the shared public instance to newController, which returns a new
 * CacheController on every call.
 */
package pelvarix;

import android.content.Context;

public class ControllerFactory {
  public static ControllerFactory instance = new ControllerFactory();

  public static CacheController create(Context context, CacheController.Listener listener, VideoSink cache) {
    return instance.newController(context, listener, cache);
  }

  public final CacheController newController(Context context, CacheController.Listener listener, VideoSink cache) {
    return new CacheController(context, listener, cache);
  }
}
