/*
 * Defines callbacks for a transfer: start, byte progress, success with the body, and finish;
 * onError does nothing unless overridden.
 */
package progress;

/**
 * 进度回调
 */
public abstract class ProgressCallback<T> {
    public abstract void onStart();
    public void onError(Throwable throwable) {}
    public abstract void onSuccess(T responseBody);
    public abstract void onFinish();

    public abstract void onProgress(long progress, long total);
}
