package base;

/**
 * Common parent of the backend callbacks. UpgradeCallback declares what is delivered
 * (onUpgradeResponse, onError).
 */
public interface BaseCallback {
}
