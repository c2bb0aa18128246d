package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

/**
 * Downloads media into a temp file in the sink's directory, then hands it to the sink. Returns
 * false on any failure.
 */
public abstract class AbstractDownloadTask extends AsyncTask<Object, Void, Boolean> {
    public final WeakReference<Context> contextRef;
    public final VideoSink videoSink;

    public AbstractDownloadTask(Context context, VideoSink videoSink) {
        this.contextRef = new WeakReference<>(context);
        this.videoSink = videoSink;
    }

    public final ResponseBody fetchResponse(String url) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return HttpClientFactory.create(BaseWebView.buildUserAgent(contextRef.get())).get(url).body();
    }

    public final boolean deliverFile(String key, File tempFile) throws FileNotFoundException {
        // With no sink nothing is saved. cacheToTempFile still dereferences videoSink first,
        // though, so doInBackground reaches this check only after that call.
        if (this.videoSink == null) {
            return false;
        }
        BufferedInputStream source = new BufferedInputStream(new FileInputStream(tempFile));
        try {
            return this.videoSink.save(key, source);
        } finally {
            // Closes the stream whether save returns or throws.
            StreamUtils.closeQuietly(source);
        }
    }

    public final File cacheToTempFile(InputStream source) throws IOException {
        File tempFile = File.createTempFile("pelvarix-video-tmp", null, this.videoSink.getDirectory());
        BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(tempFile));
        try {
            // The copy is capped at 70000000 bytes.
            StreamUtils.copy(source, dest, 70000000);
            return tempFile;
        } catch (IOException ex) {
            // Removes a partial file on failure before rethrowing, so no truncated video remains.
            tempFile.delete();
            Logger.error("AbstractVponDownloadTas", "(for cache) copyInputStreamToTempFile throw IOException:", ex);
            throw ex;
        } finally {
            StreamUtils.closeQuietly(source);
            StreamUtils.closeQuietly(dest);
        }
    }

    public abstract InputStream openSource(Object... mediaUrl) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException;

    @Override
    public Boolean doInBackground(Object... params) {
        InputStream source = null;
        try {
            source = openSource(params);
            File tempFile = cacheToTempFile(source);
            // params[0] must be a String; it names the saved file in the sink.
            return deliverFile((String) params[0], tempFile);
        } catch (Exception ex) {
            Logger.error("AbstractVponDownloadTas", ex.getMessage(), ex);
            return false;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
