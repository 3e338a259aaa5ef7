/*
 * Each state carries a fixed number from 0 to 5 in declaration order. Renumbering a constant
 * changes the value getState returns.
 */
package download;

/**
 * State of a download task. DownloadInfo stores the number from getState() and maps it back in
 * the same order.
 */
public enum DownloadState {
    START(0),
    DOWN(1),
    PAUSE(2),
    STOP(3),
    ERROR(4),
    FINISH(5);

    private final int state;

    DownloadState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
