/*
 * Declares the Retrofit endpoints the mirror app calls, each returning an RxJava Flowable of a
 * response bean: JSON reports of device use, upgrades, same-screen sessions and access logs, a
 * multipart log upload, and lookups for device upgrades, update information and update logs.
 * Endpoints carrying the "url_name:game" header have their scheme, host and port rewritten by the
 * interceptor in RetrofitClient to the game host. The rest resolve against the Retrofit base URL.
 */
package app.network;

import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface MirrorService {
    /**
     * Callers pass a ready RequestBody, so the JSON serialization happens before this call and
     * Gson is not involved on the request side.
     */
    @Headers({"url_name:game", "Content-Type: application/json", "Accept: application/json"})
    @POST("mirror_app/access_logs/device/use")
    Flowable<ResponseBean> reportUse(@Body RequestBody body);

    @Headers({"url_name:game", "Content-Type: application/json", "Accept: application/json"})
    @POST("mirror_app/access_logs/device/upgrade")
    Flowable<ResponseBean> reportUpgrade(@Body RequestBody body);

    @Headers({"url_name:game", "Content-Type: application/json", "Accept: application/json"})
    @POST("mirror_app/access_logs/device/same_screen")
    Flowable<ResponseBean> reportSameScreen(@Body RequestBody body);

    /**
     * Multipart sets its own boundary content type, so only the routing header is given; appName
     * fills the path segment.
     */
    @Headers("url_name:game")
    @Multipart
    @POST("sage-admin/apps/{appName}/logs")
    Flowable<UploadLogBean> uploadLogs(@Path("appName") String appName, @Part List<MultipartBody.Part> file);

    @Headers({"url_name:game", "Content-Type: application/json", "Accept: application/json"})
    @POST("mirror_app/access_logs")
    Flowable<ResponseBean> reportAccessLog(@Body RequestBody body);

    /**
     * Without a url_name header this goes to the base URL host; all values travel as query
     * parameters on a POST with no body.
     */
    @POST("mirror_admin/product_files/devices/suitable")
    Flowable<DeviceUpgradeInfoBean> getSuitableUpgrade(@Query("vid") int vid,
                                                        @Query("pid") int pid,
                                                        @Query("productVersion") String productVersion,
                                                        @Query("phoneIMIE") String phoneIMIE,
                                                        @Query("platform") String platform,
                                                        @Query("appName") String appName,
                                                        @Query("appVersion") String appVersion);

    /**
     * The path given at call time is resolved against the base URL when relative, and no header
     * tags it for host rewriting.
     */
    @GET
    Flowable<UpdateAppInfoBean> fetchAppUpdate(@Url String path);

    @GET
    Flowable<UpdateDeviceInfoBean> fetchDeviceUpdate(@Url String path);

    @GET
    Flowable<HistoryDevVerBean> fetchDeviceHistory(@Url String path);

    /**
     * Because the query is marked encoded, Retrofit inserts the string verbatim, so the caller
     * must pass it already percent-encoded.
     */
    @GET("gamectrllist/data")
    @Headers("url_name:game")
    Flowable<UpdateLogBean> fetchUpdateLog(@Query(value = "json", encoded = true) String json);
}
