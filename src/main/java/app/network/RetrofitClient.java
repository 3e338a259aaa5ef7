/*
 * Holds one lazily built OkHttp client and Retrofit instance, with body logging, 10-second connect
 * and read timeouts, Gson conversion and RxJava2 call adapters. An application interceptor
 * reroutes requests that carry a "url_name" header by swapping in the scheme, host and port of
 * gameUrl for "game" or defaultUrl for any other value, keeping path and query. defaultUrl and
 * loggingEnabled are read once when the singleton is first built, while gameUrl and defaultUrl are
 * read again on every tagged request. defaultUrl therefore has to be set before the first
 * getInstance, since Retrofit rejects an empty base URL.
 */
package app.network;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Read on each tagged request, so a new value takes effect on the next call without rebuilding
     * the client; volatile makes writes from other threads visible.
     */
    public static volatile String gameUrl = "";
    public static volatile String mirrorUrl = "";
    public static volatile String updateUrl = "";
    private static OkHttpClient okHttpClient;
    private static Retrofit retrofit;
    private MirrorService apiService;
    /**
     * Consulted only while the singleton is constructed; changing it afterwards does not alter the
     * already built logging level.
     */
    public static boolean loggingEnabled = true;

    /**
     * Serves both as the Retrofit base URL and as the rewrite target for url_name values other
     * than "game".
     */
    public static volatile String defaultUrl = "";
    public static volatile boolean initialized;
    public static volatile boolean enabled = true;

    /**
     * Returns a Retrofit proxy whose methods map onto the annotated endpoints; a null class is
     * rejected with a RuntimeException before Retrofit sees it.
     */
    public <T> T createService(Class<T> service) {
        if(service == null) {
            throw new RuntimeException("Api service is null!");
        }
        return retrofit.create(service);
    }

    private RetrofitClient() {
        // The holder uses this path, so the base URL is whatever defaultUrl holds at first access.
        this(defaultUrl, null);
    }

    //构造方法私有
    private RetrofitClient(String url, Map<String, String> headers) {
        // An empty argument falls back to defaultUrl; from the no-argument constructor both are
        // the same value.
        String baseUrl = TextUtils.isEmpty(url) ? defaultUrl : url;
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Added as a network interceptor, it runs after the rerouting interceptor and so logs the
        // rewritten URL along with full bodies when set to BODY.
        if (loggingEnabled)
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        else
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .addNetworkInterceptor(httpLoggingInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)   //超时时间
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    // Requests tagged with a "url_name" header are redirected to the matching base host
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();

                        Request.Builder requestBuilder = original.newBuilder();
                        List<String> urlNames = original.headers("url_name");
                        // Only the first url_name value decides the target host.
                        if(urlNames != null && urlNames.size() > 0) {
                            String urlName = urlNames.get(0);
                            HttpUrl cusUrl;
                            if("game".equals(urlName)) {
                                cusUrl = HttpUrl.parse(gameUrl);
                            } else {
                                cusUrl = HttpUrl.parse(defaultUrl);
                            }
                            // Only scheme, host and port change; a path such as
                            // "mirror_app/access_logs" stays as built. HttpUrl.port() yields 80 or
                            // 443 when the target URL names no port.
                            HttpUrl.Builder resourceUrlBuilder = original.url().newBuilder()
                                    .scheme(cusUrl.scheme())
                                    .host(cusUrl.host())
                                    .port(cusUrl.port());
                            requestBuilder.url(resourceUrlBuilder.build());
                            Request request = requestBuilder.build();
                            return chain.proceed(request);
                        }
                        // Untagged requests pass through unchanged.
                        return chain.proceed(chain.request());
                    }
                });

        // These static fields are written from the instance constructor; the holder creates a
        // single instance, so they are assigned once.
        okHttpClient = httpClientBuilder.build();

        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())  //添加Gson转换器
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }

    //获取单例
    public static RetrofitClient getInstance() {
        return InstanceHolder.instance;
    }

    //此处使用一个内部类来维护单例
    private static class InstanceHolder {
        /**
         * Class initialization of the holder defers construction to the first getInstance call and
         * runs it once.
         */
        private static RetrofitClient instance = new RetrofitClient();
    }

    public MirrorService getApiService() {
        // Builds a fresh proxy on every call and overwrites apiService, though all proxies share
        // the same client and Retrofit.
        apiService = createService(MirrorService.class);
        return apiService;
    }

    /**
     * 实现线程调度
     */
    ObservableTransformer schedulers = new ObservableTransformer() {
        // Raw-typed: subscription and disposal run on the IO scheduler, and emissions are
        // delivered on the Android main thread.
        @Override
        public ObservableSource apply(Observable upstream) {
            return upstream
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    };

}
