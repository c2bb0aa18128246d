/*
 * Writes messages to android.util.Log under the tag VPON, prefixing each with the caller's tag as
 * [::tag::]. Debug and verbose calls write nothing and return 0.
 */
package pelvarix;

import android.util.Log;

public class Logger {

    public static int debug(String tag, String msg) {
        return 0;
    }

    public static int verbose(String tag, String msg) {
        return 0;
    }

    public static int verbose(String tag, String msg, Throwable t) {
        return 0;
    }

    /**
     * Returns Log.e's result, the number of bytes written.
     */
    public static int error(String tag, String msg) {
        return Log.e("VPON", "[::" + tag + "::]  " + msg);
    }

    public static int error(String tag, String msg, Throwable t) {
        return Log.e("VPON", "[::" + tag + "::]  " + msg, t);
    }

    public static int info(String tag, String msg) {
        return Log.i("VPON", "[::" + tag + "::]  " + msg);
    }

    public static int warn(String tag, String msg) {
        return Log.w("VPON", "[::" + tag + "::]  " + msg);
    }

    public static int warn(String tag, String msg, Throwable t) {
        return Log.w("VPON", "[::" + tag + "::]  " + msg, t);
    }
}
