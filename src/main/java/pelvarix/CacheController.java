package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

/**
 * Downloads a file into a disk cache in the background and tells its listener how it went.
 */
public class CacheController {

    public interface Listener {
        void onCached(String url, boolean success);
    }

    public final Context context;
    public final Listener listener;
    public final VideoSink cache;

    public CacheController(Context context, Listener listener, VideoSink cache) {
        this.context = context;
        this.listener = listener;
        this.cache = cache;
    }

    public void cache(final String url) {
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
        // several downloads can run at once.
        new AbstractDownloadTask(context, cache) {
            @Override
            public InputStream openSource(Object... params) throws IOException, NoSuchAlgorithmException,
                    KeyStoreException, KeyManagementException {
                // params[0] is the url handed to executeOnExecutor below.
                ResponseBody body = fetchResponse((String) params[0]);
                // A missing body is turned into an IOException, so it fails the same way a read
                // error does.
                if (body == null) {
                    throw new IOException("no body for " + params[0]);
                }
                return body.byteStream();
            }

            @Override
            public void onPostExecute(Boolean success) {
                if (listener != null) {
                    // success may be null; Boolean.TRUE.equals reports null as a failure without
                    // unboxing it.
                    listener.onCached(url, Boolean.TRUE.equals(success));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
