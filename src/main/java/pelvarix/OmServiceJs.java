/*
 * Supplies an MRAID script, an Open Measurement script and a native video HTML template, caching
 * each in SharedPreferences next to a last-check timestamp. When a timestamp is a day or more old,
 * the getter starts a thread that downloads the resource and stores it only if the body is
 * non-empty. The MRAID getter also downloads synchronously. The other two return the cached copy
 * at once, falling back to a bundled asset when nothing is cached. Every getter and runnable
 * dereferences the weakly held Context, so it must still be alive.
 */
package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OmServiceJs {
    public OmServiceJs(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Weak so this helper does not keep the Context alive; callers must keep it alive while using
     * the helper.
     */
    public WeakReference<Context> contextRef ;

    /**
     * When stale, this starts a background refresh and also downloads the script on the caller's
     * thread, returning that result. When fresh, it returns the cached script, downloading only if
     * the cached text is empty. A download failure here propagates as IOException.
     */
    public String getMraidJs() throws IOException {
        Logger.verbose("ResourcesHelper", "getMraidJsResource invoked!!");
        String serviceJs;
        SharedPreferences preferences = contextRef.get().getSharedPreferences("_vp0n_mraid",
                Context.MODE_PRIVATE);

        if (needsMraidUpdate(preferences)) {
            // The yyyyMMdd stamp is appended after a ?, so the background request address changes
            // once per day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                    Locale.TAIWAN);
            String currentDateTimeString = sdf.format(Calendar.getInstance().getTime());
            new Thread(new UpdateServiceJsRunnable(preferences, "https://cdn.example/sdk/mraid3.js" +"?"+ currentDateTimeString)).start();

            serviceJs = ActivityChecker.downloadString(contextRef.get(), "https://cdn.example/sdk/mraid3.js");
        } else {
            Logger.error("ResourcesHelper", "getMraidJsResource.doesn't need update this time");
            // Uses the same key names as the Open Measurement getter, but in a different
            // preferences file, so the two caches stay apart.
            serviceJs = preferences.getString("_vpon_Js", "");
            long lastTimeMark = preferences.getLong("_vpon_JS_last_check_time", 0l);
            Logger.verbose("ResourcesHelper", "getMraidJsResource.lastTimeMark : " + lastTimeMark);
            Logger.verbose("ResourcesHelper", "getMraidJsResource.serviceJs : " + serviceJs);
            if (lastTimeMark == 0 || serviceJs.isEmpty()) {
                serviceJs = ActivityChecker.downloadString(contextRef.get(), "https://cdn.example/sdk/mraid3.js");
            } else {
                Logger.verbose("ResourcesHelper", "------> getMraidJsResource from sharedPreference");
            }
        }
        return serviceJs;
    }

    /**
     * Never waits for the network: a stale cache only triggers a background refresh, and this call
     * returns what is cached now. On a first run the cache is empty, so the bundled asset is
     * returned while the refresh fills the cache for the next call.
     */
    public String getOpenMeasurementJs() {
        Logger.verbose("ResourcesHelper", "getOpenMeasurementServiceResource invoked!!");

        String serviceJs;
        SharedPreferences preferences = contextRef.get().getSharedPreferences("_vpon_0pen_measurement",
                Context.MODE_PRIVATE);

        // Reuses the MRAID staleness check, which reads the same timestamp key name from this
        // file.
        if (needsMraidUpdate(preferences)) {
            new Thread(new UpdateServiceJsRunnable(preferences, "https://cdn.example/om/omsdk-latest.js")).start();
        } else {
            Logger.error("ResourcesHelper", "getOpenMeasurementServiceResource.doesn't need update this time");
        }
        serviceJs = preferences.getString("_vpon_Js", "");
        long lastTimeMark = preferences.getLong("_vpon_JS_last_check_time", 0l);
        Logger.verbose("ResourcesHelper", "getOpenMeasurementServiceResource.lastTimeMark : " + lastTimeMark);
        Logger.verbose("ResourcesHelper", "getOpenMeasurementServiceResource.serviceJs : " + serviceJs);
        if (lastTimeMark == 0 || serviceJs.isEmpty()) {
            serviceJs = ActivityChecker.readAsset(contextRef.get(), "vpon_omsdk-v1.js");
        } else {
            Logger.verbose("ResourcesHelper", "------> getOpenMeasurementServiceResource from sharedPreference");

        }
        return serviceJs;
    }

    /**
     * Follows the Open Measurement pattern with separate timestamp and content keys, stored in the
     * same preferences file as that script.
     */
    public String getNativeVideoHtml() {
        Logger.verbose("ResourcesHelper", "getNativeVideoHtmlResource invoked!!");

        String htmlContent;
        SharedPreferences preferences = contextRef.get().getSharedPreferences("_vpon_0pen_measurement",
                Context.MODE_PRIVATE);

        if (needsNativeVideoUpdate(preferences)) {
            new Thread(new UpdateNativeVideoHtmlRunnable(preferences, "https://cdn.example/tpl/nativead-video-tpl-v2.html")).start();
        } else {
            Logger.error("ResourcesHelper", "getNativeVideoHtmlResource.doesn't need update this time");
        }
        htmlContent = preferences.getString("_vpon_native_video_html", "");
        long lastTimeMark = preferences.getLong("_vpon_native_video_html_last_check_time", 0l);
        Logger.verbose("ResourcesHelper", "getNativeVideoHtmlResource.lastTimeMark : " + lastTimeMark);
        Logger.verbose("ResourcesHelper", "getNativeVideoHtmlResource.htmlResource : " + htmlContent);
        if (lastTimeMark == 0 || htmlContent.isEmpty()) {
            htmlContent = ActivityChecker.readAsset(contextRef.get(), "vpon_native_video.html");
        } else {
            Logger.verbose("ResourcesHelper", "------> getNativeVideoHtmlResource from sharedPreference");

        }
        return htmlContent;
    }

    /**
     * Inner class so it can reach contextRef. Timestamp and script are written in one apply(), so
     * they change together. An empty body or an IOException leaves both untouched, so the next
     * getter call finds the cache still stale and refreshes again.
     */
    public class UpdateServiceJsRunnable implements Runnable {
        public SharedPreferences prefs;
        public String url;

        public UpdateServiceJsRunnable(SharedPreferences prefs, String url) {
            this.prefs = prefs;
            this.url = url;
        }

        @Override
        public void run() {
            try {
               String serviceJs = ActivityChecker.downloadString(contextRef.get(), url);
                Logger.verbose("UpdateServiceJsRunnable", "bodyResponse.body.string : " + serviceJs);
                if (!serviceJs.isEmpty()) {
                    prefs.edit().putLong("_vpon_JS_last_check_time", System.currentTimeMillis())
                            .putString("_vpon_Js", serviceJs)
                            .apply();
                    Logger.verbose("UpdateServiceJsRunnable", "------> serviceJs updated!!");
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Works like UpdateServiceJsRunnable but writes the native video keys, so refreshing the
     * template never resets the script timestamp.
     */
    public class UpdateNativeVideoHtmlRunnable implements Runnable {
        public SharedPreferences prefs;
        public String url;

        public UpdateNativeVideoHtmlRunnable(SharedPreferences prefs, String url) {
            this.prefs = prefs;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                String htmlContent = ActivityChecker.downloadString(contextRef.get(), url);
                Logger.verbose("UpdateNativeVideoHtmlRunnable", "bodyResponse.body.string : " + htmlContent);
                if (!htmlContent.isEmpty()) {
                    prefs.edit().putLong("_vpon_native_video_html_last_check_time", System.currentTimeMillis())
                            .putString("_vpon_native_video_html", htmlContent)
                            .apply();
                    Logger.verbose("UpdateNativeVideoHtmlRunnable", "------> htmlContent updated!!");
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * True once at least 86,400,000 ms (24 hours) have passed since the stored time; stored at T,
     * it is false at T+23h and true at T+24h. A missing key reads as 0, which gives true.
     */
    public final boolean needsMraidUpdate(SharedPreferences preferences) {
        long mark = preferences.getLong("_vpon_JS_last_check_time", 0l);
        Logger.verbose("ResourcesHelper", "js-lastTimeMark : " + mark);
        return (System.currentTimeMillis() - mark >= 86400000L); // 86400000L: each day
    }

    /**
     * Applies the same 24-hour rule to the native video timestamp key.
     */
    public final boolean needsNativeVideoUpdate(SharedPreferences preferences) {
        long mark = preferences.getLong("_vpon_native_video_html_last_check_time", 0l);
        Logger.verbose("ResourcesHelper", "native-video-html-lastTimeMark : " + mark);
        return (System.currentTimeMillis() - mark >= 86400000L); // 86400000L: each day
    }
}
