/*
 * Wraps each MirrorRemoteApi request, a Flowable of some ResponseBean subtype, in the shared
 * scheduler transform, subscribes once and forwards the result to a single UpgradeCallback. The
 * public methods differ only in which remote call builds the Flowable; request does the rest. The
 * callback must be set before any request completes, since both consumers call it without a null
 * check. It receives every reply type through the same onUpgradeResponse.
 */
package api;

import android.os.Build;

import com.raltelio.mirrors.bean.Request_Value;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.screenrecorder.util.ScreenUtil;

import app.network.RxSchedulers;
import app.remote.MirrorRemoteApi;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import upgrade.api.UpgradeCallback;

/**
 * Runs the backend requests of MirrorRemoteApi for the app-wide ServerHandler. Each reply arrives
 * on the main thread at the callback's onUpgradeResponse, whose receiver tells the replies apart
 * by their bean type; a failed request arrives at onError.
 */
public class ApiClient {
    private final MirrorRemoteApi remoteApi = new MirrorRemoteApi();
    /**
     * Read by the consumers when they run, so a reply that arrives after setCallback replaces the
     * callback goes to the new one.
     */
    private UpgradeCallback callback;

    public void setCallback(UpgradeCallback callback) {
        this.callback = callback;
    }

    public void requestAppInfo() {
        request(remoteApi.fetchAppUpdate());
    }

    public void requestDeviceInfo() {
        request(remoteApi.fetchDeviceInfo());
    }

    public void requestUpdateLog() {
        request(remoteApi.fetchUpdateLog());
    }

    /**
     * Uploads every log file in dir; an UploadLogBean with errorCode "OK" lets the callback delete
     * the local logs.
     */
    public void uploadLog(String dir) {
        request(remoteApi.uploadLogs(dir));
    }

    public void requestDeviceUpgradeInfo(int vid, int pid, String version) {
        request(remoteApi.fetchDeviceUpgrade(vid, pid, version));
    }

    /**
     * Access log: the phone and the connected device's model, version and MAC.
     */
    public void reportDeviceInfo(String deviceModel, String deviceVersion, String deviceMac) {
        request(remoteApi.reportAccessLog(deviceModel, deviceVersion, deviceMac));
    }

    /**
     * Same-screen log: only the phone's identity.
     */
    public void reportReset() {
        request(remoteApi.reportSameScreen());
    }

    public void reportUseTime(String deviceModel, String deviceVersion, String deviceMac, int useTime) {
        request(remoteApi.reportUse(deviceModel, deviceVersion, deviceMac, useTime));
    }

    public void reportUpgradeFail(String deviceModel, String deviceVersion, String deviceMac,
                                  String upgradeVersion, String failureCause, String downloadProgress) {
        request(remoteApi.reportUpgrade(deviceModel, deviceVersion, deviceMac, upgradeVersion,
                failureCause, downloadProgress));
    }

    /**
     * Each call makes a new subscription. The returned subscription is not kept, so nothing here
     * can cancel a request in flight.
     */
    private <T extends ResponseBean> void request(Flowable<T> flowable) {
        flowable.compose(RxSchedulers.<T>applySchedulers())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T responseBean) {
                        // Each reply is passed along with the platform value, the Android release
                        // string and this app's version name; these three values are the same for
                        // every request type.
                        callback.onUpgradeResponse(responseBean, Request_Value.platform_value,
                                Build.VERSION.RELEASE, ScreenUtil.getVersionName());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
    }
}
