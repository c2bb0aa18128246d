package pelvarix;

import android.os.Handler;
import android.os.Looper;

import com.evrerio.ads.BuildConfig;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The library's HTTP client: OkHttp with the SDK user agent, gzip request bodies and the WebView
 * cookie store, behind a small retrofit service. Callbacks arrive on the main thread.
 *
 * The ad server's address is one setting, the system property "vpon.server" (for example
 * "http://127.0.0.1:8089"). Unset, requests go to https://{BuildConfig.REQUEST_URL_PATH}; set, every
 * request to one of the library's fixed hosts goes to that address instead.
 */
public class HttpClientFactory {
    public static final String SERVER_SETTING = "vpon.server";
    /**
     * Only requests to these hosts are redirected when "vpon.server" is set.
     */
    public static final List<String> FIXED_HOSTS = Arrays.asList(BuildConfig.REQUEST_URL_PATH,
            "m.adsdk.example", "cdn.example", "e.pelvarix.com");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static OkHttpClient sharedClient = null;

    public interface Service {
        @GET
        Call<ResponseBody> get(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }

    public final Service service;

    public HttpClientFactory(OkHttpClient client) {
        // Retrofit runs enqueued callbacks through this executor, which posts them to the main
        // looper.
        Executor mainThread = new Executor() {
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
        this.service = new Retrofit.Builder()
                .baseUrl("https://" + BuildConfig.REQUEST_URL_PATH + "/")
                .client(client)
                .callbackExecutor(mainThread)
                .build()
                .create(Service.class);
    }

    public static HttpClientFactory create(String userAgent)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Each factory shares the base client's pool and threads. Its gzip interceptor runs after
        // the host rewrite, which was added to the base client first.
        return new HttpClientFactory(baseClient().newBuilder()
                .addInterceptor(new GzipRequestInterceptor(userAgent))
                .build());
    }

    /**
     * One client shares its connection pool and threads.
     */
    public static synchronized OkHttpClient baseClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient.Builder()
                    .cookieJar(new WebViewCookieJar())
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // Every request is rewritten here, so callers can keep using the fixed
                            // hosts.
                            return chain.proceed(request.newBuilder().url(resolve(request.url())).build());
                        }
                    })
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClient;
    }

    /**
     * The ad server's base URL, without a trailing slash.
     */
    public static String serverUrl() {
        return resolve(HttpUrl.get("https://" + BuildConfig.REQUEST_URL_PATH + "/")).toString()
                .replaceAll("/$", "");
    }

    /**
     * Points a request for one of the fixed hosts at the configured server; others stay as they
     * are.
     */
    public static HttpUrl resolve(HttpUrl url) {
        // The property is read on each request, so a change takes effect on the next call.
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.isEmpty() || !FIXED_HOSTS.contains(url.host())) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException when the setting is not a valid http or
        // https URL.
        HttpUrl target = HttpUrl.get(server);
        // Only the scheme, host and port change; the path and query are kept, and any path in the
        // setting is ignored.
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    public Response<ResponseBody> get(String url) throws IOException {
        // Blocks until the response arrives, so it must not run on the main thread.
        return service.get(url).execute();
    }

    public void get(String url, Callback<ResponseBody> callback) {
        // The callback runs on the main thread.
        service.get(url).enqueue(callback);
    }

    public Response<ResponseBody> post(String url, String body) throws IOException {
        return service.post(url, RequestBody.create(body, JSON)).execute();
    }

    public void post(String url, String body, Callback<ResponseBody> callback) {
        service.post(url, RequestBody.create(body, JSON)).enqueue(callback);
    }
}
