/*
 * Logs under the OMIDLIB tag; logInfo writes only when OmidConfig.debug is on and the message is
 * non-empty.
 */
package pelvarix;

import android.text.TextUtils;
import android.util.Log;

public final class OmidLog {

  public static void logInfo(String msg) {
    if (OmidConfig.debug) {
      if (!TextUtils.isEmpty(msg)) {
        Log.i("OMIDLIB", msg);
      }
    }
  }

  public static void logError(String msg, Exception exception) {
    if (OmidConfig.debug && !TextUtils.isEmpty(msg) || exception != null) {
      Log.e("OMIDLIB", msg, exception);
    }
  }
}
