package upgrade.api;

import base.BaseCallback;

import com.raltelio.mirrors.bean.ResponseBean;

public interface UpgradeCallback extends  BaseCallback {

  /**
   * Delivers the response together with the platform, version and app version strings that go with
   * it.
   */
  void onUpgradeResponse(ResponseBean response, String platform, String version, String appVersion);

  void onError(Throwable throwable);
}
