/*
 * A process-wide singleton that runs file downloads, keeping one DownloadObserver per URL so that
 * a repeated start rebinds instead of opening a second request. Each start builds its own OkHttp
 * client with a progress interceptor that reports to the observer, then a Retrofit service. The
 * body is streamed to the save path on an IO thread before the DownloadInfo is delivered on the
 * main thread. The observer removes its entry through removeTask when the stream completes or
 * fails.
 */
package download;

import android.os.Handler;
import android.os.Looper;

import com.raltelio.screenrecorder.ctrl.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import progress.ProgressInterceptor;
import retry.RetryWithDelay;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class DownloadManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile DownloadManager instance;
    /**
     * Bound to the main looper; each observer posts its progress callbacks through it.
     */
    private Handler mainHandler;
    /**
     * Keyed by DownloadInfo URL; an entry lives from startDownload until its observer finishes or
     * fails.
     */
    private HashMap<String, DownloadObserver> tasks = new HashMap();

    /**
     * 获取DownloadManager
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void removeTask(DownloadInfo downInfo) {
        this.tasks.remove(downInfo.getUrl());
    }

    public void startDownload(final DownloadInfo downInfo) {
        if (downInfo == null) {
            Logger.logInfo("DownInfo is null....... ");
            return;
        }
        // A running download for the same URL only takes over the new info object and its
        // listener; no request is made.
        if (this.tasks.get(downInfo.getUrl()) != null) {
            this.tasks.get(downInfo.getUrl()).rebind(downInfo);
            Logger.logInfo("downloading path==" +
                    downInfo.getSavePath());
            return;
        }
        final DownloadObserver observer = new DownloadObserver(downInfo, this.mainHandler);
        // Registered before the request starts, so a second call for this URL already finds it.
        this.tasks.put(downInfo.getUrl(), observer);
        ProgressInterceptor interceptor = new ProgressInterceptor(observer);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(downInfo.getTimeout(), TimeUnit.SECONDS);
        builder.addInterceptor(interceptor);
        // Retrofit needs a base URL ending in "/", while the @Url argument carries the full
        // address, so only the scheme and host are derived here.
        DownloadApi api = new Retrofit.Builder().client(builder.build()).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).baseUrl(extractBaseUrl(downInfo.getUrl())).build().create(DownloadApi.class);
        downInfo.setApi(api);
        // map sits before observeOn, so the whole file is written on the IO thread before onNext
        // reaches the observer on the main thread.
        api.downloadFile(downInfo.getUrl()).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).retryWhen(new RetryWithDelay()).map(new Function<ResponseBody, DownloadInfo>() {
            @Override
            public DownloadInfo apply(ResponseBody responseBody) throws Exception {
                DownloadManager.writeStreamToFile(responseBody.byteStream(), new File(downInfo.getSavePath()));
                return downInfo;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public static String extractBaseUrl(String fullUrl) {
        String protocol = "";
        int protocolEndIndex = fullUrl.indexOf("://");
        if (protocolEndIndex != -1) {
            protocol = fullUrl.substring(0, protocolEndIndex + 3);
            fullUrl = fullUrl.substring(protocolEndIndex + 3);
        }
        int slashIndex = fullUrl.indexOf("/");
        return protocol + (slashIndex != -1 ? fullUrl.substring(0, slashIndex + 1) : fullUrl);
    }

    /**
     * Creates missing parent folders and replaces any existing file rather than appending. Copies
     * in 128 KiB chunks (131072 bytes). Both streams are closed, also when a read or write throws.
     */
    public static void writeStreamToFile(InputStream stream, File file) throws IOException {
        // Precondition: the file's path includes a parent directory, since getParentFile is
        // dereferenced here.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        byte[] buf = new byte[131072];
        try {
            while (true) {
                int len = stream.read(buf);
                if (len != -1) {
                    outputStream.write(buf, 0, len);
                } else {
                    outputStream.flush();
                    return;
                }
            }
        } finally {
            outputStream.close();
            stream.close();
        }
    }
}
