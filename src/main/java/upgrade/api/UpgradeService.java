package upgrade.api;

import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;

import io.reactivex.Flowable;

/**
 * Each call returns its response bean wrapped in Flowable, so the caller decides when the request runs
 * and where the result arrives.
 */
public interface UpgradeService {

    Flowable<ResponseBean> reportStatus(String productType, String deviceProfile, String description, int duration);

    Flowable<ResponseBean> reportDeviceInfo(String productName, String productType, String product, String currentVersion, String targetVersion, String uid);

    Flowable<ResponseBean> sendHeartbeat();

    Flowable<UpdateDeviceInfoBean> fetchDeviceInfo();

    Flowable<UploadLogBean> fetchUploadLog(String deviceId);

    Flowable<UpdateAppInfoBean> fetchAppUpdate();

    /**
     * The type, version code and model are passed as given; no range or null check is made here.
     */
    Flowable<DeviceUpgradeInfoBean> fetchDeviceUpgrade(int type, int versionCode, String model);

    Flowable<HistoryDevVerBean> fetchHistoryVersions();

    Flowable<UpdateLogBean> fetchUpdateLog();

    Flowable<ResponseBean> submitReport(String productName, String productType, String product);
}
