/*
 * Implements UpgradeService by building requests from device and app state and handing them to the
 * MirrorService obtained from the RetrofitClient singleton. Report methods fill a JSONObject with
 * shared identity fields (platform "android", phone model without spaces, device UUID, client app
 * "Mirror") plus call-specific values, then send it as a JSON RequestBody. Fetch methods pass
 * query values or fixed relative paths. A JSONException while building a payload is rethrown as an
 * IllegalStateException without a message. No scheduler is applied here, so threading is left to
 * whoever subscribes.
 */
package app.remote;

import android.content.Context;
import android.os.Build;

import com.raltelio.mirrors.MainApplication;
import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;
import com.raltelio.screenrecorder.ctrl.Logger;
import com.raltelio.screenrecorder.util.DeviceIdUtil;
import com.raltelio.screenrecorder.util.DeviceInfo;
import com.raltelio.screenrecorder.util.ScreenUtil;

import app.network.RetrofitClient;

import io.reactivex.Flowable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.raltelio.mirrors.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import upgrade.api.UpgradeService;

public class MirrorRemoteApi implements UpgradeService {

    // Puts the larger screen dimension as width and the smaller as height
    private void putScreenSize(JSONObject object) {
        try {
            int width = ScreenUtil.getAdjustedHeight();
            int height = ScreenUtil.getAdjustedWidth();
            // Puts the larger value into "width" whichever getter returned it: 1080 and 2340 give
            // width 2340, height 1080; equal values take the else branch and store the same number
            // twice.
            if (width > height) {
                object.put("width", width);
                object.put("height", height);
            } else {
                object.put("width", height);
                object.put("height", width);
            }
        } catch (JSONException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Logs the raw JSON and percent-encodes it as UTF-8 form data, so spaces become '+' and braces
     * and quotes become %-escapes; null is returned only if UTF-8 is unsupported.
     */
    private String encodeUrl(String json) {
        Logger.logInfo("json==" + json);
        try {
            return URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Flowable <ResponseBean> reportUse(String deviceName, String deviceVersion, String deviceMac, int time) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            // Spaces are stripped from the model, so "Pixel 7" is sent as "Pixel7".
            jsonObject.put("phoneModel", Build.MODEL.replace(" ", ""));
            String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
            Logger.logInfo("-------------deviceId------------" + deviceId);
            // The device UUID is sent under the phoneImei key.
            jsonObject.put("phoneImei", deviceId);
            Context appContext = MainApplication.getAppContext();
            appContext.getString(R.string.app_name);
            jsonObject.put("clientApp", "Mirror");
            jsonObject.put("deviceModel", deviceName);
            jsonObject.put("deviceVersion", deviceVersion);
            jsonObject.put("deviceMac", deviceMac);
            // Stored as the int received; the unit is whatever the caller measured.
            jsonObject.put("useTime", time);
        } catch (JSONException e) {
            throw new IllegalStateException();
        }
        // The JSON string is wrapped as a UTF-8 application/json body and sent through a freshly
        // created service proxy.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        return RetrofitClient.getInstance().getApiService()
                .reportUse(body);
    }

    /**
     * Sends the same identity fields as reportUse, plus the outcome of a device upgrade (target
     * version, failure cause, progress).
     */
    @Override
    public  Flowable <ResponseBean> reportUpgrade(String devName, String devVer, String devMac, String deviceUpgradeVersion,
                                        String failureCause, String downloadProgress) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("phoneModel", Build.MODEL.replace(" ", ""));
            String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
            Logger.logInfo("-------------deviceId------------" + deviceId);
            jsonObject.put("phoneImei", deviceId);
            Context appContext = MainApplication.getAppContext();
            appContext.getString(R.string.app_name);
            jsonObject.put("clientApp", "Mirror");
            jsonObject.put("deviceModel", devName);
            jsonObject.put("deviceVersion", devVer);
            jsonObject.put("deviceMac", devMac);
            // org.json drops a key whose value is null, so a null upgrade version, failure cause
            // or progress is omitted from the payload rather than sent as null.
            jsonObject.put("deviceUpgradeVersion", deviceUpgradeVersion);
            jsonObject.put("failureCause", failureCause);
            jsonObject.put("downloadProgress", downloadProgress);
        } catch (JSONException e) {
            throw new IllegalStateException();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        return RetrofitClient.getInstance().getApiService()
                .reportUpgrade(body);
    }

    @Override
    public  Flowable <ResponseBean> reportSameScreen() {
        // Sends only the shared identity fields, with no device data.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("phoneModel", Build.MODEL.replace(" ", ""));
            String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
            Logger.logInfo("-------------deviceId------------" + deviceId);
            jsonObject.put("phoneImei", deviceId);
            Context appContext = MainApplication.getAppContext();
            appContext.getString(R.string.app_name);
            jsonObject.put("clientApp", "Mirror");
        } catch (JSONException e) {
            throw new IllegalStateException();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        return RetrofitClient.getInstance().getApiService()
                .reportSameScreen(body);
    }

    @Override
    public  Flowable <UploadLogBean> uploadLogs(String dir) {
        File file = new File(dir);
        String[] files = file.list();
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Every directory entry whose name matches ".*.zip" is skipped, meaning any name ending in
        // "zip" after at least one character. For "a.log" and "b.zip", only a.log becomes a
        // "files" part, typed text/plain and read from disk when the request is written.
        for (String log : files) {
            File f = new File(dir, log);
            if (!log.matches(".*.zip")) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), f);
                MultipartBody.Part part = MultipartBody.Part.createFormData("files", f.getName(), requestBody);
                parts.add(part);
            }
        }
        Context appContext = MainApplication.getAppContext();
        // The app_name string resource becomes the appName path segment of the upload URL.
        String app_name = appContext.getString(R.string.app_name);
        return RetrofitClient.getInstance().getApiService()
                .uploadLogs(app_name, parts);
    }

    @Override
    public  Flowable <DeviceUpgradeInfoBean> fetchDeviceUpgrade(int vid, int pid, String productVersion) {
        // The version code is sent as a decimal string, e.g. 42 becomes "42".
        String appVer = "" + DeviceInfo.getVersionCode(MainApplication.getAppContext());
        String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
        return RetrofitClient.getInstance().getApiService()
                .getSuitableUpgrade(vid, pid, productVersion, deviceId, "android", "Mirror", appVer);
    }

    @Override
    public  Flowable <UpdateLogBean> fetchUpdateLog() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", "getUpdateLog");
            obj.put("platform", "android");
            String language = Locale.getDefault().getLanguage();
            String lang = "en_US";
            // Only the language code "zh" selects "zh_CN"; every other locale falls back to
            // "en_US".
            if (language.equals("zh")) {
                lang = "zh_CN";
            }
            obj.put("lang", lang);
            // Requests the first page, with up to 20 entries per page.
            obj.put("limit", 20);
            obj.put("page", 1);
            putScreenSize(obj);
        } catch (JSONException e) {
            throw new IllegalStateException();
        }
        // Encoded here exactly once; the endpoint marks its query as encoded, so Retrofit does not
        // escape the '%' signs again.
        String json = encodeUrl(obj.toString());
        return RetrofitClient.getInstance().getApiService()
                .fetchUpdateLog(json);
    }

    @Override
    public  Flowable <ResponseBean> reportAccessLog(String devName, String devVer, String devMac) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("phoneModel", Build.MODEL.replace(" ", ""));
            int width = ScreenUtil.getAdjustedHeight();
            int height = ScreenUtil.getAdjustedWidth();
            // Orders the sides as portrait, smaller first: 2340 and 1080 give "1080x2340". When
            // both sides are equal, phoneDpi is left out and only a log line is written.
            int portraitWidth = width >= height ? height : width;
            int portraitHeight = width >= height ? width : height;
            if (portraitWidth != portraitHeight) {
                String reportedData = portraitWidth + "x" + portraitHeight;
                Logger.logInfo("reportedData  width =" + portraitWidth + ",height=" + portraitHeight);
                jsonObject.put("phoneDpi", reportedData);
            } else
                Logger.logInfo("reportedData error width =" + width + ",height=" + height);

            String deviceId = DeviceIdUtil.getInstance().getDeviceUuid();
            Logger.logInfo("-------------deviceId------------" + deviceId);
            jsonObject.put("phoneImei", deviceId);
            // clientVersion comes from ScreenUtil.getVersionName rather than from the version code
            // used by fetchDeviceUpgrade.
            jsonObject.put("clientVersion", ScreenUtil.getVersionName());
            jsonObject.put("deviceModel", devName);
            jsonObject.put("deviceVersion", devVer);
            jsonObject.put("deviceMac", devMac);

        } catch (JSONException e) {
            throw new IllegalStateException();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        return RetrofitClient.getInstance().getApiService()
                .reportAccessLog(body);
    }

    @Override
    public  Flowable <UpdateDeviceInfoBean> fetchDeviceInfo() {
        // These fixed relative paths have no url_name header, so they resolve against the Retrofit
        // base URL taken from defaultUrl.
        return RetrofitClient.getInstance().getApiService()
                .fetchDeviceUpdate("mirror_oss/mirror.fr/update/dev-update.json");
    }

    @Override
    public  Flowable <UpdateAppInfoBean> fetchAppUpdate() {
        return RetrofitClient.getInstance().getApiService()
                .fetchAppUpdate("mirror_oss/mirror.fr/update/android_Mirror.json");
    }

    @Override
    public  Flowable <HistoryDevVerBean> fetchHistoryVersions() {
        return RetrofitClient.getInstance().getApiService()
                .fetchDeviceHistory("mirror_oss/mirror.fr/update/dev-history.json");
    }
}
