/*
 * Each public request method picks one MirrorRemoteApi call and passes its Flowable to request.
 * request applies RxSchedulers, subscribes, and adds the subscription to one shared
 * CompositeDisposable. Both callbacks call the stored view directly, so attachView must come
 * before any request. detachView cancels every subscription still in that composite and then drops
 * the view. Because it uses clear rather than dispose, the same presenter can be attached and used
 * again afterwards.
 */
package presenter;

import android.os.Build;

import com.raltelio.mirrors.bean.Request_Value;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.screenrecorder.util.ScreenUtil;

import app.network.RxSchedulers;
import app.remote.MirrorRemoteApi;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import mvp.BasePresenter;

import upgrade.api.UpgradeCallback;

/**
 * Sends the update-screen requests and hands each reply, on the main thread, to the attached
 * view's onUpgradeResponse or onError. detachView cancels what is still running, so nothing is
 * delivered to a destroyed screen.
 */
public class UpdateInfoPresenter implements BasePresenter {
    private final MirrorRemoteApi remoteApi = new MirrorRemoteApi();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until attachView runs and again after detachView. Requests read it only when a reply or
     * an error arrives.
     */
    private UpgradeCallback view;

    public void attachView(UpgradeCallback view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // CompositeDisposable.clear disposes the current subscriptions but leaves the composite
        // open, so later request calls still add and run. After dispose, anything added would be
        // disposed at once.
        disposables.clear();
        view = null;
    }

    public void requestAppUpdateInfo() {
        request(remoteApi.fetchAppUpdate());
    }

    public void requestDeviceUpdateInfo() {
        request(remoteApi.fetchDeviceInfo());
    }

    public void requestDeviceUpgradeInfo(int vid, int pid, String version) {
        request(remoteApi.fetchDeviceUpgrade(vid, pid, version));
    }

    public void requestUpdateLog() {
        request(remoteApi.fetchUpdateLog());
    }

    /**
     * The ResponseBean bound lets one method serve all four reply types. Every reply reaches the
     * same onUpgradeResponse, which tells them apart.
     */
    private <T extends ResponseBean> void request(Flowable<T> flowable) {
        disposables.add(flowable.compose(RxSchedulers.<T>applySchedulers())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T responseBean) {
                        // Each reply goes out with three extra values: the platform value, the
                        // Android release string and the app's version name.
                        view.onUpgradeResponse(responseBean, Request_Value.platform_value,
                                Build.VERSION.RELEASE, ScreenUtil.getVersionName());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        view.onError(throwable);
                    }
                }));
    }
}
