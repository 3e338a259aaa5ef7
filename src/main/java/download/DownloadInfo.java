/*
 * A mutable record of one download that DownloadManager and DownloadObserver share. It holds the
 * URL, which keys the manager's task map, the save path, byte counters, a numeric state, the
 * progress listener and a connect timeout in seconds.
 */
package download;

import progress.ProgressCallback;

public class DownloadInfo {
    private DownloadApi api;
    private long currentBytes;
    private ProgressCallback listener;
    /**
     * When false, DownloadObserver still updates the byte counts but posts no progress callbacks.
     */
    private boolean notifyProgress;
    private String savePath;
    private int state;
    /**
     * In seconds; DownloadManager passes it to OkHttp as the connect timeout.
     */
    private int timeout = 6;
    private long totalBytes;
    private String url;

    public DownloadInfo(String url) {
        // Unlike the no-argument constructor, this one leaves the counters and state at their Java
        // defaults of 0.
        setUrl(url);
    }

    public DownloadInfo() {
        this.currentBytes = 0L;
        this.totalBytes = 0L;
        this.state = DownloadState.START.getState();
    }

    public int getTimeout() {
        return this.timeout;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public ProgressCallback getListener() {
        return this.listener;
    }

    public long getCurrentBytes() {
        return this.currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setApi(DownloadApi api) {
        this.api = api;
    }

    public void setDownloadState(DownloadState state) {
        setState(state.getState());
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public DownloadState getDownloadState() {
        // Maps the stored code back to the enum; codes outside 0..4, such as 7, read as FINISH.
        switch (getState()) {
            case 0:
                return DownloadState.START;
            case 1:
                return DownloadState.DOWN;
            case 2:
                return DownloadState.PAUSE;
            case 3:
                return DownloadState.STOP;
            case 4:
                return DownloadState.ERROR;
            default:
                return DownloadState.FINISH;
        }
    }

    public void setNotifyProgress(boolean isNotifyProgress) {
        this.notifyProgress = isNotifyProgress;
    }

    public boolean isNotifyProgress() {
        return this.notifyProgress;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }
}
