/*
 * An OkHttp interceptor that lets the request run unchanged and then swaps the response body for a
 * ProgressResponseBody.
 */
package progress;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 进度拦截器
 */
public class ProgressInterceptor implements Interceptor {

    private ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener){
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Each response gets its own wrapper, but every wrapper reports to the same listener.
        return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(),listener)).build();
    }
}
