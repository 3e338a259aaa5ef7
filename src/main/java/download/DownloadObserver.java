/*
 * Bridges the download stream to a ProgressCallback. As a ProgressListener it receives byte counts
 * and updates the shared DownloadInfo, posting progress callbacks through the given handler. As an
 * Rx Observer it turns subscribe, result, completion and error into callbacks and state changes.
 * The callback is held through a SoftReference.
 */
package download;

import android.os.Handler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.SoftReference;

import progress.ProgressCallback;
import progress.ProgressListener;

public class DownloadObserver<T> implements ProgressListener, Observer<T> {
    private Disposable disposable;
    private Handler handler;
    private SoftReference<ProgressCallback> listenerRef;
    private DownloadInfo task;

    public DownloadObserver(DownloadInfo downInfo, Handler handler) {
        this.listenerRef = new SoftReference(downInfo.getListener());
        this.task = downInfo;
        this.handler = handler;
    }

    @Override
    public void onProgress(long progress, long total, boolean done) {
        // Example: with 1000 total bytes already known and a report of 100 out of 600, the stored
        // progress becomes 500 and the total stays 1000. Otherwise the reported total is taken as
        // is.
        if (this.task.getTotalBytes() > total)
            progress += this.task.getTotalBytes() - total;
        else
            this.task.setTotalBytes(total);
        this.task.setCurrentBytes(progress);
        if (this.listenerRef.get() != null && this.task.isNotifyProgress()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the task and listener when it runs, so a rebind in between takes
                    // effect; PAUSE and STOP suppress both the callback and the switch to DOWN.
                    if (task.getDownloadState() != DownloadState.PAUSE && task.getDownloadState() != DownloadState.STOP) {
                        task.setDownloadState(DownloadState.DOWN);
                        listenerRef.get().onProgress(task.getCurrentBytes(), task.getTotalBytes());
                    }
                }
            });
        }
    }

    public void rebind(DownloadInfo downInfo) {
        // Swaps in the new info and listener; the running request and its progress keep reporting
        // to this observer.
        this.listenerRef = new SoftReference(downInfo.getListener());
        this.task = downInfo;
    }

    @Override
    public void onComplete() {
        if (this.listenerRef.get() != null) {
            this.listenerRef.get().onFinish();
        }
        // Freeing the URL lets a later startDownload for it begin a new request.
        DownloadManager.getInstance().removeTask(this.task);
        this.task.setDownloadState(DownloadState.FINISH);
    }

    @Override
    public void onError(Throwable e) {
        if (this.listenerRef.get() != null) {
            this.listenerRef.get().onError(e);
        }
        DownloadManager.getInstance().removeTask(this.task);
        this.task.setDownloadState(DownloadState.ERROR);
    }

    @Override
    public void onNext(T value) {
        if (this.listenerRef.get() != null) {
            // value is the DownloadInfo returned once the file has been written.
            this.listenerRef.get().onSuccess(value);
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.disposable = d;
        if (this.listenerRef.get() != null) {
            this.listenerRef.get().onStart();
        }
        this.task.setDownloadState(DownloadState.START);
    }
}
