/*
 * OkHttp interceptor that gives every request the configured user-agent and gzip-compresses
 * request bodies on the way out. Requests without a body, or already marked with a
 * Content-Encoding, get only the header change, so a body is never compressed twice.
 */
package pelvarix;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class GzipRequestInterceptor implements Interceptor {

    public String userAgent;

    public GzipRequestInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Removing before adding leaves exactly one user-agent header, whatever the caller set.
        Request copiedRequest = originalRequest.newBuilder()
                .removeHeader("user-agent")
                .addHeader("user-agent", userAgent)
                .build();

        if (copiedRequest.body() == null || copiedRequest.header("Content-Encoding") != null) {
            return chain.proceed(copiedRequest);
        }

        Request compressedRequest = copiedRequest.newBuilder()
                .addHeader("Content-Encoding", "gzip")
                .method(copiedRequest.method(), gzip(copiedRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    public final RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            @Override public long contentLength() {
                return -1; // We don't know the compressed length in advance!
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the receiver gets an incomplete
                // stream.
                gzipSink.close();
            }
        };
    }
}
